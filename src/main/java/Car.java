import javax.microedition.lcdui.Graphics;

/** A car on the track; kind 0 is the player, whose picture, like every car's, is textures[kind]. */
public final class Car {

    /** cameraAtOffsetY puts the camera this far behind the player, at this height. */
    private static final long CAMERA_DISTANCE = 100L << 20;
    /**
     * Shifting by 20 turns whole units into fixed point: 40 units is 40 << 20.
     */
    private static final long CAMERA_HEIGHT = 40L << 20;

    /** The camera's heading (sin, cos) and position, taken from the player each frame. */
    public static Vec2 viewAngle = new Vec2();
    public static Vec3 viewPos = new Vec3();

    public int kind;
    public long pos;
    /** The camera's track position, where the view window starts, and the segment holding it. */
    public long startPos;
    public int segIndex;
    public long time;
    /** The distance raced, in whole track units. */
    public int progress;
    public int slot;
    public boolean visible;
    public TrailPart trail;
    private long gridPos;
    private long speed;
    private long raced;

    public Car(int kind, int slot, long gridPos, long speed) {
        this.kind = kind;
        this.slot = slot;
        this.gridPos = gridPos;
        this.speed = speed;
        reset();
    }

    /** Puts the car back on the grid. */
    public void reset() {
        pos = gridPos;
        startPos = 0L;
        segIndex = 0;
        time = 0L;
        raced = 0L;
        progress = 0;
        visible = true;
    }

    /** Moves the car one frame on; the player also places the chase camera behind it. */
    public void move(RoadRenderer renderer) {
        // pos wraps round the loop but raced does not, so progress keeps growing past a lap.
        pos = renderer.wrapPos(pos + speed);
        raced += speed;
        // For example, raced 0x380000, 3.5 units, gives progress 3.
        progress = (int)(raced >> 20);
        ++time;
        // Only the player moves the camera; the other cars only move on.
        if (kind == 0) {
            viewPos.copy(renderer.cameraAtOffsetY(pos, MathUtil.HALF_PI, CAMERA_HEIGHT, 0L));
            Vec3 heading = renderer.cameraAt(pos);
            // cameraAt gives the heading 100 units long; dividing by 100 leaves length 1.0, the
            // (sin, cos) that viewAngle holds.
            viewAngle.set(heading.x / 100L, heading.z / 100L);
            startPos = renderer.wrapPos(pos - CAMERA_DISTANCE);
            // The search runs forward from last frame's segment, so it takes few steps.
            segIndex = renderer.track.findSegment(startPos, segIndex);
        }
    }

    /** Draws the player's car at the bottom centre of the road area. */
    public void draw(Graphics graphics, RoadRenderer renderer) {
        // 176 is half the 352-wide screen; the bottom anchor at screenHeight keeps the car above
        // the panel.
        graphics.drawImage(RoadRenderer.textures[kind].image, 176, RoadRenderer.screenHeight,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
