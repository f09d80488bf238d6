/*
 * Builds races the way RaceCanvas does, moves them frame by frame and checks what lands on a
 * 352x416 offscreen image by counting pixels of known colours in rectangles. Each test gets a race
 * from race or new RaceCanvas, advances it with drive, then reads the pixels, the renderer's
 * static fields or its private objects list through reflection. Several tests write the renderer's
 * static fields directly (screenHeight, renderList, currentSeg, finishDistance) before driving, so
 * those values shape later frames of the same race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The jobs of the race view, through the race as RaceCanvas builds it, drawn onto a 352x416 image. */
public class RaceTest {

    /**
     * Half of MathUtil.PI (3294198 / 2), the same value as MathUtil.HALF_PI that Car.move passes
     * when it places the camera.
     */
    private static final long QUARTER_TURN = 1647099L;
    /**
     * One whole track unit with 20 fractional bits; whole-unit distances are multiplied by it to
     * compare with Car.pos and TrailPart.pos.
     */
    private static final long UNIT = 0x100000L;
    private final Image screen = Screen.create();

    /** A race as the MIDlet starts it, moved on by the given frames and drawn after each. */
    private RaceCanvas race(int frames) throws Exception {
        RaceCanvas race = new RaceCanvas();
        drive(race, frames);
        return race;
    }

    /**
     * Each frame runs step and then render, as RaceCanvas.run does but with no sleep or
     * serviceRepaints, so many frames finish at once on the test thread.
     */
    private void drive(RaceCanvas race, int frames) {
        for (int frame = 0; frame < frames; ++frame) {
            race.step();
            race.renderer.render(screen.getGraphics());
        }
    }

    /** The number of pixels of the colour in the rectangle from (x0, y0) to (x1, y1), exclusive. */
    private int count(int colour, int x0, int y0, int x1, int y1) {
        // The scan length equals the rectangle's width, so the rows pack tightly; for example, (0,
        // 302, 352, 389) reads 352 * 87 = 30624 pixels. Alpha is masked off before comparing.
        int[] pixels = new int[(x1 - x0) * (y1 - y0)];
        screen.getRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int found = 0;
        for (int index = 0; index < pixels.length; ++index)
            if ((pixels[index] & 0xffffff) == colour)
                ++found;
        return found;
    }

    private static int colourOf(String image) {
        return Screen.rgb(Assets.loadImage(image), 0, 0);
    }

    /**
     * Reads the renderer's private objects list by its field name; renaming that field breaks
     * these tests.
     */
    private static ObjectList objects(RoadRenderer renderer) throws Exception {
        Field field = RoadRenderer.class.getDeclaredField("objects");
        field.setAccessible(true);
        return (ObjectList)field.get(renderer);
    }

    /** Rows in place of the level's: one at the position, two that place nothing round the rest of the loop. */
    private static void rows(RoadRenderer renderer, int position, int offset, int texture, int side) {
        // The first row is under test. The rows at 6000 and 11000 have texture -1, for which
        // Level.loadTexture loads nothing, so they add no picture.
        renderer.segments = new int[][] {{position, offset, texture, side}, {6000, 0, -1, 0}, {11000, 0, -1, 0}};
        RoadRenderer.currentSeg = 0;
    }

    /**
     * The objects list holds both cars and track parts, and both keep their track distance in pos.
     */
    private static long position(Object object) {
        return object instanceof Car ? ((Car)object).pos : ((TrailPart)object).pos;
    }

    @Test
    public void startingARacePicksThePlayerSetsUpTheGroundAndLeavesRoomForThePanel() throws Exception {
        // After start, screenHeight is expected to shrink by the panel image's height. With a
        // 27-pixel panel, 416 - 27 = 389, which is the bottom edge of the road rectangles below.
        RoadRenderer.screenHeight = 416;
        RaceCanvas race = race(1);
        assertEquals(0, race.renderer.player.kind);
        assertEquals(416 - Assets.loadImage("010").getHeight(), RoadRenderer.screenHeight);
        assertTrue(count(colourOf("ground1"), 0, 302, 352, 389) > 0);
        assertTrue(count(colourOf("ground2"), 0, 302, 352, 389) > 0);
        assertTrue(RoadRenderer.renderList.size > 0);

        // The same ground image twice: one set of strips, and no bands.
        Config sameGround = new Config("/same-ground.txt");
        // A fresh list before restarting means the size checked afterwards counts only what the
        // second start adds.
        RoadRenderer.renderList = new ObjectList();
        race.renderer.start(race.renderer.track, race.cars, sameGround, new Level("/level.txt", sameGround));
        drive(race, 1);
        assertTrue(count(colourOf("ground1"), 0, 302, 352, 389) > 0);
        assertEquals(0, count(colourOf("ground2"), 0, 302, 352, 389));
        assertEquals(0, RoadRenderer.renderList.size);
    }

    @Test
    public void aFrameShowsTheSkyTheGroundTheRoadAndThePanel() throws Exception {
        Config config = new Config("/config.txt");
        RaceCanvas race = race(1);
        // The sky pixel must match the configured BColor exactly.
        assertEquals(config.getInt("BColor"), Screen.rgb(screen, 176, 10));
        assertTrue(count(colourOf("mountains"), 0, 0, 352, 302) > 0);
        assertTrue(count(config.getInt("Color0"), 0, 302, 352, 389) > 0);
        assertTrue(count(colourOf("ground1"), 0, 302, 352, 389) > 0);
        assertEquals(352 * 27, count(colourOf("010"), 0, 389, 352, 416));

        // With no panel image, all 352 x 27 panel pixels are expected to be black.
        race.renderer.panelImage = null;
        drive(race, 1);
        assertEquals(352 * 27, count(0, 0, 389, 352, 416));

        // A distant slice, first with its right half and then with both halves narrower than a
        // four-pixel strip: each row shows one strip from the road's left edge.
        race.renderer.drawSegmentSlice(screen.getGraphics(), new int[] {173, 312, 179, 176}, new int[] {172, 304, 179, 176});
        // The 7x8 rectangle must hold exactly 32 ground pixels: 4 of its 7 columns in each of the
        // 8 rows from 304 to 311.
        assertEquals(4 * 8, count(colourOf("ground1"), 172, 304, 179, 312) + count(colourOf("ground2"), 172, 304, 179, 312));
    }

    @Test
    public void roadsideRowsArePlacedOnTheirSidesAndDroppedOncePassed() throws Exception {
        int sign = colourOf("tex5");
        // Each entry is {side, sign expected left of centre, sign expected right}: side 1 gives
        // left only, -1 right only, 2 both, and 0 neither.
        int[][] sides = {{1, 1, 0}, {-1, 0, 1}, {2, 1, 1}, {0, 1, 0}};
        for (int index = 0; index < sides.length; ++index) {
            RaceCanvas race = new RaceCanvas();
            rows(race.renderer, 1000, 260, 5, sides[index][0]);
            drive(race, 40);
            assertEquals("left of side " + sides[index][0], sides[index][1] == 1, count(sign, 0, 0, 176, 389) > 0);
            assertEquals("right of side " + sides[index][0], sides[index][2] == 1, count(sign, 176, 0, 352, 389) > 0);
        }

        RaceCanvas race = race(1);
        // With texture -1, no object may stand at the row's position of 1000 units.
        rows(race.renderer, 1000, 260, -1, 2);
        drive(race, 40);
        ObjectList objects = objects(race.renderer);
        for (int index = 0; index < objects.size; ++index)
            assertTrue(position(objects.get(index)) != 1000L * UNIT);

        rows(race.renderer, 1000, 260, 5, 2);
        // After 200 more frames the row is expected to be passed and dropped, leaving only cars in
        // the list.
        drive(race, 200);
        objects = objects(race.renderer);
        for (int index = 0; index < objects.size; ++index)
            assertTrue(objects.get(index) instanceof Car);
    }

    @Test
    public void startAndFinishObjectsAreSkippedWhileThePlayerRaces() throws Exception {
        // The gate's texture id comes from the config key es.
        int gate = colourOf("tex" + new Config("/config.txt").getInt("es"));
        RaceCanvas race = race(1);
        assertTrue("before the start", count(gate, 0, 0, 352, 389) > 0);

        rows(race.renderer, 2000, 230, 9, 2);
        drive(race, 100);
        assertEquals("while racing", 0, count(gate, 0, 0, 352, 389));

        race = race(1);
        // A finish distance of 1 puts the player past the finish early, so the gate shows again.
        RoadRenderer.finishDistance = 1;
        rows(race.renderer, 2000, 230, 9, 2);
        drive(race, 100);
        assertTrue("after the finish", count(gate, 0, 0, 352, 389) > 0);
    }

    @Test
    public void carsStandAmongTheObjectsInTrackOrderAndOnlyVisibleOnesAreDrawn() throws Exception {
        RaceCanvas race = race(1);
        ObjectList objects = objects(race.renderer);
        // isBefore(a, b) is true when b lies less than half a lap behind a. Requiring it false for
        // each neighbouring pair means the list runs forward along the loop.
        for (int index = 0; index + 1 < objects.size; ++index)
            assertFalse(race.renderer.track.isBefore(position(objects.get(index)), position(objects.get(index + 1))));
        int cars = 0;
        for (int index = 0; index < objects.size; ++index)
            if (objects.get(index) instanceof Car)
                ++cars;
        assertEquals("the player and the two opponents ahead", 3, cars);

        // The car in slot 2 stands left of the centre line.
        int picture = colourOf("tex2");
        // TrailPart.attach offsets slot 2 by 2 * 4 spacings to the left of travel, so the picture
        // must appear only in the left half.
        assertTrue(count(picture, 0, 0, 176, 389) > 0);
        assertEquals(0, count(picture, 176, 0, 352, 389));
        race.cars[2].visible = false;
        drive(race, 1);
        assertEquals(0, count(picture, 0, 0, 352, 389));
    }

    @Test
    public void theChaseCameraSeesTheTrackAheadBelowTheHorizon() throws Exception {
        RaceCanvas race = race(1);
        RoadRenderer renderer = race.renderer;
        long pos = renderer.player.pos;
        Matrix matrix = new Matrix();
        RoadRenderer.setMatrixLeft(matrix, Car.viewAngle, Car.viewPos);
        Vec3 ahead = new Vec3();
        // A point 500 units ahead of the player, found by searching segments from 0.
        ahead.copy(renderer.track.pointFrom(pos + 500L * UNIT, 0));
        matrix.transform(ahead);
        // The race starts on a straight: the centre line runs to the middle of the screen.
        assertEquals(176, renderer.screenX(ahead), 2);
        int y = renderer.screenY(ahead);
        assertTrue(y > 302 && y < RoadRenderer.screenHeight);

        Vec3 player = new Vec3();
        player.copy(renderer.track.pointFrom(pos, 0));
        Vec3 camera = new Vec3();
        // The quarter-turn offset must reproduce the camera position that Car.move stored in
        // Car.viewPos.
        camera.copy(renderer.cameraAtOffset(pos, QUARTER_TURN));
        assertEquals(Car.viewPos.x, camera.x);
        assertEquals(Car.viewPos.z, camera.z);
        // 100 units behind the player, along the straight's direction, which cameraAt gives.
        Vec3 heading = renderer.cameraAt(pos);
        assertEquals(0L, heading.x);
        // The heading is 100 units along +z with no x, so the camera sits 100 units behind the
        // player in z. The tolerance of UNIT / 100 allows for fixed-point rounding.
        assertEquals(100L * UNIT, heading.z, UNIT / 100);
        assertEquals(player.x, camera.x, UNIT / 100);
        assertEquals(player.z - 100L * UNIT, camera.z, UNIT / 100);
    }

    @Test
    public void leavingTheRaceResetsTheCarsAndANewRaceStarts() throws Exception {
        RaceCanvas race = new RaceCanvas();
        long[] grid = new long[race.cars.length];
        for (int index = 0; index < grid.length; ++index)
            grid[index] = race.cars[index].pos;
        drive(race, 50);
        // cleanResources is expected to return every car to its grid position with progress 0, as
        // Car.reset does.
        race.renderer.cleanResources();
        for (int index = 0; index < grid.length; ++index) {
            assertEquals(grid[index], race.cars[index].pos);
            assertEquals(0, race.cars[index].progress);
        }

        // After cleanup, a fresh race must load and draw its ground again.
        race(1);
        assertTrue(count(colourOf("ground1"), 0, 302, 352, 389) > 0);
    }
}
