package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void aNewGameLoadsLevel101IntoPlay() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        assertTrue(player instanceof Player);
        // Marker 0 puts the player at x 40, y 271 in pixels.
        assertEquals("at spawn marker 0", 40, player.posX >> 8);
        assertEquals(271, player.posY >> 8);
        Actor enemy = GameBase.actors[27];
        assertEquals(46, enemy.type);
        assertTrue(enemy.flags[3]);
        // The enemy starts at the full hp that enemyMaxHp gives for index 0 with a false second
        // argument.
        assertEquals(ItemStore.enemyMaxHp(0, false), enemy.hp);
        // A tile value of 3 is also what tileAt returns outside the map, as a later test checks.
        assertEquals(3, Engine.Screen.tileAt(0, 17));
        assertEquals(1, Engine.Screen.tileAt(0, 16));
        // The map is 80 tiles of 16 px and the view is 240 px wide, so the camera can go no
        // further than 1280 - 240 = 1040.
        assertEquals(80 * 16 - 240, Collider.maxX);
    }

    // Up the ramp to the raised floor, a jump that lands on it again, and the wall that stops a walk.
    @Test
    public void thePlayerWalksUpTheRampJumpsAndLands() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        // Thirty frames of RIGHT carry the player past x 310 and up the ramp to the floor at y
        // 255.
        Game.hold(Game.RIGHT, 30);
        assertTrue(player.posX >> 8 > 310);
        assertEquals("carried up the ramp", 255, player.posY >> 8);
        Game.press(Game.UP);
        Game.frames(6);
        assertTrue("in the air", player.posY >> 8 < 230);
        Game.frames(30);
        assertEquals("landed", 255, player.posY >> 8);
        // Back in state 0 after the landing; a rising camera x shows the view has followed the
        // walk.
        assertEquals(0, player.state);
        assertTrue(GameBase.cameraX > 0);
    }

    @Test
    public void anAttackDefeatsAnEnemyThatPaysItsReward() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        Actor enemy = GameBase.actors[27];
        // Java binds subtraction before the shift, so this is ((enemy x in px) - 24) << 8, which
        // places the player 24 px left of the enemy.
        player.posX = (enemy.posX >> 8) - 24 << 8;
        player.posY = enemy.posY;
        int crystals = ItemStore.crystals;
        // The loop stops as soon as the enemy is gone, and after at most 40 attacks, so a miss
        // fails the assertion instead of looping forever.
        for (int i = 0; i < 40 && enemy.flags[3]; i++)
        {
            Game.press(Game.FIRE);
            Game.frames(2);
        }
        assertFalse("defeated", enemy.flags[3]);
        Game.frames(30);
        assertTrue("crystal souls reached the player", ItemStore.crystals > crystals);
        // One defeat gives 5 experience and 3 energy from the power souls.
        assertEquals(5, ItemStore.experience());
        assertEquals("power souls", 3, ItemStore.energy(0));
        Actor drop = null;
        // Dropped items use actor type 28 in slots 7 to 21; spawnParam holds the item id, 13 here,
        // which the player picks up by standing on it.
        for (int i = 7; i < 22; i++)
            if (GameBase.actors[i].flags[3] && GameBase.actors[i].type == 28) drop = GameBase.actors[i];
        assertEquals("the enemy's item drops", 13, drop.spawnParam);
        player.posX = drop.posX;
        Game.frames(3);
        assertEquals(1, ItemStore.itemCount(13));
    }

    @Test
    public void deathEndsOnTheDefeatScreen() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        // Leaving 1 hp means the enemy's next hit kills; Game.until then waits for state 16, the
        // revive offer, which SOFT_RIGHT turns down before the defeat screen in state 9.
        ItemStore.damagePlayer(0, ItemStore.playerHp(0) - 1);
        player.posX = (GameBase.actors[27].posX >> 8) - 20 << 8;
        player.posY = GameBase.actors[27].posY;
        Game.until(16, 400);
        assertEquals("the revive answers unpaid", 0, ItemStore.playerHp(0));
        Game.press(Game.SOFT_RIGHT);
        Game.until(9, 60);
        assertTrue(GameCanvas.defeatShown);
        Game.press(Game.SOFT_LEFT);
        assertEquals("退出 goes to the title", 5, GameBase.state);
    }

    @Test
    public void wallsStopAndOneWayFloorsCarryUntilTheyAreDroppedThrough() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        // A turn on the spot mirrors the body: one reaching 12 px forward and 4 back, turned left
        // beside the wall's right side, is put 12 px clear of it.
        short[] boxes = player.anim.boxes;
        player.anim.boxes = (short[]) boxes.clone();
        // Each frame takes 8 shorts; offsets 0 and 2 hold the box's back and front edges, set here
        // to 4 px behind and 12 px ahead.
        for (int f = 0; f < boxes.length; f += 8)
        {
            player.anim.boxes[f] = -4;
            player.anim.boxes[f + 2] = 12;
        }
        player.posX = 500 << 8;
        player.posY = 255 << 8;
        player.setState(0, true);
        Game.press(Game.LEFT);
        player.checkHorizontalMove(-1, false);
        assertEquals(496 + 12, player.posX >> 8);
        player.anim.boxes = boxes;
        player.setState(0, true);
        player.posX = 475 << 8;
        player.posY = 255 << 8;
        assertTrue("the wall at column 30", player.checkHorizontalMove(1, false));
        // Column 30 begins at x 480, and the player is put at 480 - 1 - 8 = 471.
        assertEquals("put beside it", 480 - 1 - 8, player.posX >> 8);
        assertEquals("outside the map is solid", 3, Engine.Screen.tileAt(-1, 5));
        player.posX = 660 << 8;
        player.posY = 180 << 8;
        // State 5 is falling; from y 180 the player lands on the one-way platform at y 207, whose
        // floorType is 4.
        player.setState(5, true);
        Game.frames(15);
        assertEquals("landed on the platform", 207, player.posY >> 8);
        assertEquals(4, player.floorType);
        // Two DOWN presses drop the player through the one-way platform to the floor at y 255.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.frames(20);
        assertEquals("dropped through to the floor", 255, player.posY >> 8);
    }

    @Test
    public void anEnemyHitCostsItsAttackLessTheDefenseAndTheCameraStaysInTheMap() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        Actor enemy = GameBase.actors[27];
        // The far end of the distance the enemy swings from.
        player.posX = (enemy.posX >> 8) - 60 << 8;
        player.posY = enemy.posY;
        int hp = ItemStore.playerHp(0);
        for (int i = 0; i < 200 && ItemStore.playerHp(0) == hp; i++) Game.frame();
        // The hp lost to one hit equals the enemy's attack minus the player's defense.
        assertEquals(ItemStore.enemyAttack(enemy) - ItemStore.defense(0), hp - ItemStore.playerHp(0));
        // At x 5 the camera stops at the left edge, 0; at x 1270 it stops at Collider.maxX.
        player.posX = 5 << 8;
        Game.frame();
        assertEquals(0, GameBase.cameraX);
        player.posX = 1270 << 8;
        Game.frames(2);
        assertEquals(Collider.maxX, GameBase.cameraX);
    }

    // * and # drink the potions, 7 and 9 cast the skills for their mp, 0 the special on full energy.
    @Test
    public void potionsSkillsAndTheSpecialMove() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        ItemStore.damagePlayer(0, 60);
        ItemStore.use(0, 0);
        int hp = ItemStore.playerHp(0), mp = ItemStore.playerMp(0);
        // These are character codes: 35 is '#', 42 is '*', 55 is '7', 57 is '9' and 48 is '0'. '#'
        // heals half the maximum hp.
        Game.press(35);
        assertEquals(hp + ItemStore.playerMaxHp(0) / 2, ItemStore.playerHp(0));
        assertEquals(1, ItemStore.itemCount(24));
        Game.press(42);
        // '*' restores half the maximum mp, capped at the maximum.
        assertEquals(Math.min(ItemStore.playerMaxMp(0), mp + ItemStore.playerMaxMp(0) / 2), ItemStore.playerMp(0));
        mp = ItemStore.playerMp(0);
        Game.frames(10);
        Game.press(55);
        assertEquals(7, player.type);
        assertEquals(mp - 10, ItemStore.playerMp(0));
        Game.frames(40);
        Game.press(57);
        assertEquals(2, player.state);
        // mp is compared with the value saved before '7', so after '9' the two casts have taken 30
        // together.
        assertEquals(mp - 30, ItemStore.playerMp(0));
        Game.frames(80);
        Game.press(48);
        // With an empty gauge '0' leaves the player in type 0; after addPower of 50 it starts the
        // special move, type 3.
        assertEquals("no special on an empty gauge", 0, player.type);
        ItemStore.addPower(0, 50);
        Game.press(48);
        assertEquals(3, player.type);
        Game.frames(20);
        assertTrue("the aura", GameBase.actors[1].flags[3]);
        Game.frames(20);
        assertTrue("the aura drains the gauge", ItemStore.energy(0) < 50);
    }

    @Test
    public void aDoorLeadsToTheLevelItNames() throws Exception
    {
        Game.newGame();
        // The door is at x 950; UP there leads to level 201, whose spawn marker is at x 120.
        Game.player().posX = 950 << 8;
        Game.player().posY = 255 << 8;
        Game.frames(2);
        Game.press(Game.UP);
        // Game.until takes the state to wait for and a frame limit.
        Game.until(7, 100);
        assertEquals(201, GameBase.levelId);
        assertEquals("at the door's spawn marker", 120, Game.player().posX >> 8);
    }
}
