/*
 * Checks monsters in area 1. Spawned monsters never start inside the camera view, and a respawn
 * takes only an unused spawn point outside the view. Patrol stays within the zone around its spawn
 * point. A nearby player is chased and struck, and once the player is far away the monster walks
 * back along its path to patrol again. inView tests a spawn point's box against the 128 by 128
 * view at camX, camY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class MonstersTest {
    private static boolean inView(int spawn) {
        // Spawn points are in 16-pixel tiles. The box is 16 wide and 26 high and starts 10 pixels
        // above the tile's top.
        return GameLoop.rectsOverlap(GameLoop.enemySpawns[spawn][0] * 16, GameLoop.enemySpawns[spawn][1] * 16 - 10,
                16, 26, GameLoop.camX, GameLoop.camY, 128, 128);
    }

    @Test
    public void monstersSpawnOutOfViewPatrolChaseStrikeAndWalkBack() {
        Host.play(1);
        Host.pause();
        for (Monster monster : GameLoop.enemies) {
            if (monster != null && monster.active) {
                assertTrue(GameLoop.spawned[monster.zone]);
                assertFalse(inView(monster.zone));
            }
        }
        Host.resume();

        // A respawn takes an unused point, and only one outside the view.
        Host.clearMonsters();
        // near and far end up as the last spawn point inside the view and the last one outside it.
        int near = -1;
        int far = -1;
        for (int i = 0; i < GameLoop.enemySpawns.length; i++) {
            if (inView(i)) {
                near = i;
            } else {
                far = i;
            }
        }
        Host.pause();
        // Counting rolls try every spawn point within two tries of spawnEnemies.
        GameLoop.random = new Random() {
            private int count;

            public int nextInt() {
                return count++;
            }
        };
        GameLoop.spawned[near] = false;
        Host.resume();
        // For 110 ticks only the in-view point is free, so slot 0 must stay empty.
        Host.ticks(110);
        assertFalse(GameLoop.enemies[0].active);
        GameLoop.spawned[far] = false;
        final Monster respawned = GameLoop.enemies[0];
        Host.waitFor("a respawn", () -> respawned.active);
        assertEquals(far, respawned.zone);

        // Patrol keeps to the zone around the spawn point.
        byte[] zone = GameLoop.enemySpawns[respawned.zone];
        int x0 = respawned.x;
        int y0 = respawned.y;
        Host.ticks(30);
        assertTrue(respawned.x != x0 || respawned.y != y0);
        // The zone reaches zone[2] tiles either side in x, with 3 pixels of slack. For example,
        // tile 10 with reach 2 spans pixels 128 to 208.
        assertTrue(respawned.x >= (zone[0] - zone[2]) * 16 - 3 && respawned.x + 16 <= (zone[0] + zone[2] + 1) * 16 + 3);
        // In y, the check uses the lower part of the monster's box, from y + 15 to y + 26, against
        // zone[3] tiles either side.
        assertTrue(respawned.y + 15 >= (zone[1] - zone[3]) * 16 - 3 && respawned.y + 26 <= (zone[1] + zone[3] + 1) * 16 + 3);

        // A near player is chased and struck; the player flashes.
        Host.placePlayer(150, 200, 1);
        // The monster starts 50 pixels right of the player, close enough to start the chase (state
        // 3).
        Monster monster = Host.monster(0, 200, 200);
        int hp = Player.currentHp;
        Host.waitFor("the chase", () -> monster.state == 3);
        Host.waitFor("the strike", () -> monster.state == 1 && Player.currentHp < hp);
        assertTrue(monster.cooldown != -1);
        // A strike comes with a cooldown, and x below 200 shows the monster moved toward the
        // player before striking.
        assertTrue(monster.x < 200);

        // Once the player is away, it walks back along its path.
        Host.placePlayer(150, 330, 1);
        Host.waitFor("the way back", () -> monster.state == 4);
        Host.waitFor("patrol again", () -> monster.state == 0);
        Host.pause();
        // steps back at 0 means the recorded path was walked back to its start, within 6 pixels of
        // the place it began.
        assertEquals(0, monster.steps);
        assertTrue(Math.abs(monster.x - 200) + Math.abs(monster.y - 200) <= 6);
        Host.resume();
    }
}
