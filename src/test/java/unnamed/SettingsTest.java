/*
 * Opens the settings form from the main menu by key presses and checks what it keeps. Cancelling
 * returns to the menu, and a restart shows the default mode. OK writes sound and mode into store
 * "a", and the next restart reads them back. The tests share one MIDlet and one store, so @Order
 * matters: test 4 expects what test 3 saved.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.softKey;

import AIM.pkon.MainMidlet;
import java.lang.reflect.Field;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Main menu 设置: the form, its record in store "a", and the values read back at the next start. */
@TestMethodOrder(OrderAnnotation.class)
class SettingsTest {

    @BeforeAll
    static void start() throws Exception {
        Phone.start(0);
        Phone.waitFor("the main menu", () -> GameCanvas.screenId == 12);
    }

    /** Menu entry 2 (one DOWN from the top) opens the settings form. */
    private static Form openSettings() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the settings form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals("设 置", form.getTitle());
        return form;
    }

    /** 离开 ends the MIDlet; the emulator then starts it again, as the phone's menu would. */
    private static void exitAndStartAgain() throws Exception {
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        // The old displayable is kept so the wait below can tell the restarted MIDlet's canvas
        // from it.
        Displayable old = Phone.current();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
        // A phone starts the next run in a new VM, where the music flag begins as declared (on).
        Field musicOn = GameCanvas.class.getDeclaredField("musicOn");
        // Statics outlive the MIDlet in this one JVM, so the flag is reset by reflection to the
        // value a fresh start would see.
        musicOn.setAccessible(true);
        musicOn.set(null, true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor("a new canvas", () -> Phone.current() instanceof GameCanvas && Phone.current() != old);
        Phone.waitFor("the main menu", () -> GameCanvas.screenId == 12);
    }

    @Test
    @Order(1)
    void cancelWithLeftSoftKeyReturnsToTheMenu() throws Exception {
        openSettings();
        softKey(Phone.LEFT_SOFT);
        Phone.waitFor("the canvas", () -> Phone.current() instanceof GameCanvas);
        // The soft key's release reaches the canvas: it must not act as the menu's FIRE (登陆).
        assertFalse(((GameCanvas) Phone.current()).busy);
        assertEquals(12, GameCanvas.screenId);
    }

    @Test
    @Order(2)
    void aNewUsersModeIsKeptAtTheNextStart() throws Exception {
        // This runs before test 3 saves anything, so the form should show the mode a new user
        // gets, index 1.
        exitAndStartAgain();
        assertEquals(1, ((ChoiceGroup) openSettings().get(1)).getSelectedIndex());   // CMWAP(代理)
        softKey(Phone.LEFT_SOFT);
        Phone.waitFor("the canvas", () -> Phone.current() instanceof GameCanvas);
    }

    @Test
    @Order(3)
    void okSavesSoundAndModeInStoreA() throws Exception {
        openSettings();
        // FIRE on the first item turns sound off. Two DOWNs and FIRE then choose the mode at index
        // 2.
        Phone.press(Phone.FIRE);                 // 声音 off
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                 // CMWAP(直连)
        softKey(Phone.RIGHT_SOFT);               // 确 定
        Phone.waitFor("the canvas", () -> Phone.current() instanceof GameCanvas);
        // With false, the store must already exist, or openRecordStore throws
        // RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("a", false);
        // Each setting is the first byte of its record. Record 10 holds 1 for sound off, and
        // record 9 holds the mode index 2.
        assertEquals(1, store.getRecord(10)[0]);
        assertEquals(2, store.getRecord(9)[0]);
        store.closeRecordStore();
    }

    @Test
    @Order(4)
    void savedSettingsAreReadBackAtTheNextStart() throws Exception {
        exitAndStartAgain();
        Form form = openSettings();
        // Item 0 is the sound group and item 1 the mode group, so these checks mirror records 10
        // and 9.
        assertFalse(((ChoiceGroup) form.get(0)).isSelected(0));
        assertEquals(2, ((ChoiceGroup) form.get(1)).getSelectedIndex());
    }
}
