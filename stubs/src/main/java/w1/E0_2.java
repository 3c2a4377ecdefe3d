/* Stand-in for an outside file helper that R8 renamed in the app: writes a text to a file. */
package w1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public final class E0_2 {

    private E0_2() {}

    public static void a(File file, String text) throws FileNotFoundException {
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            writer.print(text);
        }
    }
}
