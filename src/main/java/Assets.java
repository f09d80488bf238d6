import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Reads the game's resources. */
public final class Assets {

    /** The image resource "/" + name + ".png", kept in the Cache once loaded; null when there is none. */
    public static Image loadImage(String name) {
        // A cached image returns before the resource is opened, so each name is read only once
        // until Cache.clear().
        Image image = (Image)Cache.images.get(name);
        if (image != null)
            return image;
        InputStream in = Assets.class.getResourceAsStream("/" + name + ".png");
        // A missing resource gives null and is not cached, so every later call looks for it again.
        if (in == null)
            return null;
        try {
            image = Image.createImage(in);
            in.close();
        } catch (IOException ignored) {
            // A failed decode also gives null and leaves nothing in the Cache.
            return null;
        }
        Cache.images.put(name, image);
        return image;
    }

    /**
     * The text resource's lines, each split into its words at spaces. Blank lines and lines that
     * start with # are left out.
     */
    public static Vector readLines(String name) throws IOException {
        InputStream in = Assets.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("no resource " + name);
        Vector lines = new Vector();
        Vector words = new Vector();
        StringBuffer word = new StringBuffer();
        for (int c = in.read(); ; c = in.read()) {
            // Any byte at or below a space ends a word, so tabs and the \r of a CRLF line split
            // words like spaces do.
            if (c > ' ') {
                word.append((char)c);
                continue;
            }
            if (word.length() > 0) {
                words.addElement(word.toString());
                word.setLength(0);
            }
            // A line is closed at a newline or at end of stream, so a last line with no newline
            // still counts; only a first word starting with # drops it.
            if ((c == '\n' || c == -1) && !words.isEmpty()) {
                if (!((String)words.elementAt(0)).startsWith("#")) {
                    String[] line = new String[words.size()];
                    words.copyInto(line);
                    lines.addElement(line);
                }
                words.removeAllElements();
            }
            // End of stream has already gone through the flushes above before the loop stops.
            if (c == -1)
                break;
        }
        in.close();
        return lines;
    }
}
