/*
 * Tests the shop in the first area. buyList opens the buy list with chosen gold, and each test
 * then drives keys. Buying costs a fixed price per entry, and selling pays and empties the slot.
 * Too little gold, or a stack at 99, leaves both gold and count unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ShopTest {
    /** In 襄阳府 below the shop, facing it, the buy list open with money set. */
    private static void buyList(int gold) {
        Host.play(0);
        Host.placePlayer(234, 56, 0);
        Host.pause();
        Player.gold = gold;
        Host.resume();
        Host.tap(Host.KEY_5);
        assertEquals(4, GameLoop.subMode);
        assertEquals(0, GameLoop.shopStage);
        // From stage 0, a second key 5 opens the buy list (stage 2).
        Host.tap(Host.KEY_5);
        assertEquals(2, GameLoop.shopStage);
    }

    @Test
    public void buyBothPotionsThenSellAnItem() {
        buyList(500);
        int potions = Player.hpPotions;
        // The prices come from the gold: 500 - 400 = 100 for the first entry, and 400 - 250 = 150
        // for the second.
        Host.tap(Host.KEY_5);
        assertEquals(potions + 1, Player.hpPotions);
        assertEquals(400, Player.gold);
        Host.tap(Host.DOWN);
        int elixirs = Player.mpPotions;
        Host.tap(Host.KEY_5);
        assertEquals(elixirs + 1, Player.mpPotions);
        assertEquals(250, Player.gold);

        // Slot 0 gets item 13. Selling it below pays 4000 and sets the slot to -1.
        Player.items[0] = 13;
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(0, GameLoop.shopStage);
        // The entry below buy opens the sell list (subMode 8) with slot 0 selected. The left soft
        // key sells it.
        Host.tap(Host.DOWN);
        Host.tap(Host.KEY_5);
        assertEquals(8, GameLoop.subMode);
        assertEquals(0, Host.gameLoop().itemSel);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(250 + 4000, Player.gold);
        assertEquals(-1, Player.items[0]);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(4, GameLoop.subMode);
        assertFalse(GameLoop.sellMode);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(1, GameLoop.mode);
    }

    @Test
    public void tooLittleGoldShowsTheErrorForAWhileAndStacksStopAt99() {
        buyList(149);
        Host.tap(Host.DOWN);
        int elixirs = Player.mpPotions;
        // 149 is one short of 150, so shopResult becomes 1 and nothing else changes until the
        // error clears.
        Host.tap(Host.KEY_5);
        assertEquals(1, GameLoop.shopResult);
        assertEquals(elixirs, Player.mpPotions);
        assertEquals(149, Player.gold);
        Host.waitFor("the error to clear", () -> GameLoop.shopResult == 0 && GameLoop.errorTimer == 0);

        Host.tap(Host.UP);
        Host.pause();
        Player.hpPotions = 99;
        Host.resume();
        // At 99 the buy is refused with no charge. At 98 it goes through, and 149 - 100 = 49.
        Host.tap(Host.KEY_5);
        assertEquals(99, Player.hpPotions);
        assertEquals(149, Player.gold);
        Player.hpPotions = 98;
        Host.tap(Host.KEY_5);
        assertEquals(99, Player.hpPotions);
        assertEquals(49, Player.gold);
    }
}
