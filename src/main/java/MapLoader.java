/*
 * Reads a map resource byte by byte into text, splits it at newlines, skips blank lines, and
 * parses each remaining line's comma-separated integers into one int array per row, gathered in
 * file order into a jagged array. Any failure, such as a missing resource (getResourceAsStream
 * gives null, so read throws) or a field that is not a number, lands in the single catch, which
 * prints the path and leaves the result null.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a stage map resource: text, one row a line, the row's values separated by commas. The
 * result is indexed map[row][col].
 */
public final class MapLoader {

    /**
     * Returns null when the resource cannot be read or parsed, and logs the path.
     */
    public final int[][] loadMap(final String path) {
        int[][] map = null;
        try {
            final InputStream stream = this.getClass().getResourceAsStream(path);
            final StringBuffer text = new StringBuffer();
            int c;
            // Each byte becomes one char, so multi-byte characters are not decoded; digits,
            // commas, spaces and newlines pass through unchanged.
            while ((c = stream.read()) != -1) {
                text.append((char) c);
            }
            stream.close();
            final Vector rows = new Vector();
            final String all = text.toString();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                // trim also drops a trailing '\r', so CRLF line endings parse the same as LF.
                final String line = all.substring(start, end).trim();
                start = end + 1;
                if (line.length() == 0) {
                    continue;
                }
                // The row is sized as commas plus one: "1, 2,3" has two commas and gives three
                // values.
                int count = 1;
                for (int i = line.indexOf(','); i >= 0; i = line.indexOf(',', i + 1)) {
                    ++count;
                }
                final int[] row = new int[count];
                int from = 0;
                for (int i = 0; i < count; ++i) {
                    int to = line.indexOf(',', from);
                    if (to < 0) {
                        to = line.length();
                    }
                    // An empty field, as in "1,,2", makes parseInt throw, and then the whole load
                    // returns null.
                    row[i] = Integer.parseInt(line.substring(from, to).trim());
                    from = to + 1;
                }
                rows.addElement(row);
            }
            // Rows keep their own lengths, so rows of different widths are not padded.
            map = new int[rows.size()][];
            rows.copyInto(map);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load error...").append(path).toString());
        }
        return map;
    }
}
