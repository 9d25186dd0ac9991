import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    @Test
    public void a_withNoSaveContinueStartsANewGame() {
        Host.choose(1);
        Host.waitFor("the intro", () -> GameLoop.state == 3);
    }

    @Test
    public void b_continueResumesWhereTheSaveWasMade() {
        Host.play(4);
        Host.clearMonsters();
        Host.pause();
        GameLoop.chapter = 9;
        GameLoop.questDone = true;
        GameLoop.questCount = 0;
        GameLoop.player.setPosition(200, 150, 2);
        Player.level = 3;
        Player.exp = 5;
        Player.gold = 777;
        Player.currentHp = 20;
        Player.hpPotions = 4;
        Player.items[3] = 12;
        Player.equipSlots[1] = 11;
        GameLoop.seen[7] = true;
        Host.resume();
        // Two ticks let camX settle on the new position before it is recorded for the comparison
        // after loading.
        Host.ticks(2);
        short camX = GameLoop.camX;
        byte[] items = Player.items.clone();
        byte[] equipment = Player.equipSlots.clone();
        Host.tap(Host.LEFT_SOFT);
        // Four downs reach the fifth entry of the left soft key menu, and key 5 confirms it; the
        // game saves and goes back to the title.
        for (int i = 0; i < 4; i++) {
            Host.tap(Host.DOWN);
        }
        Host.tap(Host.KEY_5);
        Host.waitFor("the title", () -> GameLoop.state == 2);

        // A fresh start knows no chapter but the save's.
        GameLoop.chapter = 1;
        Host.choose(1);
        Host.waitFor("the saved game", () -> GameLoop.state == 5 && GameLoop.mode == 1);
        assertEquals(4, GameLoop.areaId);
        assertEquals(9, GameLoop.chapter);
        assertTrue(GameLoop.questDone);
        assertEquals(200, Player.playerX);
        assertEquals(150, Player.playerY);
        assertEquals(2, Player.direction);
        assertEquals(camX, GameLoop.camX);
        assertEquals(3, Player.level);
        assertEquals(5, Player.exp);
        assertEquals(777, Player.gold);
        assertEquals(20, Player.currentHp);
        assertEquals(4, Player.hpPotions);
        assertArrayEquals(items, Player.items);
        assertArrayEquals(equipment, Player.equipSlots);
        assertTrue(GameLoop.seen[7]);
        // What is not saved follows from the rest.
        assertEquals(5 + 6 + GameData.itemStats[10][1], GameLoop.player.defense);
        assertTrue(GameLoop.unlocked[4]);
        assertFalse(GameLoop.unlocked[5]);
        assertTrue(GameLoop.boss.active);
        assertEquals(11, GameLoop.boss.type);
        // From chapter 8 the third NPC stands in 襄阳府.
        assertEquals(75, GameLoop.npcs[2][0]);
    }
}
