import javax.microedition.lcdui.Image;

/** Scales images and reads their pixels. */
public final class ImageUtil {

    /**
     * A new width x height image holding the whole source scaled to it, nearest pixel, turned by
     * the MIDP transform (0 keeps it as it is).
     */
    public static Image slice(Image source, int width, int height, int transform) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] pixels = toPixels(source);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                scaled[y * width + x] = pixels[y * sourceHeight / height * sourceWidth + x * sourceWidth / width];
        // Alpha is kept; the region is the whole scaled image, so only the transform changes it.
        return Image.createImage(Image.createRGBImage(scaled, width, height, true), 0, 0, width, height, transform);
    }

    /** The image's ARGB pixels, row by row. */
    public static int[] toPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // A scan length of width puts the rows back to back.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
