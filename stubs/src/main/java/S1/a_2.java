/* Compile-only holder for an outside result wrapper that R8 renamed in the app. */
package S1;

public final class a_2 {

    public Object H;
}
