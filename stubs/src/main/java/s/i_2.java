/* Compile-only holder for an outside camera capture holder that R8 renamed in the app. */
package s;

public final class i_2 {

    public Object b;
}
