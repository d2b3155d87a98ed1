package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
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

/** What the chat, friends and play-time tests do on the phone besides pressing keys. */
final class Ui {

    /** A field of the running canvas (or a static one), as the screens read it. */
    static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static GameCanvas canvas;

    /** Remembers the canvas (call while it shows: forms and text boxes hide it). */
    static void keepCanvas() {
        if (Phone.current() instanceof GameCanvas) {
            canvas = (GameCanvas) Phone.current();
        }
    }

    /** The text of the dialog layer (nextScreen 7), or null when none shows. */
    static String dialog() {
        return GameCanvas.nextScreen == 7 ? (String) field("profileSignature") : null;
    }

    /** Picks a command of the current form or text box, as its soft key does. */
    static void command(String label) throws Exception {
        Vector v = Phone.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((org.microemu.device.ui.CommandUI) v.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                Phone.display().commandAction(c, Phone.current());
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + Phone.current());
    }

    /** Types into the text box, or into text field i of the form. */
    static void type(String text) {
        ((TextBox) Phone.current()).setString(text);
    }

    static void type(int item, String text) {
        ((TextField) ((Form) Phone.current()).get(item)).setString(text);
    }

    /** The paid seconds in store "BESTTIME" as saveBestTime writes them, or -1 if none. */
    static long storedBalance() throws Exception {
        if (!Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("BESTTIME")) {
            return -1;
        }
        RecordStore rs = RecordStore.openRecordStore("BESTTIME", false);
        long v = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1))).readLong();
        rs.closeRecordStore();
        return v;
    }

    /**
     * Phone.start, with store "BESTTIME" already holding a balance before the MIDlet starts, as
     * saveBestTime writes it (one 8-byte long in record 1): the state of a phone on which time
     * was bought and then played down. It passes no check: the code decides what the balance
     * opens.
     */
    static void startWithBalance(int gatewayPort, long seconds) throws Exception {
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: PK, , AIM.pkon.MainMidlet\nMIDlet-Name: PK\nMIDlet-Vendor: PK\nMIDlet-Version: 1.0\n"
                + "Gateway: 127.0.0.1:" + gatewayPort + "\nServer-Host: 127.0.0.1\n");
        w.close();
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return screen; }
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
        assertTrue(emulator.initParams(args, new DeviceEntry("device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class));
        RecordStoreManager rms = emulator.getRecordStoreManager();
        RecordStore rs = rms.openRecordStore("BESTTIME", true);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeLong(seconds);
        rs.addRecord(bo.toByteArray(), 0, 8);
        rs.closeRecordStore();
        emulator.initMIDlet(true);
        Phone.waitFor("the MIDlet shows its canvas", () -> MIDletBridge.getMIDletAccess() != null && Phone.current() != null);
        keepCanvas();
    }
}
