/* Compile-only holder for an outside result target that R8 renamed in the app. */
package s0;

import java.io.Serializable;

public final class a_2 {

    public Target b;

    public interface Target {
        void n(int code, Serializable value);
    }
}
