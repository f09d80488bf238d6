import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen race view: loads the race, then moves the cars and repaints, frame after frame. */
public final class RaceCanvas extends Canvas implements Runnable {

    /**
     * A 40 ms sleep allows at most 25 frames a second; the time for step and paint comes on top.
     */
    private static final long FRAME_MILLIS = 40L;

    public RoadRenderer renderer = new RoadRenderer();
    public Car[] cars;
    public volatile boolean running = true;

    public RaceCanvas() throws IOException {
        setFullScreenMode(true);
        renderer.reset();
        Config config = new Config("/config.txt");
        // Level fills RoadRenderer's static textures, sprites and rows, which renderer.start and
        // the opponent trails below read.
        Level level = new Level("/level.txt", config);
        cars = level.cars;
        // The ground bands and the rows are laid from the grid on, where the race starts.
        RoadRenderer.nextSegmentPos = 0L;
        renderer.start(new TrackData("/track.txt"), cars, config, level);
        for (int index = 0; index < cars.length; ++index)
            if (cars[index].kind != 0)
                cars[index].trail = new TrailPart().create(RoadRenderer.textures[cars[index].kind], cars[index].pos, 0L,
                        renderer, false);
    }

    /** Moves every car one frame on; the player's move also places the camera. */
    public void step() {
        for (int index = 0; index < cars.length; ++index)
            cars[index].move(renderer);
    }

    public void run() {
        while (running) {
            step();
            repaint();
            // Waiting for paint to end means step never moves the cars during a frame's drawing.
            serviceRepaints();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected void paint(Graphics graphics) {
        // Once running is cleared, paint draws nothing, even after destroyApp has released
        // resources.
        if (running)
            renderer.render(graphics);
    }
}
