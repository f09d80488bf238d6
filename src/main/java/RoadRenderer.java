/*
 * Draws one frame of a pseudo-3D road: scrolling background layers, ground strips between
 * projected track points, roadside parts and cars in distance order, and a bottom panel. start()
 * must run first, because it loads the ground strips, finds the player and copies the segment
 * rows. Each render() takes a camera snapshot and builds the world-to-camera matrix. It then
 * refreshes the path, bands and object list for the window from cameraPos to cameraEnd, projects
 * track points into segScreen, and lets drawSprites walk them from far to near. Static fields such
 * as renderList, nextSegmentPos, currentSeg, textures and sprites carry state between frames and
 * between instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {

    private int fovDegrees = 45;
    public TrackData track;
    /**
     * Assigned by reset(), so it refers to the renderer reset most recently.
     */
    public static RoadRenderer instance;

    /**
     * Lowest screen line the road may reach. start() lowers it from 416 by the panel image height,
     * and drawSegmentSlice skips or clamps slices below it.
     */
    public static int screenHeight = 416;
    private static long fieldOfView = 45L;
    /**
     * Vertical projection scale: a fixed constant divided by tan of half the field of view.
     * fieldOfView * PI / 360 turns the 45 degrees into half that angle in MathUtil's radian units.
     */
    public static final long screenScaleY = 228698418577408L / MathUtil.tan(fieldOfView * MathUtil.PI / 360L);
    /**
     * The horizontal scale is the vertical one times 176/208, which is half the 352-pixel width
     * over half the 416-pixel height.
     */
    public static final long screenScaleX = (screenScaleY / 208L) * 176L;

    /** The view window's length, in hundreds of track units. */
    private static int viewRange = 18;
    /**
     * 0x6400000 is 100 << 20, in the 20-bit fixed point that segment rows use (row value *
     * 0x100000), so the window is 18 * 104857600 = 1887436800 long in that fixed point.
     */
    public static final long viewLength = viewRange * 0x6400000L;
    /**
     * Twice the view length split into 72 steps, giving 52428800.
     */
    public static long stepDistance = (viewLength * 2L) / 72L;
    public Image panelImage;
    public Car player;
    public Car[] cars;
    public int groundColor;
    public int skyColor;

    /**
     * Indexed by the texture id in column 2 of segments rows. reset() and cleanResources() replace
     * the whole array.
     */
    public static Texture[] textures = new Texture[255];

    /**
     * Path points stored as long[5] {x, y, z, parity, track position}. extendPath appends at the
     * end, trimPath drops entries from the front, and buildBands projects every entry.
     */
    public static ObjectList renderList = new ObjectList();

    /**
     * Current entry of bands[] while slices are drawn. buildBands sets it to the last entry, and
     * drawSegmentSlice counts it down as rows pass each band's screen y.
     */
    private int topIndex = 0;
    /**
     * Track position of the next path point extendPath will add. start() also compares segment
     * rows against it to choose currentSeg.
     */
    public static long nextSegmentPos;
    /**
     * updateSkippedTexture recomputes skippedTexture after each frame, and spawnTrail passes over
     * rows whose texture matches it.
     */
    public static int skippedTexture, startFinishTexture, finishDistance;
    public Car[] visibleCars;
    /**
     * False when both ground IDs are equal. In that case the path list and bands are not updated,
     * and every row uses ground set 0.
     */
    private static boolean hasBands;
    /**
     * Start of the view window, wrapped into [0, track.length). cameraEnd lies viewLength further
     * on and is wrapped the same way.
     */
    private long cameraPos;
    public long cameraEnd;

    // Camera matrix and the track point under it
    public Matrix matrix = new Matrix();
    /**
     * Filled by cameraAt from track.camOffset. cameraAtOffset and cameraAtOffsetY build their
     * points from it.
     */
    private Vec3 cameraPoint = new Vec3();
    /**
     * Incremented for each path point. Its low bit becomes the entry's parity, which picks ground
     * set 0 or 1 for that band.
     */
    private int segmentParity;
    public static Sprite[] sprites = null;
    /**
     * Parallel per-layer arrays for drawBackground: the sprite index, the scroll rate as a percent
     * of the view angle, the y position, and the frame. A frame of 100 or more is fixed and taken
     * modulo 100; a smaller value is a base frame plus the repeat index.
     */
    public static int[] spriteIdx = null, offsets = null, ys = null, frameNos = null;
    /**
     * How many 352-pixel copies of each background layer drawBackground lays across the scroll
     * range.
     */
    public static int scaleFactor = 1;
    private Vec3 cameraDirection = new Vec3(), outVec = new Vec3();

    private static Vec2 tmpVec = new Vec2();

    /**
     * Car indices into cars. sortOrder reorders them and insertCars consumes them in that order.
     */
    public int[] order;
    /**
     * Next segment row spawnTrail examines. It wraps to 0 after the last row.
     */
    public static int currentSeg;
    /**
     * Rows from SegmentStore. [0] is the track position in whole units (scaled by 0x100000 on
     * use), [1] an offset that side codes may negate, [2] a texture id with -1 for none, and [3] a
     * side code.
     */
    public int[][] segments = {new int[0]};
    /**
     * Roadside parts and cars ordered along the window. drawSprites consumes the list from its
     * end.
     */
    private ObjectList objects;
    /**
     * Set at the start of drawSprites so that the first slice drawn also draws the background.
     */
    public boolean needsRedraw;
    /**
     * Per-frame camera snapshot taken by updateCamera, so a whole frame uses a single view.
     */
    private static Vec2 cameraAngle = new Vec2();
    private static Vec3 cameraTarget = new Vec3();
    private static int startSeg;
    private static long elapsed;
    public int clipTop = 999;
    /**
     * Fixed pool of parts reused round-robin through partIdx.
     */
    private static TrailPart[] trailParts = new TrailPart[80];
    private int partIdx;
    /**
     * One {screen y, parity} entry per path point, rebuilt by buildBands.
     */
    public int[][] bands = new int[48][2];
    public int bandCount;
    public static Vec3 tmpPos = new Vec3();
    private int baseSeg = 0;
    private int endSeg = -1;
    public Vec3 segPos = new Vec3();
    public int clipTopPrev = 999;
    /**
     * Projected rows {left x, y, right x, center x} filled by buildSegments. Only the first
     * segCount rows are valid.
     */
    private int[][] segScreen = new int[96][4];
    private int segCount;
    /**
     * groundImages[set][width] holds strip images indexed by pixel width. loadGround fills widths
     * 4 to 479.
     */
    private Image[][] groundImages = new Image[2][480];
    /**
     * Pixels of a one-line row taken from the last ground strip and a second copy of it. stripRow
     * stretches this row when a road row is wider than the prepared images.
     */
    private int[] groundRow;
    public static int lastY = 0;
    public static int stripWidth;
    /**
     * Scratch output of stripRow, one screen width long. stripWidth says how many entries are
     * valid.
     */
    public static int[] stripBuf = new int[352];

    /**
     * Drops textures, cached data and the path list so a new track can load, and registers this
     * renderer as instance.
     */
    public final void reset() {
        instance = this;
        textures = new Texture[255];
        Texture.releaseAll();
        Cache.clear();
        renderList = new ObjectList();
        System.gc();
    }

    /**
     * Prepares a race: reads the start-finish texture and finish distance, loads the panel and
     * ground, fills the part pool and copies the segment rows. render() relies on player, segments
     * and the pool being set here.
     */
    public final void start(TrackData track, Car[] cars, Config config, Level level) {
        startFinishTexture = config.getInt("es");
        // No texture is skipped until updateSkippedTexture runs after the first frame.
        skippedTexture = -1;
        finishDistance = level.finish;
        TrailPart.clear();
        this.panelImage = Assets.loadImage("010");
        // The panel covers the bottom of the 416-line screen, so the road area ends above it.
        if (this.panelImage != null)
            screenHeight = 416 - this.panelImage.getHeight();
        int index;
        for (index = 0; index < trailParts.length; ++index)
            trailParts[index] = new TrailPart();
        this.order = new int[cars.length];
        // The car with kind 0 becomes the player; if several have that kind, the last one wins.
        // order starts as the identity.
        for (index = 0; index < cars.length; ++index) {
            if (cars[index].kind == 0)
                this.player = cars[index];
            this.order[index] = index;
        }
        this.visibleCars = new Car[cars.length];
        this.clipTopPrev = 999;
        this.groundColor = config.getInt("Color0");
        this.skyColor = config.getInt("BColor");
        // Any exception here ends setup silently, so later steps such as loadGround may not run.
        try {
            this.cars = cars;
            this.track = track;
            this.objects = new ObjectList();
            this.segments = new int[SegmentStore.rows.size()][];
            // The loop runs from the last row down and overwrites currentSeg on every match. It
            // therefore ends at the lowest row index whose position passes isBefore against
            // nextSegmentPos.
            for (index = this.segments.length - 1; index >= 0; --index) {
                this.segments[index] = (int[])SegmentStore.rows.elementAt(index);
                // Row positions are whole units; multiplying by 0x100000 puts them in the track's
                // 20-bit fixed point.
                if (track.isBefore(this.segments[index][0] * 0x100000L, nextSegmentPos))
                    currentSeg = index;
            }
            System.gc();
            this.loadGround(config.getInt("roadIDA"), config.getInt("roadIDB"));
        } catch (Exception ignored) {
        }
        System.gc();
    }

    /**
     * Cuts each ground texture into 4-line strips for screen lines 4 to 476. Every strip is stored
     * under four consecutive line indices, so images[w] exists for any width w in that range. If
     * both IDs match, set 1 shares set 0 and hasBands turns off the band alternation.
     */
    private void loadGround(int firstId, int secondId) {
        // Bands stay on unless the second set turns out to share the first.
        hasBands = true;
        this.groundImages = new Image[2][480];
        Image strip = null;
        try {
            int groundId = firstId;
            for (int set = 0; set < 2; ++set) {
                if (set == 1) {
                    if (firstId == secondId) {
                        hasBands = false;
                        this.groundImages[1] = this.groundImages[0];
                        break;
                    }
                    groundId = secondId;
                }
                Image source;
                int width = (source = Assets.loadImage("ground" + groundId)).getWidth();
                int height = source.getHeight();
                Graphics stripGraphics = (strip = Image.createImage(width, 4)).getGraphics();
                // Source rows per strip in 8.8 fixed point, spreading 119 strips over 120 steps of
                // the image height. For a 240-pixel image rowStep is 512, so strip 10 starts at
                // source row 20.
                int rowStep = (height << 8) / 120;
                int row = 0;
                int offset;
                for (int line = 1; line < 477; ++line) {
                    if ((line + 4) % 4 == 0) {
                        offset = row * rowStep >> 8;
                        stripGraphics.setClip(0, 0, width, 4);
                        // Drawing the source shifted up by offset puts its rows offset to offset +
                        // 3 into the 4-line strip.
                        stripGraphics.drawImage(source, 0, -offset, 0);
                        this.groundImages[set][line] = ImageUtil.slice(strip, line, 4, 0);
                        for (int copy = 1; copy < 4; ++copy)
                            this.groundImages[set][line + copy] = this.groundImages[set][line];
                        ++row;
                    }
                }
            }
            // Builds a one-line image twice the strip width: the strip at x 0 and a Sprite.blit
            // copy with mode 2 at x = strip width. strip is the last one cut, which comes from set
            // 1 unless set 1 shares set 0.
            Image doubled;
            Graphics doubledGraphics = (doubled = Image.createImage(strip.getWidth() * 2, 1)).getGraphics();
            doubledGraphics.drawImage(strip, 0, 0, 0);
            Sprite.blit(doubledGraphics, strip, 0, 0, strip.getWidth(), strip.getHeight(), 2, strip.getWidth(), 0, 0);
            this.groundRow = ImageUtil.toPixels(doubled);
            System.gc();
        } catch (Exception ignored) {
        }
        System.gc();
    }

    /**
     * Does nothing until sprites is allocated, and a Sprite that fails to load leaves its slot
     * unchanged.
     */
    public static final void loadSprite(String name, int index) {
        if (sprites == null)
            return;
        try {
            sprites[index] = new Sprite(name);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the sky above fillHeight, then draws each parallax layer shifted by the view angle,
     * and finally restores the clip to 352 wide.
     */
    private void drawBackground(Graphics graphics, int width, int height, int fillHeight) {
        graphics.setColor(this.skyColor);
        graphics.setClip(0, 0, width, fillHeight);
        graphics.fillRect(0, 0, width, fillHeight);
        graphics.setClip(0, 0, width, height);
        int repeats = scaleFactor;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int span = graphics.getClipWidth() * repeats;
        int clipHeight = graphics.getClipHeight();
        long fullTurn = 6588396L;
        int[] layerYs = ys;
        int[] layerFrames = frameNos;
        int[] layerOffsets = offsets;
        long angle = MathUtil.atan2(Car.viewAngle.y, Car.viewAngle.x);
        for (int layer = 0; layer < ys.length; ++layer) {
            // The scroll grows with the view angle scaled by the layer's percent rate.
            long scroll = -angle * layerOffsets[layer] / 100;
            // The double modulo keeps the scroll in [0, fullTurn) even when it is negative, and
            // the result is mapped to [0, span). With span 352, a scroll of -fullTurn / 4 becomes
            // 3 * fullTurn / 4, giving a shift of 264.
            int shift = (int)(((scroll % fullTurn + fullTurn) % fullTurn * span / fullTurn));
            int x = clipX + shift;
            Sprite sprite = sprites[spriteIdx[layer]];
            int nextX;
            // Draws repeats copies 352 pixels apart starting from shift, skipping any copy that
            // lies fully off screen. Each copy is placed at x + 176, the middle of its 352-pixel
            // cell.
            for (int repeat = 0; repeat < repeats; ++repeat) {
                nextX = x + 352;
                if (x < 352 && nextX > 0) {
                    if (layerFrames[layer] >= 100) {
                        sprite.setFrame(layerFrames[layer] % 100);
                        sprite.draw(graphics, x + 176, layerYs[layer]);
                    } else
                        sprites[spriteIdx[layer]].drawFrame(graphics, x + 176, layerYs[layer], layerFrames[layer] + repeat);
                }
                x = nextX;
            }
            // A second run starting one span further left fills the gap to the left of shift, so
            // the wrap seam is covered.
            x = clipX + shift - span;
            for (int repeat = 0; repeat < repeats; ++repeat) {
                nextX = x + 352;
                if (x < 352 && nextX > 0) {
                    if (layerFrames[layer] >= 100) {
                        sprite.setFrame(layerFrames[layer] % 100);
                        sprite.draw(graphics, x + 176, layerYs[layer]);
                    } else
                        sprites[spriteIdx[layer]].drawFrame(graphics, x + 176, layerYs[layer], layerFrames[layer] + repeat);
                }
                x = nextX;
            }
        }
        graphics.setClip(clipX, clipY, 352, clipHeight);
    }

    /**
     * Samples the track direction at distance through wrapDist with the 100 << 20 step, and stores
     * the track's camOffset in cameraPoint. The returned vector is the shared cameraDirection,
     * which the next call overwrites.
     */
    public final Vec3 cameraAt(long distance) {
        this.cameraDirection.copy(this.track.wrapDist(distance, 104857600L));
        this.cameraPoint.copy(this.track.camOffset);
        return this.cameraDirection;
    }

    /**
     * Returns a point beside cameraPoint: the direction's perpendicular in the x-z plane, (z, -x),
     * rotated by angle and subtracted from cameraPoint. outVec and tmpVec are shared, so the
     * result holds only until the next call.
     */
    public final Vec3 cameraAtOffset(long distance, long angle) {
        Vec3 direction = this.cameraAt(distance);
        tmpVec.set(direction.z, -direction.x);
        tmpVec.rotate(angle);
        this.outVec.set(this.cameraPoint.x - tmpVec.x, this.cameraPoint.y, this.cameraPoint.z - tmpVec.y);
        return this.outVec;
    }

    /**
     * Works like cameraAtOffset, but samples the direction ahead further along the track and
     * raises the point by height.
     */
    public final Vec3 cameraAtOffsetY(long distance, long angle, long height, long ahead) {
        Vec3 direction = this.cameraAt(distance + ahead);
        tmpVec.set(direction.z, -direction.x);
        tmpVec.rotate(angle);
        this.outVec.set(this.cameraPoint.x - tmpVec.x, this.cameraPoint.y + height, this.cameraPoint.z - tmpVec.y);
        return this.outVec;
    }

    /**
     * Exchange sort over all pairs. Cars for which isBefore(cameraEnd, pos) holds move ahead of
     * those for which it does not. Among the former, a pair is swapped when the later car isBefore
     * the earlier one.
     */
    public final void sortOrder() {
        // Pairwise sort of order[] by car position relative to cameraEnd.
        for (int first = 0; first < this.order.length; first++) {
            for (int second = first + 1; second < this.order.length; second++) {
                int ia = this.order[first];
                int ib = this.order[second];
                long posA = this.cars[ia].pos;
                long posB = this.cars[ib].pos;
                boolean aInView = this.track.isBefore(this.cameraEnd, posA);
                boolean bInView = this.track.isBefore(this.cameraEnd, posB);
                boolean swap;
                if (aInView && bInView)
                    swap = this.track.isBefore(posB, posA);
                else
                    swap = bInView && !aInView;
                if (swap) {
                    this.order[first] = ib;
                    this.order[second] = ia;
                }
            }
        }
    }

    /**
     * Perspective x is -x * scaleX / z, centred on column 176, so x = 0 lands on 176 and larger x
     * moves left. Both factors drop 10 bits before multiplying to keep the product within a long.
     * pos.z must be nonzero, which projectSegment ensures by clamping.
     */
    public final int screenX(Vec3 pos) {
        long scaled = -pos.x >> 10;
        long product = scaled * (screenScaleX >> 10);
        return (int)(product / pos.z + 176L);
    }

    /**
     * The same projection for y, with row 302 at y = 0 and larger y moving up.
     */
    public final int screenY(Vec3 pos) {
        long scaled = -pos.y >> 10;
        long product = scaled * (screenScaleY >> 10);
        return (int)(product / pos.z + 302L);
    }

    /**
     * Releases textures, caches, lists, sprites and ground images, and resets every car.
     * trailParts becomes an array of nulls, so start() must run again before render().
     */
    public final void cleanResources() {
        this.groundImages = null;
        System.out.println("   clean  Res!!!");
        textures = new Texture[255];
        Cache.clear();
        Texture.releaseAll();
        this.objects = new ObjectList();
        renderList = new ObjectList();
        sprites = null;
        trailParts = new TrailPart[80];
        for (int index = 0; index < textures.length; ++index) {
            textures[index] = null;
        }

        for (int index = 0; index < this.cars.length; ++index)
            this.cars[index].reset();

        System.gc();
    }

    /**
     * Copies the view angle and position from Car, plus the player's segment and time, into
     * statics so that one frame uses a single snapshot.
     */
    private void updateCamera() {
        cameraAngle.set(Car.viewAngle.x, Car.viewAngle.y);
        cameraTarget.copy(Car.viewPos);
        startSeg = this.player.segIndex;
        elapsed = this.player.time;
    }

    /**
     * World-to-camera transform in 20-bit fixed point, where m11 = 0x100000 is 1.0. It is a y-axis
     * rotation with rows (y, 0, -x), (0, 1, 0), (x, 0, y) taken from angle, plus the translation
     * -R * pos; >> 20 removes the extra fraction of each product.
     */
    public static final void setMatrixLeft(Matrix matrix, Vec2 angle, Vec3 pos) {
        matrix.m00 = angle.y;
        matrix.m01 = 0L;
        matrix.m02 = -angle.x;
        matrix.m03 = -(pos.x * matrix.m00 + pos.z * matrix.m02) >> 20;
        matrix.m10 = 0L;
        matrix.m11 = 0x100000L;
        matrix.m12 = 0L;
        matrix.m13 = -pos.y;
        matrix.m20 = angle.x;
        matrix.m21 = 0L;
        matrix.m22 = angle.y;
        matrix.m23 = -(pos.x * matrix.m20 + pos.z * matrix.m22) >> 20;
    }

    /**
     * The inverse of setMatrixLeft for the same arguments: the transposed rotation with pos as
     * translation, mapping camera space back to world space.
     */
    public static final void setMatrixRight(Matrix matrix, Vec2 angle, Vec3 pos) {
        matrix.m00 = angle.y;
        matrix.m01 = 0L;
        matrix.m02 = angle.x;
        matrix.m03 = pos.x;
        matrix.m10 = 0L;
        matrix.m11 = 0x100000L;
        matrix.m12 = 0L;
        matrix.m13 = pos.y;
        matrix.m20 = -angle.x;
        matrix.m21 = 0L;
        matrix.m22 = angle.y;
        matrix.m23 = pos.z;
    }

    /**
     * The snapshot and matrix come first because updateTrail projects path points with the matrix
     * and buildSegments reads startSeg from the snapshot.
     */
    public final void render(Graphics graphics) {
        updateCamera();
        // The window starts at the player's startPos and spans viewLength, with both ends wrapped
        // to the track length.
        this.cameraPos = this.player.startPos;
        this.cameraPos = this.wrapPos(this.cameraPos);
        this.cameraEnd = this.wrapPos(this.cameraPos + viewLength);
        TrailPart.time = 0L;
        setMatrixLeft(this.matrix, cameraAngle, cameraTarget);
        this.updateTrail(cameraPos, cameraEnd);
        // The road half width is track.spacing / 2 * 20, which projectSegment adds on either side
        // of the center line.
        this.buildSegments(track.spacing / 2L * 20L, cameraPos, cameraEnd, segments);
        graphics.setClip(0, 0, 352, 416);
        this.drawSprites(graphics);
        // Without a panel, a black 27-line bar covers the bottom of the screen.
        if (this.panelImage != null) {
            int height = this.panelImage.getHeight();
            graphics.drawImage(this.panelImage, 0, 416 - height, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 389, 352, 27);
        }
        // Computed after drawing, so it takes effect in the next frame's spawnTrail.
        this.updateSkippedTexture();
    }

    /**
     * While the player's progress is at least 1 and below finishDistance, start-finish rows are
     * skipped; outside that range they are placed.
     */
    private void updateSkippedTexture() {
        if (this.player.progress < finishDistance && this.player.progress >= 1)
            skippedTexture = startFinishTexture;
        else
            skippedTexture = -1;
    }

    /**
     * Walks segScreen rows from the farthest slice toward the camera. After each slice it checks
     * the last undrawn object. When that object's position isBefore the slice's track position,
     * the object is drawn and segment is bumped back, so the same slice is rechecked for the next
     * object without being redrawn (lastSegment guards against that). Objects still left
     * afterwards are drawn from the end of the list, with cars last.
     */
    public final void drawSprites(Graphics graphics) {
        this.needsRedraw = true;
        int segment = this.segCount - 2;
        int lastSegment = -1;
        int objectIndex = this.objects.size - 1;
        Object object;
        while (segment >= 0) {
            if (segment != lastSegment)
                this.drawSegmentSlice(graphics, this.segScreen[segment], this.segScreen[segment + 1]);
            lastSegment = segment;
            // positions.length - 1 is the ring size, as in buildSegments.
            int positionIndex = (this.baseSeg + segment) % (this.track.positions.length - 1);
            long segmentPos = this.track.positions[positionIndex];
            --segment;
            if (objectIndex >= 0) {
                if ((object = this.objects.get(objectIndex)) instanceof Car) {
                    Car car;
                    // The player is skipped here without consuming its object, so it stays at
                    // objectIndex and is collected after the walk.
                    if ((car = (Car)object) == this.player)
                        continue;
                    TrailPart trail;
                    long offset;
                    if (this.track.isBefore((trail = car.trail).pos, segmentPos)) {
                        // Offsets more than half a track behind the player are wrapped forward.
                        // With length 1000, a trail at 10 and the player at 990, -980 becomes 20.
                        if ((offset = trail.pos - this.player.pos) < -this.track.length / 2L)
                            offset = (offset + this.track.length) % this.track.length;
                        if (car.visible)
                            trail.draw(graphics, this.cameraPos, offset, elapsed);
                        --objectIndex;
                        ++segment;
                    }
                } else {
                    TrailPart part;

                    if (this.track.isBefore((part = (TrailPart)object).pos, segmentPos)) {
                        long offset;
                        if ((offset = part.pos - this.player.pos) < -this.track.length / 2L)
                            offset = (offset + this.track.length) % this.track.length;
                        part.draw(graphics, this.cameraPos, offset, elapsed);
                        --objectIndex;
                        ++segment;
                    }
                }
            }
        }

        int carCount = 0;
        int index;
        // The remaining parts are drawn now; cars are gathered and drawn after them.
        for (index = objectIndex; index >= 0; --index) {
            if ((object = this.objects.get(index)) instanceof Car)
                this.visibleCars[carCount++] = (Car)object;
            else {
                TrailPart part;
                long offset = (part = (TrailPart)object).pos - this.player.pos;
                if (offset < -this.track.length / 2L)
                    offset = (offset + this.track.length) % this.track.length;
                part.draw(graphics, this.cameraPos, offset, elapsed);
            }
        }

        if (carCount != 0) {
            for (index = 0; index < carCount; ++index) {
                // The player car draws itself with this renderer, while other visible cars are
                // drawn through their trail part.
                if (this.visibleCars[index] == this.player)
                    this.visibleCars[index].draw(graphics, this);
                else {
                    TrailPart trail;
                    long offset;
                    if ((offset = (trail = this.visibleCars[index].trail).pos - this.player.pos) < -this.track.length / 2L)
                        offset = (offset + this.track.length) % this.track.length;
                    if (this.visibleCars[index].visible)
                        trail.draw(graphics, this.cameraPos, offset, elapsed);
                }
            }
        }
    }

    /**
     * Finds the first entry whose position isBefore from and removes the entries ahead of it. If
     * the first entry already matches, nothing is removed.
     */
    private void trimPath(long from, long to) {
        // Entries are long[5]: {x, y, z, parity, track position}.
        int index;
        for (index = 0; index < renderList.size; index++) {
            long[] entry = (long[]) renderList.get(index);
            if (this.track.isBefore(entry[4], from)) {
                break;
            }
        }
        if (index != 0)
            renderList.removeRange(0, index - 1);
    }

    private void extendPath(long from, long to) {
        // Appends {x, y, z, parity, track position} entries until nextSegmentPos passes the window end.
        for (boolean pending = this.track.isBefore(to, nextSegmentPos); pending; pending = this.track.isBefore(to, nextSegmentPos)) {
            Vec3 point = this.track.pointFrom(nextSegmentPos, startSeg);
            // Parity alternates 0, 1, 0 from point to point, which gives alternating ground bands.
            long[] entry = new long[] { point.x, point.y, point.z, segmentParity++ & 1, nextSegmentPos };
            renderList.add(entry);
            // Advances by a fixed 146800640 and wraps modulo the track length.
            nextSegmentPos = (nextSegmentPos + 146800640L) % this.track.length;
        }
    }

    private void spawnTrail(long from, long to) {
        // Places one or two TrailParts from the pool for each segment row that has come into range.
        // Texture -1 places nothing.
        boolean reached = this.track.isBefore(to, segments[currentSeg][0] * 0x100000L);
        while (reached) {
            int texture;
            // While the player races, rows of the start and finish texture are skipped without
            // placing anything.
            if ((texture = segments[currentSeg][2]) == skippedTexture) {
                currentSeg = (currentSeg + 1) % segments.length;
                reached = this.track.isBefore(to, segments[currentSeg][0] * 0x100000L);
            } else {
                if (texture != -1) {
                    int side = segments[currentSeg][3];
                    // Side codes above 10 in magnitude mark the part as mirrored. -1 and -11 use
                    // the negated offset, 0, 1 and 11 use the offset as given, 2 and 12 place one
                    // part on each side, and any other code places nothing.
                    boolean mirrored = Math.abs(side) > 10;
                    switch(side) {
                        case -11:
                        case -1:
                            this.objects.add(trailParts[partIdx].create(textures[texture], segments[currentSeg][0] * 0x100000L, -segments[currentSeg][1] * 0x100000L, this, mirrored));
                            // The pool index wraps modulo 80, so each slot is reused after 80
                            // placements.
                            partIdx = (partIdx + 1) % trailParts.length;
                            break;
                        case 0:
                            this.objects.add(trailParts[partIdx].create(textures[texture], segments[currentSeg][0] * 0x100000L, segments[currentSeg][1] * 0x100000L, this, mirrored));
                            partIdx = (partIdx + 1) % trailParts.length;
                            break;
                        case 1:
                        case 11:
                            this.objects.add(trailParts[partIdx].create(textures[texture], segments[currentSeg][0] * 0x100000L, segments[currentSeg][1] * 0x100000L, this, mirrored));
                            partIdx = (partIdx + 1) % trailParts.length;
                            break;
                        case 2:
                        case 12:
                            this.objects.add(trailParts[partIdx].create(textures[texture], segments[currentSeg][0] * 0x100000L, segments[currentSeg][1] * 0x100000L, this, mirrored));
                            partIdx = (partIdx + 1) % trailParts.length;
                            this.objects.add(trailParts[partIdx].create(textures[texture], segments[currentSeg][0] * 0x100000L, -segments[currentSeg][1] * 0x100000L, this, mirrored));
                            partIdx = (partIdx + 1) % trailParts.length;
                            break;
                        default:
                            break;
                    }
                }
                // Every processed row advances currentSeg with wrap, and the loop ends once the
                // next row fails the isBefore test against to.
                currentSeg = (currentSeg + 1) % segments.length;
                reached = this.track.isBefore(to, segments[currentSeg][0] * 0x100000L);
            }
        }
    }

    private void buildBands(long from, long to) {
        // Rebuild bands[] from renderList: projected screen Y in bands[i][0], parity bit in bands[i][1].
        this.bandCount = renderList.size - 1;
        for (int index = renderList.size - 1; index >= 0; --index) {
            long[] entry = (long[])renderList.get(index);
            tmpPos.set(entry[0], entry[1], entry[2]);
            // The point is transformed in place in tmpPos by the current matrix, so setMatrixLeft
            // must already have run this frame.
            this.matrix.transform(tmpPos);
            this.bands[index][0] = screenY(tmpPos);
            this.bands[index][1] = (int)entry[3];
        }
        // Drawing starts from the last band and moves toward index 0.
        this.topIndex = this.bandCount;
    }

    /**
     * Removes every car, since insertCars re-adds them each frame. It also releases parts from the
     * front of the list for which isBefore(from, pos) holds, and the first part that fails ends
     * that check. --index keeps the loop on the element that slid into the removed slot.
     */
    private void removeDone(long from, long to) {
        boolean checking = true;
        for (int index = 0; index < objects.size; ++index) {
            Object object = this.objects.get(index);
            if (object instanceof Car) {
                objects.remove(object);
                --index;
            } else if (checking) {
                TrailPart part = (TrailPart)object;
                if (this.track.isBefore(from, part.pos)) {
                    objects.remove(part);
                    part.release();
                    --index;
                } else
                    checking = false;
            }
        }
    }

    /**
     * Re-inserts cars in sorted order, walking the part list from the back, and stops at the first
     * car for which isBefore(from, pos) holds. A car for which isBefore(to, pos) holds is inserted
     * right after the first part, counting from the back, that it isBefore; any other car is
     * skipped. ++index cancels the loop's decrement so the same part is checked against the next
     * car.
     */
    private void insertCars(long from, long to) {
        if (this.order.length == 0)
            return;
        int next = 0;
        for (int index = this.objects.size - 1; index >= 0; --index) {
            if (next >= this.order.length)
                return;
            // The cast holds because removeDone removed every car and the cars inserted here sit
            // after index.
            TrailPart part = (TrailPart)this.objects.get(index);
            Car car = this.cars[this.order[next]];
            long carPos = car.pos;
            if (this.track.isBefore(from, carPos))
                return;
            if (this.track.isBefore(to, carPos)) {
                if (this.track.isBefore(carPos, part.pos)) {
                    if (car.trail != null)
                        car.trail.attach(car.slot, car.pos, this.track);
                    if (index + 1 >= this.objects.size)
                        this.objects.add(car);
                    else
                        this.objects.insert(index + 1, car);
                    ++next;
                    ++index;
                }
            } else {
                ++next;
                ++index;
            }
        }
        // Cars still pending after every part has been passed go to the front of the list, each
        // ahead of those inserted before it.
        for (; next < this.order.length; ++next) {
            Car car = this.cars[this.order[next]];
            if (this.track.isBefore(from, car.pos))
                return;
            if (car.trail != null)
                car.trail.attach(car.slot, car.pos, this.track);
            this.objects.insert(0, car);
        }
    }

    /**
     * removeDone must run before spawnTrail and insertCars, because it clears the cars, which are
     * added back after the new parts.
     */
    private void updateTrail(long from, long to) {
        if (hasBands) {
            this.extendPath(from, to);
            this.trimPath(from, to);
            this.buildBands(from, to);
        }
        this.removeDone(from, to);
        this.spawnTrail(from, to);
        // order[] must be sorted before the cars are inserted.
        this.sortOrder();
        this.insertCars(from, to);
    }

    /**
     * Wraps positions down to -length into [0, length). With length 1000, -200 gives 800 and 1200
     * gives 200.
     */
    public final long wrapPos(long pos) {
        return (pos + this.track.length) % this.track.length;
    }

    /**
     * Projects a first row at the exact window start, then each track position after baseSeg up to
     * endSeg, then the exact window end, which gives between + 2 rows.
     */
    public final void buildSegments(long halfWidth, long from, long to, int[][] segmentData) {
        // Each row of segScreen holds {left x, y, right x, center x} for one track point.
        this.segCount = 0;
        int count = this.track.positions.length;

        this.baseSeg = startSeg;
        this.endSeg = this.track.findSegment(to, this.baseSeg);

        this.segPos.copy(this.track.pointAt(from, this.baseSeg));
        this.projectSegment(this.segPos, this.segScreen[this.segCount++], halfWidth);

        // Number of positions from baseSeg up to endSeg on a ring of count - 1. With count 11,
        // baseSeg 8 and endSeg 2 it is (2 - 8 + 10) % 10 = 4, covering indices 9, 0, 1 and 2.
        int between = (this.endSeg - this.baseSeg + (count - 1)) % (count - 1);
        for (int step = 0; step < between; step++) {
            int index = (this.baseSeg + 1 + step) % (count - 1);
            this.segPos.copy(this.track.segmentPos(index));
            this.projectSegment(this.segPos, this.segScreen[this.segCount++], halfWidth);
        }

        this.segPos.copy(this.track.pointAt(to, this.endSeg));
        this.projectSegment(this.segPos, this.segScreen[this.segCount], halfWidth);
        this.segCount++;
    }

    /**
     * Transforms pos in place, then projects its center and the points halfWidth to either side.
     * Because screenX negates x, +halfWidth gives the left edge. pos is left at its camera-space x
     * minus halfWidth.
     */
    public final void projectSegment(Vec3 pos, int[] row, long halfWidth) {
        this.matrix.transform(pos);
        // Clamping the depth to at least 83886080 means the divides in screenX and screenY never
        // see zero or a negative depth.
        if (pos.z < 83886080L)
            pos.z = 83886080L;
        row[3] = screenX(pos);
        pos.x += halfWidth;
        row[0] = screenX(pos);
        row[1] = screenY(pos);
        pos.x -= halfWidth * 2L;
        row[2] = screenX(pos);
    }

    /**
     * Fills the ground between two projected rows in 4-line strips, interpolating the left, center
     * and right edges from far to near.
     */
    public final void drawSegmentSlice(Graphics graphics, int[] nearRow, int[] farRow) {
        int nearLeft = nearRow[0];
        int nearRight = nearRow[2];
        int nearY = nearRow[1];
        int farLeft = farRow[0];
        int farRight = farRow[2];
        int farY = farRow[1];
        int nearCenter = nearRow[3];
        int farCenter = farRow[3];
        // Only the first slice of a frame draws the sky and background, down to its far edge.
        if (this.needsRedraw) {
            this.needsRedraw = false;
            graphics.setClip(0, 0, 352, 416);
            this.drawBackground(graphics, 352, 416, farY);
            graphics.setColor(this.groundColor);
            this.clipTopPrev = this.clipTop;
            this.clipTop = 999;
            graphics.fillRect(0, this.clipTopPrev, 352, 416 - this.clipTopPrev);
            graphics.setClip(0, 0, 352, 416);
            lastY = farY;
        }
        int sliceHeight;
        // Empty or inverted slices, and slices starting below screenHeight, draw nothing. The near
        // edge is clamped, but the interpolation still uses the full sliceHeight.
        if ((sliceHeight = nearY - farY) <= 0)
            return;
        if (farY > screenHeight)
            return;
        if (nearY > screenHeight)
            nearY = screenHeight;
        // The 16.16 step for one 4-line row is 4 / sliceHeight. For a 40-line slice the step is
        // 6553, so each row moves the edges about a tenth of their total change.
        int step = (1 << 18) / sliceHeight;
        int leftStep = (nearLeft - farLeft) * step;
        int rightStep = (nearRight - farRight) * step;
        int centerStep = (nearCenter - farCenter) * step;
        int left = farLeft << 16;
        int right = farRight << 16;
        int center = farCenter << 16;
        int bandY = 0;
        int bandColor = 0;
        // Without bands every row uses set 0.
        if (hasBands) {
            int[] band = this.bands[this.topIndex];
            bandY = band[0];
            bandColor = band[1];
        }
        Image[] images = this.groundImages[bandColor];
        int imageCount = images.length;
        for (int y = farY; y < nearY; y += 4) {
            // Once a row passes the current band's screen y, the previous band and its ground set
            // take over.
            if (hasBands && y > bandY && this.topIndex > 0) {
                this.topIndex--;
                int[] band = this.bands[this.topIndex];
                bandY = band[0];
                images = this.groundImages[band[1]];
            }
            // The first row fills the whole slice with the ground color as a base under the
            // strips.
            if (y == farY) {
                graphics.setColor(this.groundColor);
                graphics.setClip(0, farY, 352, sliceHeight);
                graphics.fillRect(0, farY, 352, sliceHeight);
            }
            // Widths of the left and right halves in whole pixels, taken from the 16.16 edges.
            int leftWidth = center - left >> 16;
            int rightWidth = right - center >> 16;
            int remainder;
            int rightX;
            // Both images[leftWidth] and images[rightIndex] are indexed by pixel width. They are
            // drawn only when that width has a prepared image (4 to 479). A narrower half is not
            // drawn, and a wider one falls back to stretching groundRow.
            if (leftWidth < 4) {
                // No strip is narrower than four pixels: the left half is carried to the right one.
                remainder = leftWidth;
                rightX = left >> 16;
            } else if (leftWidth < imageCount) {
                // remainder is how much narrower the stored image is than the wanted width, and
                // that amount is added to the right half.
                int x = left >> 16;
                Image image = images[leftWidth];
                int width = image.getWidth();
                remainder = leftWidth - width;
                rightX = x + width;
                graphics.drawImage(image, x, y, 0);
            } else {
                // When the left half is wider than the prepared images, nothing is drawn for it
                // here and the clip is narrowed to this row.
                int x = center >> 16;
                Image image = images[imageCount - 1];
                int width = image.getWidth();
                int height = image.getHeight();
                remainder = imageCount - width - 1;
                rightX = x;
                graphics.setClip(0, y, 352, height);
            }
            int rightIndex = rightWidth + remainder;
            // The right half is drawn with Sprite.blit mode 2, starting where the left half ended.
            if (rightIndex >= 4 && rightIndex < imageCount) {
                Image image = images[rightIndex];
                int width = image.getWidth();
                Sprite.blit(graphics, image, 0, 0, width, image.getHeight(), 2, rightX, y, 0);
            } else if (rightIndex >= imageCount) {
                // Too wide for the prepared images: stretch the ground row with drawRGB.
                int x = left >> 16;
                int span = leftWidth + rightIndex;
                // When the left edge is off screen, the hidden fraction of the row is skipped.
                // With x = -100 and span 600, start is 10922; because the row also passes the
                // right edge, end = 452 * 65536 / 600 = 49370 and count is 352.
                if (x < 0) {
                    int hidden = Math.abs(x);
                    int start = (hidden << 16) / span;
                    int visibleEnd;
                    int end;
                    if (span + x > 352) {
                        visibleEnd = Math.abs(x) + 352;
                        end = (visibleEnd << 16) / span;
                    } else {
                        visibleEnd = span;
                        end = 65536;
                    }
                    int count = Math.abs(visibleEnd - hidden);
                    int[] strip;
                    if ((strip = stripRow(this.groundRow, start, end, count)) != null) {
                        for (int row = 0; row < 4; row++)
                            graphics.drawRGB(strip, 0, stripWidth, 0, y + row, stripWidth, 1, true);
                    }
                } else {
                    int visible;
                    int end;
                    // With an on-screen left edge, sampling starts at the row start and cuts the
                    // fraction that would pass column 352.
                    if (span + x > 352) {
                        visible = 352 - x;
                        end = (visible << 16) / span;
                    } else {
                        visible = span;
                        end = 65536;
                    }
                    int count = Math.abs(visible);
                    int[] strip;
                    if ((strip = stripRow(this.groundRow, 0, end, count)) != null) {
                        for (int row = 0; row < 4; row++)
                            graphics.drawRGB(strip, 0, stripWidth, x, y + row, stripWidth, 1, true);
                    }
                }
            }
            left += leftStep;
            right += rightStep;
            center += centerStep;
        }
        // Resets the clip to the full screen after the slice.
        graphics.setClip(0, 0, 352, 416);
    }

    /**
     * Nearest-neighbour resample of pixels from fraction start to end (16.16, where 65536 is the
     * whole row) into count entries of stripBuf, returning null when there is nothing to take.
     * With 704 pixels, start 0, end 65536 and count 352, stepSize is 131072, so every second pixel
     * is taken.
     */
    private static int[] stripRow(int[] pixels, int start, int end, int count) {
        if (start >= 65536 || end < 0 || count <= 0)
            return null;
        int from = pixels.length * start;
        int stepSize = (pixels.length * end - from) / count;
        int pos = from;
        int index;
        // Takes eight samples per pass, with the loop update adding the eighth step; the while
        // loop below handles any leftover entries.
        for (index = 0; index < count / 8 * 8; pos += stepSize) {
            stripBuf[index++] = pixels[pos >> 16];
            pos += stepSize;
            stripBuf[index++] = pixels[pos >> 16];
            pos += stepSize;
            stripBuf[index++] = pixels[pos >> 16];
            pos += stepSize;
            stripBuf[index++] = pixels[pos >> 16];
            pos += stepSize;
            stripBuf[index++] = pixels[pos >> 16];
            pos += stepSize;
            stripBuf[index++] = pixels[pos >> 16];
            pos += stepSize;
            stripBuf[index++] = pixels[pos >> 16];
            pos += stepSize;
            stripBuf[index++] = pixels[pos >> 16];
        }
        while (index < count) {
            stripBuf[index] = pixels[pos >> 16];
            ++index;
            pos += stepSize;
        }
        // Callers draw stripWidth entries. stripBuf is shared and overwritten by the next call.
        stripWidth = count;
        return stripBuf;
    }
}
