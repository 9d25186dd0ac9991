/*
 * Puts the player at 1 HP beside a type-0 monster and lets the monster's blow bring the defeat
 * notice (subMode 7). The test then checks the player is back in area 0 at (48, 190), with HP and
 * MP each at a fifth of their caps. Integer division drops any remainder, so a cap of 47 leaves 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatTest {
    @Test
    public void atZeroHpThePlayerIsBackIn襄阳府WithAFifthOfTheCaps() {
        Host.play(1);
        Host.placePlayer(100, 200, 1);
        Host.pause();
        Player.currentHp = 1;
        Host.resume();
        Host.monster(0, 124, 200);
        Host.waitFor("the defeat notice", () -> GameLoop.mode == 2 && GameLoop.subMode == 7);
        Host.waitFor("襄阳府", () -> GameLoop.mode != 2 || GameLoop.subMode != 7);
        Host.waitFor("play", () -> GameLoop.mode == 1);
        assertEquals(0, GameLoop.areaId);
        assertEquals(48, Player.playerX);
        assertEquals(190, Player.playerY);
        assertEquals(GameLoop.player.maxHp / 5, Player.currentHp);
        assertEquals(GameLoop.player.maxMp / 5, Player.currentMp);
    }
}
