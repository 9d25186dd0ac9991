/*
 * Fights a monster placed within reach of the player in area 1 and checks the outcomes. These are
 * gold and experience, level-ups with their recomputed stats, item drops, quest counting, minimum
 * damage of one, the key 7 skill strike and its MP cost, and the potion keys. ZERO makes the
 * random rolls deterministic. The @After hook puts a real Random back, so later tests in the same
 * JVM do not keep the zero rolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class FightTest {
    /** Every roll comes out 0: gold and drops always, damage at 8 tenths. */
    private static final Random ZERO = new Random() {
        public int nextInt() {
            return 0;
        }
    };

    /** The player in 宋军兵营 facing right, with a monster of the given type in reach and nothing else. */
    private static Monster fightAt(int type) {
        Host.play(1);
        Host.placePlayer(100, 200, 1);
        // The monster stands 24 pixels right of a player who faces right (direction 1), within
        // striking reach.
        return Host.monster(type, 124, 200);
    }

    /** Holds fire on a monster left with 1 HP. */
    private static void kill(Monster monster) {
        // With 1 HP the first hit kills, since damage is never below one.
        monster.hp = 1;
        Host.press(Host.FIRE);
        Host.waitFor("the kill", () -> !monster.active);
        Host.release(Host.FIRE);
    }

    @After
    public void realRandom() {
        GameLoop.random = new Random();
    }

    @Test
    public void aKillGivesGoldExperienceALevelAnItemAndCompletesTheQuest() {
        Monster monster = fightAt(0);
        Host.pause();
        GameLoop.random = ZERO;
        GameLoop.chapter = 1;
        // Thirty-four counted kills, so this kill completes chapter 1's quest: the chapter becomes
        // 2 and questCount returns to 0.
        GameLoop.questCount = 34;
        // Two short of expNeeded, so this kill's experience reaches level 2, and exp restarts at
        // 0.
        Player.exp = GameLoop.player.expNeeded - 2;
        int gold = Player.gold;
        Host.resume();
        Host.press(Host.FIRE);
        Host.waitFor("the lock", () -> GameLoop.player.targetIndex == 0);
        Host.waitFor("the kill", () -> !monster.active);
        Host.release(Host.FIRE);
        assertEquals(gold + 10, Player.gold);
        assertEquals(2, Player.level);
        assertEquals(0, Player.exp);
        assertEquals(2, GameLoop.chapter);
        assertEquals(0, GameLoop.questCount);
        Host.waitFor("the messages", () -> GameLoop.mode == 2 && GameLoop.subMode == 6);
        String messages = GameLoop.textBuffer.toString();
        // The level-up, the drop of item 0 and the quest message are queued in that order, each
        // ending with '@'.
        assertEquals("升级了@得到" + GameData.itemNames[0] + "@任务完成！@", messages);
        // The dropped item 0 goes into inventory slot 0.
        assertEquals(0, Player.items[0]);
        Set<Integer> shown = new HashSet<Integer>();
        Host.waitFor("the messages to end", () -> {
            shown.add((int) GameLoop.textIndex);
            return GameLoop.mode == 1;
        });
        // Between a step and the next paint, textIndex rests on the '@' that the paint skips.
        shown.removeIf(index -> messages.charAt(index) == '@');
        assertEquals(3, shown.size());
    }

    @Test
    public void damageNeverFallsBelowOne() {
        Monster monster = fightAt(3);
        Host.pause();
        // With defense 100 on both sides, the computed damage falls under 1; the monster must
        // still lose exactly 1 HP.
        monster.defense = 100;
        GameLoop.player.defense = 100;
        int hp = Player.currentHp;
        Host.resume();
        Host.press(Host.FIRE);
        Host.waitFor("a strike", () -> monster.hp < GameData.monsterStats[3][1]);
        Host.release(Host.FIRE);
        Host.waitFor("a blow", () -> Player.currentHp < hp);
        Host.pause();
        assertEquals(GameData.monsterStats[3][1] - 1, monster.hp);
        // The bound is 2 rather than 1, because another monster blow may land between the wait and
        // the pause.
        assertTrue(hp - Player.currentHp <= 2);
        Host.resume();
    }

    @Test
    public void aLevelUpRecomputesTheStatsUntilLevel30() {
        Monster monster = fightAt(0);
        Host.pause();
        // The player is 1 short of expNeeded 24 at level 2, so the kill reaches level 3. After
        // that, attack is 10 and defense 11, maxHp is 5 * 9 = 45 plus the bonus of worn item 21
        // (itemStats[20]), maxMp is 45, and HP is refilled to the cap.
        Player.level = 2;
        Player.exp = 23;
        GameLoop.player.expNeeded = 24;
        Player.equipSlots = new byte[]{0, -1, 21, -1, -1};
        Host.resume();
        kill(monster);
        assertEquals(3, Player.level);
        assertEquals(10, GameLoop.player.attack);
        assertEquals(11, GameLoop.player.defense);
        assertEquals(5 * (20 - 11) + GameData.itemStats[20][1], GameLoop.player.maxHp);
        assertEquals(5 * 9, GameLoop.player.maxMp);
        assertEquals(GameLoop.player.maxHp, Player.currentHp);
        // The experience needed rises from 24 to 72.
        assertEquals(72, GameLoop.player.expNeeded);

        monster = fightAt(0);
        Host.pause();
        // At level 30, even a huge exp value must not take the level past 30.
        Player.level = 30;
        Player.exp = 100000;
        Host.resume();
        kill(monster);
        assertEquals(30, Player.level);
    }

    @Test
    public void theQuestCountsOnlyTheChaptersTarget() {
        Monster monster = fightAt(0);
        Host.pause();
        // Chapter 3 counts only type 1. The type 0 kill leaves questCount at 0, and the type 1
        // kill raises it to 1.
        GameLoop.random = ZERO;
        GameLoop.chapter = 3;
        GameLoop.questCount = 0;
        Host.resume();
        kill(monster);
        assertEquals(0, GameLoop.questCount);
        kill(fightAt(1));
        assertEquals(1, GameLoop.questCount);
        Host.waitFor("play", () -> GameLoop.mode == 1);

        // Chapter 4 counts the quest item that type 2 drops.
        monster = fightAt(2);
        // ZERO keeps drops always on, so the type 2 kill yields 玄铁石, the item chapter 4 counts.
        // One count does not end the chapter.
        Host.pause();
        GameLoop.chapter = 4;
        GameLoop.questCount = 0;
        Host.resume();
        kill(monster);
        assertEquals(1, GameLoop.questCount);
        assertTrue(GameLoop.textBuffer.toString().endsWith("得到玄铁石@"));
        assertEquals(4, GameLoop.chapter);
    }

    @Test
    public void key7StrikesWithTheWeaponsBonusOnlyWithTheWeaponAndTheMp() {
        Monster monster = fightAt(0);
        Host.pause();
        GameLoop.random = ZERO;
        Player.currentMp = 25;
        Host.resume();
        // With the starting equipment, key 7 leaves the player standing (state 1) and spends no
        // MP.
        Host.tap(Host.KEY_7);
        Host.ticks(2);
        assertEquals(1, GameLoop.player.state);
        assertEquals(25, Player.currentMp);

        Host.pause();
        // Weapon 2 is worn now, but 8 MP is below the skill's cost, so MP and the monster's HP
        // stay unchanged.
        Player.equipSlots[0] = 2;
        Player.currentMp = 8;
        Host.resume();
        Host.tap(Host.KEY_7);
        Host.ticks(2);
        assertEquals(8, Player.currentMp);
        assertEquals(GameData.monsterStats[0][1], monster.hp);

        Host.pause();
        Player.currentMp = 25;
        Host.resume();
        Host.press(Host.KEY_7);
        Host.waitFor("the strike", () -> monster.hp < GameData.monsterStats[0][1]);
        Host.release(Host.KEY_7);
        assertEquals(25 - GameData.skillStats[1][1], Player.currentMp);
        int attack = GameLoop.player.attack + GameData.skillStats[1][0];
        // The strike uses attack plus skillStats[1][0], doubled, minus 7, then scaled by the 8
        // tenths of a zero roll. For example, an attack sum of 15 takes (30 - 7) * 8 / 10 = 18 HP.
        assertEquals(GameData.monsterStats[0][1] - (2 * attack - 7) * 8 / 10, monster.hp);
    }

    @Test
    public void keys1And3DrinkPotionsUpToTheCaps() {
        Host.play(1);
        Host.clearMonsters();
        Host.pause();
        Player.hpPotions = 2;
        Player.mpPotions = 0;
        // HP starts 70 below the cap and each potion restores 50. The first potion leaves HP 20
        // short; the second stops at the cap instead of going over it.
        Player.currentHp = (short) (GameLoop.player.maxHp - 70);
        Player.currentMp = (short) (GameLoop.player.maxMp - 20);
        Host.resume();
        Host.tap(Host.KEY_1);
        assertEquals(GameLoop.player.maxHp - 20, Player.currentHp);
        assertEquals(1, Player.hpPotions);
        Host.tap(Host.KEY_1);
        assertEquals(GameLoop.player.maxHp, Player.currentHp);
        assertEquals(0, Player.hpPotions);
        // With no MP potions, key 3 changes nothing. After one potion is given, it fills MP from
        // 20 short up to the cap.
        Host.tap(Host.KEY_3);
        assertEquals(GameLoop.player.maxMp - 20, Player.currentMp);
        Player.mpPotions = 1;
        Host.tap(Host.KEY_3);
        assertEquals(GameLoop.player.maxMp, Player.currentMp);
        assertEquals(0, Player.mpPotions);
        assertFalse(GameLoop.player.state == 2);
    }
}
