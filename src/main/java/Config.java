import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** The game's settings: one "key value" line each, a value in decimal or, after 0x, in hex. */
public final class Config {

    private Hashtable values = new Hashtable();

    public Config(String name) throws IOException {
        Vector lines = Assets.readLines(name);
        for (int index = 0; index < lines.size(); ++index) {
            String[] line = (String[])lines.elementAt(index);
            // Only the first two words count, a later line with the same key replaces an earlier
            // one, and a line with one word throws.
            values.put(line[0], line[1]);
        }
    }

    public int getInt(String key) {
        String value = (String)values.get(key);
        // A missing key throws. "0x10" gives 16.
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }
}
