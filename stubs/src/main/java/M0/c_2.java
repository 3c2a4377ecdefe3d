/* Stand-in for an outside helper that R8 renamed in the app; the caller uses no result of it. */
package M0;

public final class c_2 {

    private c_2() {}

    public static void k() {}
}
