/*
 * Installs a windowless MicroEmulator J2SE device once, when the class is first used, so that
 * tests can create and read MIDP images. create then gives a blank 352x416 Image, and rgb reads
 * back a single pixel as a plain colour value.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's J2SE device without a window, as its headless mode sets it up, and a 352x416 screen image. */
final class Screen {

    static {
        // Supplies the emulator's display, input, fonts and resources. A NoUiDisplayComponent is
        // used, so no window is opened.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources such as the device's own configuration are looked up on the test class
            // path.
            public InputStream getResourceAsStream(String name) {
                return Screen.class.getResourceAsStream(name);
            }

            // Requests to open URLs are always refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            // The device must be registered before Image.createImage is called. Running this in
            // the static block ties setup to the first use of create or rgb.
            DeviceFactory.setDevice(DeviceImpl.create(context, Screen.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            // A failure here aborts class initialisation, so every later use of Screen in the run
            // fails too.
            throw new IllegalStateException(e);
        }
    }

    static Image create() {
        return Image.createImage(352, 416);
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha, leaving 0xRRGGBB for comparison.
        return pixel[0] & 0xffffff;
    }
}
