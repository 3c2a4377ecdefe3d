/*
 * Stand-in for an outside text helper that R8 renamed in the app: trims a text as a raw string's
 * trimIndent does (blank first and last lines dropped, the common indent of the other lines removed).
 */
package f3;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {

    private d_2() {}

    public static String a(String text) {
        String[] lines = text.split("\r\n|\n|\r", -1);
        int indent = Integer.MAX_VALUE;
        for (String line : lines) {
            if (!line.isBlank()) indent = Math.min(indent, line.length() - line.stripLeading().length());
        }
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if ((i == 0 || i == lines.length - 1) && line.isBlank()) continue;
            kept.add(line.substring(Math.min(indent, line.length())));
        }
        return String.join("\n", kept);
    }
}
