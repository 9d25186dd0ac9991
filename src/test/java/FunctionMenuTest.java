/*
 * Walks the function menu that the right soft key opens. Entry 0 is the item list (subMode 8),
 * with browsing and discarding. Entry 1 is equipment change (9): it leads to a category list (10),
 * where the left soft key wears an item if the player's level allows it. Entry 2 leads to screens
 * 11 and 12. inventory() starts a game in area 0 with chosen items in chosen slots, weapon slot 0
 * and the rest empty, and a set level. leave() waits for the notice to close and backs out with
 * three right soft presses.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FunctionMenuTest {
    private static void functionMenu(int index) {
        Host.waitFor("play", () -> GameLoop.mode == 1);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, GameLoop.subMode);
        // Each down moves the selection one entry, and key 5 opens the selected entry.
        for (int i = 0; i < index; i++) {
            Host.tap(Host.DOWN);
        }
        Host.tap(Host.KEY_5);
    }

    /** Opens 装备更换 on the given category's list. */
    private static void equipList(int category) {
        functionMenu(1);
        assertEquals(9, GameLoop.subMode);
        for (int i = 0; i < category; i++) {
            Host.tap(Host.DOWN);
        }
        Host.tap(Host.LEFT_SOFT);
        assertEquals(10, GameLoop.subMode);
    }

    private static void leave() {
        Host.waitFor("the notice to close", () -> Host.gameLoop().equipResult == 0);
        Host.tap(Host.RIGHT_SOFT);
        Host.tap(Host.RIGHT_SOFT);
        Host.tap(Host.RIGHT_SOFT);
    }

    private static void inventory(int level, int... slotsAndItems) {
        Host.play(0);
        Host.pause();
        Arrays.fill(Player.items, (byte) -1);
        // Arguments come in pairs: an inventory slot, then the item id stored in it.
        for (int i = 0; i < slotsAndItems.length; i += 2) {
            Player.items[slotsAndItems[i]] = (byte) slotsAndItems[i + 1];
        }
        Player.equipSlots = new byte[]{0, -1, -1, -1, -1};
        Player.level = (byte) level;
        Host.resume();
    }

    @Test
    public void browseDiscardEquipAttributesAndQuest() {
        // Slots 2, 5 and 7 hold items 20, 25 and 40, at level 1.
        inventory(1, 2, 20, 5, 25, 7, 40);
        functionMenu(0);
        assertEquals(8, GameLoop.subMode);
        GameLoop game = Host.gameLoop();
        // The selection skips empty slots. It starts on slot 2, two downs go 2, 5, 7, and up goes
        // back to 5.
        assertEquals(2, game.itemSel);
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        assertEquals(7, game.itemSel);
        Host.tap(Host.UP);
        assertEquals(5, game.itemSel);
        Host.tap(Host.DOWN);
        Host.tap(Host.LEFT_SOFT);
        // Discarding empties slot 7, and the selection moves to the first filled slot, 2.
        assertEquals(-1, Player.items[7]);
        assertEquals(2, game.itemSel);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(2, GameLoop.subMode);
        Host.tap(Host.RIGHT_SOFT);

        int cap = GameLoop.player.maxHp;
        equipList(2);
        assertEquals(2, game.itemSel);
        // Wearing the item in slot 2 (item 20) stores 21 in equipSlots[2], one above the item
        // index. It empties the slot, adds itemStats[20][1] to maxHp, and moves the selection on
        // to slot 5.
        Host.tap(Host.LEFT_SOFT);
        assertEquals(1, game.equipResult);
        assertEquals(21, Player.equipSlots[2]);
        assertEquals(-1, Player.items[2]);
        assertEquals(cap + GameData.itemStats[20][1], GameLoop.player.maxHp);
        assertEquals(5, game.itemSel);
        Host.waitFor("the notice to close", () -> game.equipResult == 0);
        Host.tap(Host.LEFT_SOFT);
        // Item 25 is refused at level 1 (equipResult 2), so the worn item stays.
        assertEquals(2, game.equipResult);
        assertEquals(21, Player.equipSlots[2]);
        leave();

        functionMenu(2);
        // From screen 11, this key sequence reaches screen 12, and two right soft presses return
        // to play.
        assertEquals(11, GameLoop.subMode);
        Host.tap(Host.RIGHT_SOFT);
        Host.tap(Host.DOWN);
        Host.tap(Host.KEY_5);
        assertEquals(12, GameLoop.subMode);
        Host.tap(Host.RIGHT_SOFT);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(1, GameLoop.mode);
    }

    @Test
    public void aWornItemSwapsBackAndAttackAndCapsFollowTheLevelAllowing() {
        // Level 3, with item 0 in slot 0, item 21 in slot 1 and item 23 in slot 4, wearing 21
        // (item 20) in slot 2. maxHp is set to 45 so the swap's arithmetic can be checked.
        inventory(3, 0, 0, 1, 21, 4, 23);
        GameLoop.player.maxHp = 45;
        Player.equipSlots[2] = 21;
        equipList(2);
        GameLoop game = Host.gameLoop();
        assertEquals(1, game.itemSel);
        // Level 3 meets the hat's level 3 exactly; the worn hat takes its place in the inventory.
        Host.tap(Host.LEFT_SOFT);
        assertEquals(1, game.equipResult);
        assertEquals(22, Player.equipSlots[2]);
        assertEquals(20, Player.items[1]);
        // The old item's HP bonus is taken off and the new one's added: 45 - itemStats[20][1] +
        // itemStats[21][1].
        assertEquals(45 - GameData.itemStats[20][1] + GameData.itemStats[21][1], GameLoop.player.maxHp);
        Host.waitFor("the notice to close", () -> game.equipResult == 0);
        Host.tap(Host.DOWN);
        assertEquals(4, game.itemSel);
        Host.tap(Host.LEFT_SOFT);
        // Item 23 is refused at level 3.
        assertEquals(2, game.equipResult);
        leave();

        equipList(0);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(1, Player.equipSlots[0]);
        // Attack is 3 plus 2 per level plus the weapon's stat, so 9 + itemStats[0][1] at level 3.
        assertEquals(3 + 2 * 3 + GameData.itemStats[0][1], GameLoop.player.attack);
        leave();
    }
}
