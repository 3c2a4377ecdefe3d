/* Compile-only holder for an outside activity result registry that R8 renamed in the app. */
package d;

import android.content.Intent;

public abstract class j_2 extends f.ActivityResultRegistry {

    public abstract void a(int requestCode, int resultCode, Intent data);
}
