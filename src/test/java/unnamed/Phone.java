package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The phone for the tests: MicroEmulator in-process, no window, running AIM.pkon.MainMidlet. */
final class Phone {

    /**
     * Negative codes for the soft, arrow and fire keys, apart from positive character codes such
     * as Canvas.KEY_STAR, which the tests pass to press directly.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static final String DEVICE = "org/microemu/device/default/device.xml";

    /**
     * One component for every start; pixel reads its last drawn image.
     */
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    /**
     * Starts the MIDlet with the client's addresses pointed at gatewayPort (0: no server), and
     * keeps its canvas (Ui.canvas).
     */
    static void start(int gatewayPort, String device) throws Exception {
        // The JAD lives in a temporary file deleted when the JVM exits; the MIDlet reads its
        // Gateway and Server-Host properties, and a port of 0 means no server answers.
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: PK, , AIM.pkon.MainMidlet\nMIDlet-Name: PK\nMIDlet-Vendor: PK\nMIDlet-Version: 1.0\n"
                + "Gateway: 127.0.0.1:" + gatewayPort + "\nServer-Host: 127.0.0.1\n");
        w.close();
        // The context supplies J2SE input, display and fonts, loads resources through the running
        // MIDlet's class, and refuses every platform request.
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
        // Record stores are kept in memory and the MIDlet is loaded from the test class path; the
        // JAD supplies its properties.
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "AIM.pkon.MainMidlet", "--propertiesjad", jad.getPath()));
        // initParams returning false fails the start at once, before the MIDlet is launched.
        assertTrue(emulator.initParams(args, new DeviceEntry("device", null, device, true, false), J2SEDevice.class));
        emulator.initMIDlet(true);
        // The MIDlet's access object must exist before current() is called, since current() goes
        // through it; && keeps that order.
        waitFor("the MIDlet shows its canvas", () -> MIDletBridge.getMIDletAccess() != null && current() != null);
        // Keeps the canvas now showing for the tests to read.
        Ui.keepCanvas();
    }

    /** The game-server stand-in, in-process on free ports (stopped when the test JVM ends). */
    static server.GameServer startServer() throws Exception {
        // Port 0 lets the system choose free ports for HTTP and for sockets, and tests ask
        // getHttpPort for the one chosen.
        server.GameServer server = new server.GameServer(new String[] {"--port", "0", "--socket-port", "0", "-q"});
        server.start();
        return server;
    }

    static void start(int gatewayPort) throws Exception {
        start(gatewayPort, DEVICE);
    }

    /** Starts the MIDlet, logs in as a new guest and buys play time: the lobby, the check passed. */
    static void startAsGuestWithPlayTime(int gatewayPort) throws Exception {
        start(gatewayPort);
        loginAsGuest();
        buyPlayTime();
    }

    /** Main menu FIRE: a new guest account is registered; FIRE again on its notice gives the lobby. */
    static void loginAsGuest() throws Exception {
        waitFor("the main menu", () -> GameCanvas.screenId == 12);
        press(FIRE);
        waitFor("the registration notice", () -> GameCanvas.screenId == 14);
        press(FIRE);
        waitFor("the lobby", () -> GameCanvas.screenId == 0);
    }

    /** Buys play time from the lobby as a user does: the game grid's FIRE finds none and shows the recharge screen. */
    static void buyPlayTime() throws Exception {
        press(FIRE);
        waitFor("the game grid", () -> GameCanvas.screenId == 1);
        press(FIRE);
        waitFor("the recharge screen", () -> GameCanvas.screenId == 32);
        payOnTheRechargeScreen();
    }

    /** The recharge screen's left soft key sends the SMS, which this test's own call lets through. */
    static void payOnTheRechargeScreen() throws Exception {
        // Without this call the emulator's SMS connection sends nothing and the recharge screen
        // stays, as PlayTimeTest's first test checks.
        org.microemu.cldc.sms.Connection.allowSends(true);
        press(LEFT_SOFT);
        waitFor("the lobby after the purchase", () -> GameCanvas.screenId == 0);
    }

    /** Logged in, the lobby's left soft key opens the options menu and the right one closes it. */
    static void optionsMenuOpensAndCloses() throws Exception {
        press(LEFT_SOFT);
        waitFor("the options menu", () -> GameCanvas.nextScreen == 1);
        press(RIGHT_SOFT);
        waitFor("the menu closed", () -> GameCanvas.nextScreen == 0);
    }

    /** The lobby's left soft key, then the options menu entry, as the user picks it. */
    static void option(int entry) throws Exception {
        press(LEFT_SOFT);
        waitFor("the options menu", () -> GameCanvas.nextScreen == 1);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Star shows the marquee news (asking the server for it); FIRE closes it. */
    static void readNews() throws Exception {
        press(Canvas.KEY_STAR);
        waitFor("the news text", () -> GameCanvas.nextScreen == 8);
        press(FIRE);
        waitFor("the news closed", () -> GameCanvas.nextScreen == 0);
    }

    /** From the lobby: the game's icon on the grid, its zone, the tables. */
    static void enterRoom(int icon) throws Exception {
        press(FIRE);
        waitFor("the game grid", () -> GameCanvas.screenId == 1);
        // The grid has four icons a row, so icon / 4 is the row: from 1 to icon 6, rows 0 and 1
        // differ, so DOWN reaches 5, then RIGHT reaches 6.
        for (int at; (at = Ui.num(Ui.canvas, "gameIndex")) != icon; ) {
            press(icon / 4 > at / 4 ? DOWN : icon / 4 < at / 4 ? UP : icon > at ? RIGHT : LEFT);
        }
        press(FIRE);
        waitFor("the zones", () -> GameCanvas.screenId == 30);
        press(FIRE);
        waitFor("the tables", () -> GameCanvas.screenId == 2);
        // A nonzero nextScreen means the help layer is shown over the tables.
        if (GameCanvas.nextScreen != 0) {
            press(FIRE);    // the help shown on the first entry
        }
    }

    /** At the tables: table 1's first seat, then ready (同意开始); the robot sits down too and the game starts. */
    static void sitDownAndStart() throws Exception {
        press(FIRE);
        press(FIRE);
        // The seat counts only when the client shows no layer and its own table 0, slot 0, holds
        // this user's id.
        waitFor("the own seat, table 1's first", () -> GameCanvas.screenId == 2 && GameCanvas.nextScreen == 0
                && Ui.num(Ui.canvas, "ownTable") == 0 && Ui.canvas.currentSlot == 0
                && Ui.canvas.seatUserIds[0][0] == Integer.parseInt(Ui.canvas.userId));
        press(LEFT_SOFT);
        press(FIRE);        // 同意开始
        waitFor("the game", () -> GameCanvas.screenId == 3);
    }

    /** From the tables back to the lobby (a second right soft key when the first closed a layer). */
    static void leaveTheTables() throws Exception {
        press(RIGHT_SOFT);
        // Still on the tables after the first key means that key only closed a layer.
        if (GameCanvas.screenId == 2) {
            press(RIGHT_SOFT);
        }
        waitFor("the lobby", () -> GameCanvas.screenId == 0);
    }

    static DisplayAccess display() {
        // Only valid once the MIDlet runs; before that getMIDletAccess gives nothing to call.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, as a user does. */
    static void press(int key) throws InterruptedException {
        // The key is held 150 ms and the 250 ms after release lets the MIDlet handle it.
        display().keyPressed(key);
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(250);
    }

    /**
     * A soft key on a Form, TextBox or Alert, as MicroEmulator's phone sends it: the press fires the
     * command shown above the key, and the release goes to whatever is shown by then.
     */
    static void softKey(int key) throws InterruptedException {
        // The press is not sent as a key: the command on the button with this key code fires on
        // the current displayable, and the release alone goes out as a key.
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            if (((J2SEButton) button).getKeyCode() == key) {
                display().commandAction(((SoftButton) button).getCommand(), current());
            }
        }
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(250);
    }

    /** Arrow keys until the game's cursor fields (xName, yName) stand at x, y. */
    static void moveTo(SpriteCanvas g, String xName, String yName, int x, int y) throws Exception {
        while (Ui.num(g, xName) != x) {
            press(Ui.num(g, xName) < x ? RIGHT : LEFT);
        }
        while (Ui.num(g, yName) != y) {
            press(Ui.num(g, yName) < y ? DOWN : UP);
        }
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** The phone's screen pixel (RGB). */
    static int pixel(int x, int y) {
        // The image holds the last frame the MIDlet drew.
        return rgb(screen.getDisplayImage(), x, y);
    }

    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, leaving 0xRRGGBB.
        return p[0] & 0xFFFFFF;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // 15 seconds for every named wait.
        waitUntil(what, 15000, check);
    }

    static void waitUntil(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs before the deadline is tested, so a condition already true returns at
        // once; it is polled every 50 ms and any exception from it passes straight up.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }
}
