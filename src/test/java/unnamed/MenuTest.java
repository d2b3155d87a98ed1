/*
 * Walks a new user's startup in order on one phone with no server: the splash, help, about, the
 * soft keys a running game receives, and exit. Each test moves the main menu selection on from
 * where the last one left it, two DOWN presses for help and one more each for about and exit. Exit
 * must end both the MIDlet and the canvas's frame loop.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import AIM.pkon.MainMidlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** A new user's way through the splash and the main menu (help, about, exit) and the soft keys. */
@TestMethodOrder(OrderAnnotation.class)
class MenuTest {

    static GameCanvas canvas;
    static Thread starting;

    /** The emulator returns from starting the MIDlet only after startApp, which shows the splash. */
    @BeforeAll
    static void start() throws Exception {
        // Starting on its own thread leaves the test thread free to wait for the splash. The first
        // test joins it.
        starting = new Thread(() -> {
            try {
                Phone.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        starting.start();
        // A non-null MIDlet access means the emulator holds the MIDlet, and the canvas on screen
        // is the one the tests use.
        Phone.waitFor("the splash", () -> MIDletBridge.getMIDletAccess() != null && Phone.current() instanceof GameCanvas);
        canvas = (GameCanvas) Phone.current();
    }

    @Test
    @Order(1)
    void anyKeyEndsTheSplash() throws Exception {
        // Screen 11 is the splash.
        assertEquals(11, GameCanvas.screenId);
        long pressed = System.currentTimeMillis();
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the main menu", () -> GameCanvas.screenId == 12);
        // Without a key the logo and the second splash stay up 1.5 s each.
        assertTrue(System.currentTimeMillis() - pressed < 1500);
        // Joining makes sure Phone.start has returned before the later tests.
        starting.join();
    }

    @Test
    @Order(2)
    void helpScrollsAndThePhonesRightSoftKeyClosesIt() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Help opens as layer 13 over the menu.
        assertEquals(13, GameCanvas.nextScreen);
        Phone.press(Phone.DOWN);
        // One DOWN scrolls help by one line.
        assertEquals(1, canvas.topLine);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.nextScreen);
    }

    @Test
    @Order(3)
    void aboutStopsAtItsLastPageAndThePhonesLeftSoftKeyClosesIt() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(14, GameCanvas.nextScreen);
        // More DOWN presses than there are lines. With 12 lines, topLine stops at 12 - 5 = 7.
        for (int i = 0; i < GameText.aboutLines.length; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(GameText.aboutLines.length - 5, canvas.topLine);   // 5 lines a page
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameCanvas.nextScreen);
    }

    @Test
    @Order(4)
    void aRunningGameGetsThePhonesOwnSoftKeys() throws Exception {
        final StringBuffer keys = new StringBuffer();
        // A game that does nothing but record the key events it receives.
        canvas.activeGame = new SpriteCanvas() {
            public void onMessage(String[] command) {}
            public void start() {}
            public void paint(Graphics g) {}
            public void nextFrame() {}
            public void keyPressed(int key, int action) { keys.append(" press ").append(key); }
            public void keyReleased(int key, int action) { keys.append(" release ").append(key); }
        };
        // screenId is set directly to the game screen, 3, so that keys are routed to activeGame.
        GameCanvas.screenId = 3;
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // -6 and -7 reach the game unchanged as the left and right soft keys, each as a press
        // followed by a release.
        assertEquals(" press -6 release -6 press -7 release -7", keys.toString());
        // With a layer open over the game (its pop-up menu), the right soft key closes the layer.
        GameCanvas.nextScreen = 1;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.nextScreen);
        // Back to the main menu, where the exit test picks its entry.
        GameCanvas.screenId = 12;
    }

    @Test
    @Order(5)
    void exitEndsTheFrameLoopAndTheMidlet() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
        // Done once no thread's stack holds GameCanvas.run.
        Phone.waitFor("the frame loop ends", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals("unnamed.GameCanvas") && frame.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }
}
