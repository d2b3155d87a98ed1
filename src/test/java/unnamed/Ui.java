/*
 * Test helpers that use reflection and the emulator. field and dialog read from the canvas that
 * keepCanvas remembered, so keepCanvas must run while the canvas shows. If no canvas was
 * remembered, field throws a NullPointerException.
 */
package unnamed;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** What the tests do on the phone besides pressing keys: read its state, pick commands, type. */
final class Ui {

    /** A field of the running canvas (or a static one), as the screens read it. */
    static Object field(String name) {
        try {
            return get(canvas, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of o, declared in its class or a superclass. */
    static Object get(Object o, String name) throws ReflectiveOperationException {
        // A missing field moves the search to the superclass, and only at the topmost class is the
        // NoSuchFieldException passed on. Static fields work too, since Field.get ignores its
        // object for them.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int num(Object o, String name) throws ReflectiveOperationException {
        // intValue converts any numeric field type. A non-numeric field throws ClassCastException.
        return ((Number) get(o, name)).intValue();
    }

    static GameCanvas canvas;

    /** Remembers the canvas (call while it shows: forms and text boxes hide it). */
    static void keepCanvas() {
        // If a form or text box is on screen, the remembered canvas stays as it was.
        if (Phone.current() instanceof GameCanvas) {
            canvas = (GameCanvas) Phone.current();
        }
    }

    /** The text of the dialog layer (nextScreen 7), or null when none shows. */
    static String dialog() {
        return GameCanvas.nextScreen == 7 ? (String) field("dialogText") : null;
    }

    /** Picks a command of the current form or text box, as its soft key does. */
    static void command(String label) throws Exception {
        // The first command with an equal label is fired through commandAction. The 300 ms pause
        // gives its handler time before the test goes on.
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
        // listRecordStores gives null when the MIDlet has no stores, and that is read here as an
        // empty list.
        if (!Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("BESTTIME")) {
            return -1;
        }
        RecordStore rs = RecordStore.openRecordStore("BESTTIME", false);
        // If record 1 is shorter than eight bytes, readLong throws EOFException.
        long v = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1))).readLong();
        rs.closeRecordStore();
        return v;
    }
}
