/* Compile-only holder for an outside camera state holder that R8 renamed in the app. */
package t;

import android.hardware.camera2.CameraDevice;

public final class q_2 {

    public CameraDevice.StateCallback a;
}
