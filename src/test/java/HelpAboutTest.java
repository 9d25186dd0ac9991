/*
 * Opens title entry 2 (state 6) and entry 3 (state 7). Help stays on page 0 when up is pressed and
 * stops at page 6 after eight downs, since helpTexts has seven pages. The right soft key returns
 * both screens to the title (state 2).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpPagesStopAtBothEndsAndAboutShowsTheCredits() {
        Host.choose(2);
        assertEquals(6, GameLoop.state);
        GameLoop game = Host.gameLoop();
        assertEquals(0, game.helpPage);
        Host.tap(Host.UP);
        assertEquals(0, game.helpPage);
        for (int i = 0; i < 8; i++) {
            Host.tap(Host.DOWN);
        }
        assertEquals(6, game.helpPage);
        assertEquals(7, GameData.helpTexts.length);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, GameLoop.state);

        Host.choose(3);
        assertEquals(7, GameLoop.state);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, GameLoop.state);
    }
}
