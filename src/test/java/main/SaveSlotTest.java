/*
 * Tests go from the title into the save screen (state 18) to check a new game started from an
 * empty slot, a save made in play that loading brings back, and a slot deleted from the menu.
 * ItemStore.slotUsed holds each slot's in-use flag, and the slots are stored in MIDP RecordStores.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveSlotTest
{
    @Test
    public void anEmptySlotStartsANewGameAtLevel101() throws Exception
    {
        Game.toMenu();
        Game.press(Game.FIRE);
        assertEquals("the save screen", 18, GameBase.state);
        assertFalse(ItemStore.slotUsed[0]);
        // On an empty slot the first FIRE picks it and the second starts a new game with 200
        // crystals, level 1, stage 0 unlocked, stage 1 locked and bossTimer at -1.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("the level loads", 2, GameBase.state);
        assertEquals(101, GameBase.levelId);
        assertEquals(200, ItemStore.crystals);
        assertEquals(1, ItemStore.level(0));
        assertEquals(0, ItemStore.stageLocked[0]);
        assertEquals(1, ItemStore.stageLocked[1]);
        assertEquals(-1L, ItemStore.bossTimer);
    }

    // The save point in play stores the game; 读取 from the title brings it back.
    @Test
    public void aGameSavedInPlayIsWhatLoadingRestores() throws Exception
    {
        Game.newGame();
        Game.player().posX = 150 << 8;
        Game.frames(3);
        // UP at the save point opens the save screen; the two FIRE presses write slot 0.
        Game.press(Game.UP);
        assertEquals("the save point opens the save screen", 18, GameBase.state);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(ItemStore.slotUsed[0]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("back to play", 7, GameBase.state);

        // The crystals, items and event counter are changed after the save, so the load below must
        // undo all three.
        ItemStore.spendCrystals(150);
        ItemStore.addItem(3, 2);
        ItemStore.eventCounters[5] = 4;
        // SOFT_RIGHT, UP and FIRE choose 回主菜单 in the game menu, and SOFT_LEFT confirms it.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals("回主菜单 confirmed", 5, GameBase.state);
        Game.press(Game.FIRE);
        assertTrue(ItemStore.slotUsed[0]);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("读取 then confirmed loads the level", 2, GameBase.state);
        assertEquals(200, ItemStore.crystals);
        assertEquals(0, ItemStore.itemCount(3));
        assertEquals(0, ItemStore.eventCounters[5]);
        assertEquals(101, GameBase.levelId);
    }

    @Test
    public void deletingASlotEmptiesIt() throws Exception
    {
        Game.toMenu();
        // A fresh state is written to slot 1 directly so the menu has a used slot to delete.
        ItemStore.reset(true);
        ItemStore.saveToSlot(1);
        Game.press(Game.FIRE);
        // DOWN selects slot 1, RIGHT moves to the delete choice, and the last two FIRE presses
        // confirm it.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertFalse(ItemStore.slotUsed[1]);
        assertFalse(ItemStore.loadSlotInfo(1));
        // RecordStore.listRecordStores returns null when no store exists, so both null and an
        // empty array count as zero stores.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }
}
