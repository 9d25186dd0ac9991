/*
 * Checks that the title cursor wraps at both ends of its five labels and follows keys 8 and 2 as
 * well as the direction keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void upAndDownMoveThroughTheFiveLabelsAndWrap() {
        Host.start();
        Host.waitFor("the splash", () -> GameLoop.state == 1);
        Host.tap(Host.FIRE);
        Host.waitFor("the title menu", () -> GameLoop.state == 2);
        GameLoop game = Host.gameLoop();
        // The menu's first ticks ignore keys.
        Host.tap(Host.DOWN);
        assertEquals(0, game.menuIndex);
        Host.title();
        Host.tap(Host.UP);
        // From 0, up wraps to 4, and down from 4 wraps back to 0.
        assertEquals(4, game.menuIndex);
        Host.tap(Host.DOWN);
        assertEquals(0, game.menuIndex);
        // Key 8 (code 56) moves down one, so it and DOWN take the cursor from 0 to 2. Key 2 (code
        // 50) then moves it up to 1.
        Host.tap(56);
        Host.tap(Host.DOWN);
        assertEquals(2, game.menuIndex);
        Host.tap(50);
        assertEquals(1, game.menuIndex);
        assertEquals(5, GameData.menuLabels.length);
    }
}
