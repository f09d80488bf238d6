import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A billboard standing on the track: a roadside object from a segment row, or the picture of an
 * opponent car. One pixel of its texture is one world unit.
 */
public final class TrailPart {

    /** Lanes lie this many track spacings apart, slot 0 on the centre line. */
    private static final long LANE_SPACINGS = 4L;
    /** projectSegment's nearest depth, 80 units: a part nearer than this is not drawn. */
    private static final long NEAR = 83886080L;

    /**
     * One counter shared by every part; clear() sets it back to 0.
     */
    public static long time;
    public long pos;
    private Texture texture;
    private RoadRenderer renderer;
    private boolean mirrored;
    private Vec3 point = new Vec3();
    private Vec3 view = new Vec3();

    public static void clear() {
        time = 0L;
    }

    /** Sets this pooled part up at the track position, offset to the side of the centre line. */
    public TrailPart create(Texture texture, long pos, long offset, RoadRenderer renderer, boolean mirrored) {
        this.texture = texture;
        this.renderer = renderer;
        this.mirrored = mirrored;
        // Parts are reused, so create sets every field again and returns this, letting it follow
        // new directly.
        place(renderer.track, pos, offset);
        return this;
    }

    public void release() {
        texture = null;
    }

    /** Moves the part to a car's position and lane. */
    public void attach(int slot, long pos, TrackData track) {
        // Slot 2 with spacing S stands 8S to the left of the centre line.
        place(track, pos, slot * LANE_SPACINGS * track.spacing);
    }

    /** Stands the part at pos, offset to the left of the direction of travel (right when negative). */
    private void place(TrackData track, long pos, long offset) {
        this.pos = pos;
        // A direction of length 1.0 keeps the offset in world units.
        Vec3 direction = track.wrapDist(pos, 0x100000L);
        // (dz, -dx) is the direction turned a quarter turn; the >> 20 takes off the fixed-point
        // factor.
        point.set(track.camOffset.x + (direction.z * offset >> 20), 0L, track.camOffset.z - (direction.x * offset >> 20));
    }

    /** Draws the texture scaled by its distance, standing on its point, unless it is behind the near plane. */
    public void draw(Graphics graphics, long cameraPos, long offset, long elapsed) {
        view.copy(point);
        // After the transform, z is the depth in front of the camera.
        renderer.matrix.transform(view);
        if (view.z < NEAR)
            return;
        Image image = texture.image;
        // Size falls as depth grows: at twice the depth the part is half as wide.
        int width = (int)(image.getWidth() * RoadRenderer.screenScaleX / view.z);
        int height = (int)(image.getHeight() * RoadRenderer.screenScaleY / view.z);
        // A far part can shrink to zero pixels, and a zero-size image cannot be made, so it is
        // skipped. Transform 2 is the MIDP mirror.
        if (width > 0 && height > 0)
            Sprite.blit(graphics, ImageUtil.slice(image, width, height, 0), 0, 0, width, height, mirrored ? 2 : 0,
                    renderer.screenX(view), renderer.screenY(view), Graphics.BOTTOM | Graphics.HCENTER);
    }
}
