/*
 * Builds strings with a StringBuilder: repeating a piece and joining an array.
 */
package util;

/** Small string helpers. */
public class Strings {

    /** text repeated count times; "" when count is 0 or less. */
    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        // repeat("-", 3) gives "---".
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }

    /** The parts joined with separator between them. */
    public static String join(String[] parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes only between parts: join({"a","b","c"}, ", ") gives "a, b, c",
            // and an empty array gives an empty string.
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
