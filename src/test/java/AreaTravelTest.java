/*
 * Drives the player through area exits with held direction keys and checks where each exit leads.
 * Going up from area 0 loads area 1, shows a banner, then returns to play with the player at (96,
 * 336) and prevAreaId set to 0. The eastern exit of area 1 leaves everything unchanged while
 * GameLoop.unlocked[2] is false. Once that flag is set, the same push loads area 2 and puts the
 * player at (17, 112).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AreaTravelTest {
    @Test
    public void anExitLeadsToItsUnlockedNeighbourAndALockedOneDoesNothing() {
        Host.play(0);
        Host.placePlayer(56, 30, 0);
        Host.press(Host.UP);
        // The key stays down until loading begins (mode 3), so the walk into the exit lasts as
        // many ticks as it needs.
        Host.waitFor("the next area to load", () -> GameLoop.mode == 3);
        Host.release(Host.UP);
        Host.waitFor("the banner", () -> GameLoop.mode == 2 && GameLoop.subMode == 5);
        assertEquals(1, GameLoop.areaId);
        assertEquals(0, GameLoop.prevAreaId);
        assertEquals(96, Player.playerX);
        assertEquals(336, Player.playerY);
        Host.waitFor("play", () -> GameLoop.mode == 1);

        // The way east leads to a locked area.
        Host.clearMonsters();
        assertFalse(GameLoop.unlocked[2]);
        Host.placePlayer(340, 120, 1);
        Host.press(Host.RIGHT);
        // Six ticks of pushing against the locked exit; afterwards the area must still be 1 and
        // the mode still play (1).
        Host.ticks(6);
        Host.release(Host.RIGHT);
        assertEquals(1, GameLoop.areaId);
        assertEquals(1, GameLoop.mode);

        GameLoop.unlocked[2] = true;
        Host.press(Host.RIGHT);
        Host.waitFor("the next area to load", () -> GameLoop.mode == 3);
        Host.release(Host.RIGHT);
        Host.waitFor("play", () -> GameLoop.mode == 1);
        assertEquals(2, GameLoop.areaId);
        assertEquals(17, Player.playerX);
        assertEquals(112, Player.playerY);
    }
}
