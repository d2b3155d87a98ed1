package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The phone for the tests: MicroEmulator in-process, no window, running AIM.pkon.MainMidlet. */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    /** Starts the MIDlet with the client's addresses pointed at gatewayPort (0: no server). */
    static void start(int gatewayPort, String device) throws Exception {
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: PK, , AIM.pkon.MainMidlet\nMIDlet-Name: PK\nMIDlet-Vendor: PK\nMIDlet-Version: 1.0\n"
                + "Gateway: 127.0.0.1:" + gatewayPort + "\nServer-Host: 127.0.0.1\n");
        w.close();
        EmulatorContext context = new EmulatorContext() {
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "AIM.pkon.MainMidlet", "--propertiesjad", jad.getPath()));
        assertTrue(emulator.initParams(args, new DeviceEntry("device", null, device, true, false), J2SEDevice.class));
        emulator.initMIDlet(true);
        waitFor("the MIDlet shows its canvas", () -> MIDletBridge.getMIDletAccess() != null && current() != null);
    }

    /** The game-server stand-in, in-process on free ports (stopped when the test JVM ends). */
    static server.GameServer startServer() throws Exception {
        server.GameServer server = new server.GameServer(new String[] {"--port", "0", "--socket-port", "0", "-q"});
        server.start();
        return server;
    }

    static void start(int gatewayPort) throws Exception {
        start(gatewayPort, "org/microemu/device/default/device.xml");
    }

    /** Main menu FIRE: a new guest account is registered; FIRE again on its notice gives the lobby. */
    static void loginAsGuest() throws InterruptedException {
        waitFor("the main menu", () -> GameCanvas.screenId == 12);
        press(FIRE);
        waitFor("the registration notice", () -> GameCanvas.screenId == 14);
        press(FIRE);
        waitFor("the lobby", () -> GameCanvas.screenId == 0);
    }

    /**
     * Buys play time from the lobby as a user does: the game grid's FIRE finds none and shows the
     * recharge screen, whose left soft key sends the SMS, which this test's own call lets through.
     */
    static void buyPlayTime() throws InterruptedException {
        org.microemu.cldc.sms.Connection.allowSends(true);
        press(FIRE);
        waitFor("the game grid", () -> GameCanvas.screenId == 1);
        press(FIRE);
        waitFor("the recharge screen", () -> GameCanvas.screenId == 32);
        press(LEFT_SOFT);
        waitFor("the lobby after the purchase", () -> GameCanvas.screenId == 0);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, as a user does. */
    static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(250);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(250);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }
}
