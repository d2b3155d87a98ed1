/*
 * Checks KeyState's direction rule: RIGHT pressed over a held LEFT becomes direction 4. Releasing
 * LEFT leaves that in place, and only RIGHT's release clears the direction and the held mask.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class KeyStateTest {

    @Test
    void oppositeDirectionTakesOverAndOnlyItsReleaseClearsIt() {
        KeyState keys = new KeyState();
        keys.press(Canvas.LEFT, 0);
        keys.press(Canvas.RIGHT, 0);
        assertFalse(keys.leftHeld);
        assertEquals(4, keys.lastDirection);
        keys.release(Canvas.LEFT, 0);
        assertEquals(4, keys.lastDirection);
        keys.release(Canvas.RIGHT, 0);
        assertEquals(0, keys.lastDirection);
        assertEquals(0, keys.heldMask);
    }
}
