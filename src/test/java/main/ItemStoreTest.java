/*
 * Tests drive ItemStore's static calls for crafting, gem sockets and experience directly, with no
 * game loop or key presses. Every test starts from ItemStore.reset(true), so the counts, sockets
 * and levels that all the tests share begin fresh each time.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ItemStoreTest
{
    @Before
    public void newGame()
    {
        // ItemStore keeps its state in static fields, so without this reset one test's items and
        // levels would carry into the next.
        ItemStore.reset(true);
    }

    @Test
    public void craftingNeedsEveryMaterialAndConsumesThem()
    {
        // Recipe 0 takes one item 8 and two item 13: with only one 13 the craft fails and leaves
        // both counts as they were, and after a second 13 is added it succeeds and uses up all
        // three.
        ItemStore.addItem(8, 1);
        ItemStore.addItem(13, 1);
        assertFalse(ItemStore.craft(0));
        assertEquals("nothing is used up", 1, ItemStore.itemCount(13));
        ItemStore.addItem(13, 1);
        assertTrue(ItemStore.craft(0));
        assertEquals(1, ItemStore.itemCount(ItemStore.craftResult(0)));
        assertEquals(0, ItemStore.itemCount(8));
        assertEquals(0, ItemStore.itemCount(13));
    }

    // A gem leaves the bag for its socket and adds its bonus; a gem put over it goes back to the bag.
    @Test
    public void aSocketTakesAGemAndGivesBackTheOneItReplaces()
    {
        // The base attack is saved so each bonus can be checked as an offset. Gem 0 adds 5; after
        // item 4 replaces it, the total is base plus 12 while gem 0 is back in the bag.
        int attack = ItemStore.attack(0);
        ItemStore.addItem(0, 1);
        ItemStore.addItem(4, 1);
        ItemStore.assignItem(2, 0);
        assertEquals(0, ItemStore.equipSlots[0][2]);
        assertEquals(0, ItemStore.itemCount(0));
        assertEquals(attack + 5, ItemStore.attack(0));
        assertEquals(1, ItemStore.elementCount());
        ItemStore.assignItem(2, 0);
        assertEquals(4, ItemStore.equipSlots[0][2]);
        assertEquals(1, ItemStore.itemCount(0));
        assertEquals(attack + 12, ItemStore.attack(0));
    }

    @Test
    public void experienceRaisesTheLevelEveryFiftyPoints()
    {
        // With no item 19 in the bag the use changes nothing, so the level stays 1.
        ItemStore.useItem(0, 19);
        assertEquals("no book, nothing used", 1, ItemStore.level(0));
        ItemStore.addItem(19, 1);
        // The damage comes first so the assertion below can show that the level-up refills hp, not
        // just that hp was already full.
        ItemStore.damagePlayer(0, 30);
        assertTrue(ItemStore.useItem(0, 19));
        assertEquals(2, ItemStore.level(0));
        assertEquals(0, ItemStore.experience());
        assertEquals("a new level fills hp", ItemStore.playerMaxHp(0), ItemStore.playerHp(0));
        assertEquals(2, ItemStore.getPoints());
    }
}
