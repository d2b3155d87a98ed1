package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void splashThenMainMenu() throws Exception {
        Phone.start(0);
        assertTrue(Phone.current() instanceof GameCanvas);
        Phone.waitFor("the main menu", () -> GameCanvas.screenId == 12);
    }
}
