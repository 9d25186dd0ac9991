/*
 * Starts a new game from the first title entry and follows it through the intro, loading and
 * banner into the chapter 1 dialog. Along the way it checks the starting area, map width, chapter
 * and player position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void introThenLoadingThenBannerThenChapterOneDialog() {
        Host.choose(0);
        Host.waitFor("the intro", () -> GameLoop.state == 3);
        Host.waitFor("the intro to scroll", () -> GameLoop.textY < 90);
        // The right soft key is tapped only after the intro text has scrolled above y 90.
        Host.tap(Host.RIGHT_SOFT);
        Host.waitFor("the first area to load", () -> GameLoop.state == 5 && GameLoop.mode == 3);
        Host.waitFor("the banner", () -> GameLoop.mode == 2 && GameLoop.subMode == 5);
        assertEquals(0, GameLoop.areaId);
        assertEquals(24, GameLoop.mapWidth);
        assertEquals(1, GameLoop.chapter);
        assertFalse(GameLoop.questDone);
        Host.waitFor("the chapter 1 dialog", () -> GameLoop.mode == 2 && GameLoop.subMode == 3);
        assertTrue(GameLoop.fullText.startsWith("&"));
        assertEquals(48, Player.playerX);
        assertEquals(190, Player.playerY);
    }
}
