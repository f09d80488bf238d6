import java.util.Vector;

import javax.microedition.lcdui.Image;

/** The image of one texture id, the resource "tex" + id. */
public final class Texture {

    private static Vector loaded = new Vector();
    public Image image;

    public Texture(int id) {
        image = Assets.loadImage("tex" + id);
        // Every Texture is listed so releaseAll can drop its image; the Cache keeps the Image
        // until Cache.clear().
        loaded.addElement(this);
    }

    /** Lets every texture loaded so far drop its image. */
    public static void releaseAll() {
        for (int index = 0; index < loaded.size(); ++index)
            ((Texture)loaded.elementAt(index)).image = null;
        // Textures made later are listed afresh.
        loaded.removeAllElements();
    }
}
