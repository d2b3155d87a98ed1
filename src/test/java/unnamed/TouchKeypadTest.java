/*
 * Starts the emulator as the large 240x320 device and checks that taps on the keypad below the
 * 176x208 game area act as keys. Two DOWN taps and FIRE open help (nextScreen 13), and one more
 * DOWN scrolls it by one line. The right soft key then sets nextScreen back to 0.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The 240x320 touch phone: the game keeps its 176x208 corner and taps on the keypad beside it are keys. */
class TouchKeypadTest {

    @Test
    void tapsOnTheKeypadDriveTheMainMenu() throws Exception {
        Phone.start(0, "org/microemu/device/large/device.xml");
        Phone.waitFor("the main menu", () -> GameCanvas.screenId == 12);
        GameCanvas canvas = (GameCanvas) Phone.current();
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        Phone.tap(88, 297);          // 下 (below the game area)
        Phone.tap(88, 297);
        Phone.tap(88, 272);          // fire: 帮助
        assertEquals(13, GameCanvas.nextScreen);
        Phone.tap(88, 297);
        assertEquals(1, canvas.topLine);
        Phone.tap(152, 222);         // right soft key button
        assertEquals(0, GameCanvas.nextScreen);
    }
}
