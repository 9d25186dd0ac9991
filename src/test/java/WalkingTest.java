/*
 * Walks the player with held direction keys. It checks the step size, the camera following and
 * clamping, and stopping at walls, an NPC and a monster. Values read while the game runs are taken
 * between Host.pause and Host.resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkingTest {
    @Test
    public void aHeldDirectionWalksEightPixelsATickAndTheCameraFollows() {
        Host.play(1);
        Host.clearMonsters();
        Host.placePlayer(100, 200, 0);
        Host.press(Host.RIGHT);
        Host.waitFor("the walk", () -> Player.playerX > 100);
        Host.pause();
        int x0 = Player.playerX;
        int frame0 = GameLoop.frame;
        // The camera's x trails the player's x by 55 while walking.
        assertEquals(x0 - 55, GameLoop.camX);
        Host.resume();
        Host.ticks(4);
        Host.pause();
        // Each frame of a held key adds 8 pixels, so 4 frames move the player 32.
        assertEquals(8 * (GameLoop.frame - frame0), Player.playerX - x0);
        assertEquals(Player.playerX - 55, GameLoop.camX);
        assertTrue(GameLoop.lastCamX < GameLoop.camX);
        Host.resume();
        Host.release(Host.RIGHT);
        // Releasing the key sets the player's state to 1, and x then stays put.
        assertEquals(1, GameLoop.player.state);
        int x1 = Player.playerX;
        Host.ticks(3);
        assertEquals(x1, Player.playerX);
        // The camera stops at the map's right edge.
        Host.placePlayer(340, 200, 1);
        Host.ticks(2);
        // camX stops at 24 * 16 - 128 = 256 rather than following x 340 to 340 - 55 = 285.
        assertEquals(24 * 16 - 128, GameLoop.camX);
    }

    @Test
    public void wallTilesStopThePlayer() {
        Host.play(1);
        Host.clearMonsters();
        Host.placePlayer(40, 100, 3);
        Host.press(Host.LEFT);
        Host.ticks(8);
        Host.release(Host.LEFT);
        // Walking left from x 40 stops at x 16.
        assertEquals(16, Player.playerX);
        Host.placePlayer(100, 40, 0);
        Host.press(Host.UP);
        Host.ticks(8);
        Host.release(Host.UP);
        // Row 0 is wall, so the feet (playerY + 15) stay in row 1.
        assertEquals(1, Player.playerY);
    }

    @Test
    public void theNpcsOf襄阳府AndMonstersStopThePlayer() {
        Host.play(0);
        Host.placePlayer(48, 230, 0);
        Host.press(Host.UP);
        Host.ticks(10);
        Host.release(Host.UP);
        // The feet stop just below the NPC at (48, 170).
        assertEquals(170 + 12, Player.playerY);
        Host.play(1);
        Host.placePlayer(100, 200, 1);
        Host.monster(0, 160, 200);
        Host.press(Host.RIGHT);
        Host.ticks(10);
        Host.release(Host.RIGHT);
        // The monster at x 160 keeps the player's x + 18 short of it.
        assertTrue(Player.playerX + 18 < GameLoop.enemies[0].x);
    }
}
