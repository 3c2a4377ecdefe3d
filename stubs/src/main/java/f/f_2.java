/* Compile-only holder for an outside registry entry that R8 renamed in the app: its callback. */
package f;

public final class f_2 {

    public Callback a;

    public interface Callback {
        void a(Object result);
    }
}
