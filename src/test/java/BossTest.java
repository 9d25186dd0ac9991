/*
 * Checks the boss life cycle. A chapter's boss appears in its area only once that chapter's quest
 * is taken (questDone). Killing it moves the chapter on by one and clears questDone. The boss of
 * chapter 15 sets state 4, whose scrollText moves up before the title (state 2) returns.
 * strikeBoss sets up a one-hit kill, so each test reaches the kill without a real fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {
    /** Places the player beside the boss, facing it, and holds fire before the boss can strike. */
    private static void strikeBoss(int x) {
        Host.clearMonsters();
        Host.pause();
        GameLoop.boss.active = true;
        GameLoop.boss.hp = 1;
        // Between pause and resume, the boss's hp, its active flag and the player's position all
        // take effect in the same tick as the fire press.
        GameLoop.player.setPosition(x, GameLoop.boss.y, 3);
        MainCanvas.instance.keyPressed(Host.FIRE);
        Host.resume();
    }

    @Test
    public void aTakenBossQuestPutsTheBossInItsAreaAndItsKillCounts() {
        Host.play(0);
        Host.pause();
        GameLoop.chapter = 2;
        GameLoop.questDone = false;
        Host.resume();
        // With questDone false for chapter 2, area 1 gets either no boss object or an inactive
        // one.
        Host.play(1);
        assertTrue(GameLoop.boss == null || !GameLoop.boss.active);

        Host.play(0);
        GameLoop.questDone = true;
        Host.play(1);
        assertTrue(GameLoop.boss.active);
        assertEquals(8, GameLoop.boss.type);
        assertEquals(16, GameLoop.boss.x);
        assertEquals(54, GameLoop.boss.y);
        strikeBoss(34);
        Host.waitFor("the kill", () -> !GameLoop.boss.active);
        Host.release(Host.FIRE);
        assertEquals(3, GameLoop.chapter);
        assertFalse(GameLoop.questDone);
    }

    @Test
    public void theLastBossEndsTheGameWithTheEndingText() {
        Host.play(0);
        Host.pause();
        GameLoop.chapter = 15;
        GameLoop.questDone = true;
        Host.resume();
        Host.play(7);
        assertEquals(14, GameLoop.boss.type);
        strikeBoss(306);
        Host.waitFor("the ending", () -> GameLoop.state == 4);
        Host.release(Host.FIRE);
        assertTrue(GameLoop.scrollText.length() > 0);
        Host.waitFor("the text to scroll", () -> GameLoop.textY < 90);
        Host.waitFor("the title", () -> GameLoop.state == 2);
    }
}
