/*
 * End-to-end menu tests press keys through Game's helpers and follow the screens by reading
 * GameBase.state and GameBase.subMenu after each step. The codes these tests use are 7 for play, 9
 * for the game menu, 11 for help, 5 for the title, 17 for the item menu, 14 for the shop, 51 for
 * the reward wheel, 19 for the stage select, 20 for the store and 16 for its notice. Each test
 * begins with Game.newGame, and ItemStore's static inventory and crystals are set or read directly
 * around the key presses. A message box needs some frames to pass before FIRE closes it, which is
 * why Game.frames comes before those presses.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void theGameMenuResumesShowsHelpAndReturnsToTheTitle() throws Exception
    {
        Game.newGame();
        // SOFT_RIGHT in play opens the game menu; SOFT_RIGHT on the help screen goes back to it.
        Game.press(Game.SOFT_RIGHT);
        assertEquals("game menu", 9, GameBase.state);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("继续游戏", 7, GameBase.state);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("游戏帮助", 11, GameBase.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("back to the game menu", 9, GameBase.state);
        // This entry asks for confirmation: SOFT_RIGHT answers 否 and stays in the menu, FIRE opens
        // the question again, and SOFT_LEFT answers 是.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("否 stays", 9, GameBase.state);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals("是 goes to the title", 5, GameBase.state);
    }

    @Test
    public void theItemMenuSocketsAGemAndUsesAPotion() throws Exception
    {
        Game.newGame();
        ItemStore.addItem(0, 1);
        // The attack is read before the gem is socketed so the check below sees exactly the gem's
        // +5.
        int attack = ItemStore.attack(0);
        Game.press(Game.SOFT_LEFT);
        assertEquals("item menu", 17, GameBase.state);
        // RIGHT then FIRE on the item menu opens the gem sockets (subMenu 2). An empty socket goes
        // on to element choice (200), and an occupied one goes to the popup (20), whose second
        // entry takes the gem out.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("gem sockets", 2, GameBase.subMenu);
        Game.press(Game.FIRE);
        assertEquals("an empty socket picks an element", 200, GameBase.subMenu);
        Game.press(Game.FIRE);
        assertEquals(2, GameBase.subMenu);
        assertEquals(0, ItemStore.equipSlots[0][0]);
        assertEquals(attack + 5, ItemStore.attack(0));
        Game.press(Game.FIRE);
        assertEquals("an occupied socket offers the popup", 20, GameBase.subMenu);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("卸下", -1, ItemStore.equipSlots[0][0]);
        assertEquals(1, ItemStore.itemCount(0));
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("item list", 3, GameBase.subMenu);
        Game.press(Game.RIGHT);
        // The damage is dealt just before the use so that a full hp afterwards proves the potion
        // healed.
        ItemStore.damagePlayer(0, 50);
        Game.press(Game.FIRE);
        assertEquals("是否使用…？", 30, GameBase.subMenu);
        Game.press(Game.FIRE);
        assertEquals(3, GameBase.subMenu);
        assertEquals(ItemStore.playerMaxHp(0), ItemStore.playerHp(0));
        assertEquals(1, ItemStore.itemCount(24));
        // The frames let the success box become ready to close; without them the FIRE below would
        // not close it.
        Game.frames(10);
        Game.press(Game.FIRE);
        assertFalse("使用成功 closed", GameBase.dialogActive);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("back to play", 7, GameBase.state);
    }

    @Test
    public void theShopBuysSellsAndCrafts() throws Exception
    {
        Game.newGame();
        // Positions are fixed point with 8 fraction bits, so << 8 turns 100 px into the stored
        // value. The frames let the game notice the player beside the merchant before FIRE talks
        // to it.
        Game.player().posX = 100 << 8;
        Game.frames(3);
        Game.press(Game.FIRE);
        assertEquals("the merchant opens the shop", 14, GameBase.state);
        // These are the recipe 0 materials from ItemStoreTest; the four FIRE presses step through
        // to the craft, which yields item 0.
        ItemStore.addItem(8, 1);
        ItemStore.addItem(13, 2);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("合成成功。", GameCanvas.currentTitle);
        assertEquals(1, ItemStore.itemCount(0));
        Game.frames(10);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("two 铁矿石 bought", 2, ItemStore.itemCount(9));
        // The sale below raises 120 to 140, so one 铁矿石 sells for 20 crystals.
        assertEquals(120, ItemStore.crystals);
        Game.frames(20);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Three DOWN presses move the sell list to the 铁矿石 entry.
        for (int i = 0; i < 3; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("sold one 铁矿石", 1, ItemStore.itemCount(9));
        assertEquals(140, ItemStore.crystals);
    }

    @Test
    public void aStageEndSpinsTheRewardWheelThenOpensTheStageSelect() throws Exception
    {
        Game.newGame();
        // The stage exit is at x 1200, y 255; UP there clears the stage.
        Game.player().posX = 1200 << 8;
        Game.player().posY = 255 << 8;
        Game.frames(2);
        Game.press(Game.UP);
        assertEquals("the reward wheel", 51, GameBase.state);
        assertEquals("the stage is cleared and the next one is current", 1, ItemStore.stageIndex);
        // Clearing the stage unlocks stage 1 (0 means unlocked) and marks stage 0 played in mode
        // 1.
        assertEquals(0, ItemStore.stageLocked[1]);
        assertEquals(1, ItemStore.stageModes[0]);
        int crystals = ItemStore.crystals;
        Game.press(Game.FIRE);
        Game.frames(20);
        Game.press(Game.FIRE);
        // The loop waits up to 300 frames for the wheel to stop and the prize message to open; the
        // limit makes a stuck wheel fail the test instead of hanging it.
        for (int i = 0; i < 300 && !GameBase.dialogActive; i++) Game.frame();
        String won = GameCanvas.currentTitle;
        assertTrue(won.startsWith("恭喜获得："));
        Game.frame();
        // The pixel value shifted right by 16 must be above 0x60 at (34, 160), showing the message
        // box is painted there and not cut off by the wheel's window.
        assertTrue("the message box is drawn whole, past the wheel's window", (Game.pixel(34, 160) >> 16) > 0x60);
        // The title is "恭喜获得：" followed by either an amount and 水晶 or an item name. substring(5)
        // drops that five-character prefix, so a title ending in 30水晶 would parse as 30 and must
        // match the rise in crystals.
        if (won.endsWith("水晶"))
            assertEquals(Integer.parseInt(won.substring(5, won.length() - 2)), ItemStore.crystals - crystals);
        else
            assertEquals(1, ItemStore.itemCount(nameToId(won.substring(5))));
        Game.frames(20);
        Game.press(Game.FIRE);
        Game.frame();
        assertEquals("the stage select", 19, GameBase.state);
    }

    /**
     * Finds an item id by comparing each item's name in turn, returning the first match or -1 when
     * none matches.
     */
    private static int nameToId(String name)
    {
        for (int id = 0; id < ItemStore.itemTypeCount(); id++)
            if (ItemStore.itemName(id).equals(name)) return id;
        return -1;
    }

    @Test
    public void theStageSelectRefusesALockedStageAndAsksTheDifficultyOfAClearedOne() throws Exception
    {
        Game.newGame();
        // Marking stage 0 played makes choosing it ask for a difficulty, while stage 1 is still
        // locked.
        ItemStore.stageModes[0] = 1;
        Game.canvas.openStageSelect();
        // DOWN then FIRE picks locked stage 1, which only queues 关卡未激活; FIRE closes it, and UP
        // goes back to stage 0.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("关卡未激活", GameCanvas.flowerHud.pendingMessages[0]);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // RIGHT moves the difficulty choice to its second option, 普通, which is stored as
        // difficulty 1; the level then loads as state 2.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("普通", 1, ItemStore.difficulty);
        assertEquals(101, GameBase.levelId);
        assertEquals(2, GameBase.state);
    }

    @Test
    public void theStoreMenuAnswersUnpaidAndGrantsNothing() throws Exception
    {
        Game.newGame();
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.FIRE);
        assertEquals("游戏商城", 20, GameBase.state);
        int crystals = ItemStore.crystals;
        // Each of the four store entries opens the notice and SOFT_RIGHT returns to the store. The
        // checks after the loop show that none of them changed the crystals, stage 1's lock or
        // storyDone.
        for (int item = 0; item < 4; item++)
        {
            Game.press(Game.FIRE);
            assertEquals("the notice", 16, GameBase.state);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(20, GameBase.state);
            Game.press(Game.DOWN);
        }
        assertEquals(crystals, ItemStore.crystals);
        assertEquals(1, ItemStore.stageLocked[1]);
        assertFalse(ItemStore.storyDone);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(9, GameBase.state);
    }

    @Test
    public void theShopRefusesABuyWithoutCrystalsAndASaleOfEssence() throws Exception
    {
        Game.newGame();
        // spendCrystals of the total minus 10 leaves exactly 10 crystals, too few for the buy
        // attempted below.
        ItemStore.spendCrystals(ItemStore.crystals - 10);
        ItemStore.addItem(8, 1);
        Game.player().posX = 100 << 8;
        Game.frames(3);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("购买失败，水晶不足。", GameCanvas.currentTitle);
        assertEquals(10, ItemStore.crystals);
        Game.frames(20);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Two DOWN presses move the sell list to item 8, which the shop refuses to buy; both the
        // item and the crystals stay as they were.
        for (int i = 0; i < 2; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("此物品无法出售。", GameCanvas.currentTitle);
        assertEquals(1, ItemStore.itemCount(8));
        assertEquals(10, ItemStore.crystals);
        // An empty id list draws nothing, as a null one does.
        GameBase.graphics = Game.screen.getGraphics();
        GameCanvas.flowerHud.drawItemList(GameBase.graphics, new short[0], 47, 153, 145, 78);
    }

    // The main panel's status, upgrade and quest pages: held fire spends skill points.
    @Test
    public void theItemMenuPagesShowTheStatusSpendSkillPointsAndShowTheQuest() throws Exception
    {
        // Tests drive level 101 through frames and key presses and check movement, collision,
        // combat, rewards, potions, skills, doors and death. Actor positions are fixed point with
        // 8 fraction bits: >> 8 reads pixels and << 8 sets them. The tests read actors from fixed
        // GameBase.actors slots: the enemy in slot 27, dropped items in slots 7 to 21 and the aura
        // in slot 1. flags[3] is true while an actor is in play, and a defeated enemy or a used
        // trigger is shown by it turning false.
        Game.newGame();
        ItemStore.addItem(19, 1);
        ItemStore.useItem(0, 19);
        assertEquals(2, ItemStore.getPoints());
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        assertEquals("status", 1, GameBase.subMenu);
        Game.press(Game.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("upgrade", 4, GameBase.subMenu);
        Game.hold(Game.FIRE, 3);
        assertEquals(0, ItemStore.getPoints());
        assertEquals(2, ItemStore.getProgress(0, 0));
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("quest", 5, GameBase.subMenu);
        assertEquals(0, ItemStore.questId);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameBase.subMenu);
    }
}
