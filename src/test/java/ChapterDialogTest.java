/*
 * Follows the NPC's chapter dialog. Fire pages through text of at most two lines per page, and
 * reading to the end sets questDone. Talking again while the quest is taken gives a reminder that
 * starts with "&1". After the chapter changes, the NPC's new dialog sets that chapter's tip as
 * questText and unlocks the chapter's area. The second test checks that chapter 6 unlocks area 3
 * and leaves area 4 locked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChapterDialogTest {
    @Test
    public void firePagesThroughTheDialogThenTheQuestIsTakenAndItsAreaUnlocks() {
        Host.choose(0);
        Host.waitFor("the intro", () -> GameLoop.state == 3);
        Host.tap(Host.RIGHT_SOFT);
        Host.waitFor("the chapter 1 dialog", () -> GameLoop.mode == 2 && GameLoop.subMode == 3);
        GameLoop game = Host.gameLoop();
        String chapterOne = GameLoop.fullText;
        assertEquals(1, game.speakerIndex);
        String first = GameLoop.lineText;
        // A page holds at most two lines of charsPerLine characters, so the first page can be no
        // longer than twice charsPerLine.
        assertTrue(first.length() <= game.charsPerLine * 2);
        Host.tap(Host.FIRE);
        assertNotEquals(first, GameLoop.lineText);
        Host.readDialog();
        assertTrue(GameLoop.questDone);

        // Talking to the NPC again gives the reminder.
        Host.tap(Host.FIRE);
        assertEquals(3, GameLoop.subMode);
        assertTrue(GameLoop.fullText.startsWith("&1"));
        Host.readDialog();

        // After the chapter advances, the NPC gives chapter 3's dialog, which unlocks its area.
        Host.pause();
        GameLoop.chapter = 3;
        GameLoop.questDone = false;
        Host.resume();
        assertFalse(GameLoop.unlocked[2]);
        Host.tap(Host.FIRE);
        assertEquals(3, GameLoop.subMode);
        // Chapter 3 maps to tipMessages[2], one index below the chapter number.
        assertEquals(GameData.tipMessages[2], GameLoop.questText);
        assertNotEquals(chapterOne, GameLoop.fullText);
        Host.readDialog();
        assertTrue(GameLoop.questDone);
        assertTrue(GameLoop.unlocked[2]);
    }

    @Test
    public void eachChapterTakesOnlyItsOwnArea() {
        Host.play(0);
        Host.pause();
        GameLoop.chapter = 6;
        GameLoop.questDone = false;
        Host.resume();
        // From (48, 190) with direction 0, the fire press reaches the NPC in area 0.
        Host.placePlayer(48, 190, 0);
        Host.tap(Host.FIRE);
        Host.readDialog();
        assertTrue(GameLoop.unlocked[3]);
        assertFalse(GameLoop.unlocked[4]);
    }
}
