import java.util.Hashtable;

/** The images Assets has loaded, by name, kept until clear(). */
public final class Cache {

    /**
     * Keys are the bare names given to loadImage, without "/" or ".png".
     */
    static Hashtable images = new Hashtable();

    public static void clear() {
        images.clear();
    }
}
