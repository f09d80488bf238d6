import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image of frames laid side by side, each as wide as one 352-wide copy of a background layer. */
public final class Sprite {

    private static final int FRAME_WIDTH = 352;
    private final Image image;
    private final int frameCount;
    private int frame;

    public Sprite(String name) {
        image = Assets.loadImage(name);
        frameCount = image.getWidth() / FRAME_WIDTH;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /** Draws the current frame with its top centre at (x, y). */
    public void draw(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, frame);
    }

    /** Draws the given frame, counted round the frames, with its top centre at (x, y). */
    public void drawFrame(Graphics graphics, int x, int y, int frame) {
        blit(graphics, image, frame % frameCount * FRAME_WIDTH, 0, FRAME_WIDTH, image.getHeight(), 0, x, y,
                Graphics.TOP | Graphics.HCENTER);
    }

    /** Draws the region of the image with the MIDP transform, as Graphics.drawRegion does. */
    public static void blit(Graphics graphics, Image image, int sourceX, int sourceY, int width, int height,
            int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, anchor);
    }
}
