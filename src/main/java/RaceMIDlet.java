import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The class the host loads: shows the race and runs it until the program is left. */
public final class RaceMIDlet extends MIDlet {

    private RaceCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        // startApp is called again after a pause; the canvas and thread already running carry on,
        // and nothing is loaded twice.
        if (canvas != null)
            return;
        try {
            canvas = new RaceCanvas();
        } catch (IOException e) {
            // A resource that cannot be read stops the start, with the error's text.
            throw new MIDletStateChangeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // running is cleared first, so the loop ends and paint stops drawing before the resources
        // go.
        canvas.running = false;
        canvas.renderer.cleanResources();
    }
}
