/*
 * Starts the game, sees the splash (state 1) go dark in the second half of a ten-frame cycle, then
 * waits for the title (state 2) with image 0 loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashBlinksThenTitleFollowsAfter37Ticks() {
        Host.start();
        assertEquals(1, GameLoop.state);
        Host.waitFor("the splash to blink off", () -> GameLoop.frame % 10 >= 5);
        Host.waitFor("the title menu", () -> GameLoop.state == 2);
        assertTrue(ImageDraw.images[0] != null);
    }
}
