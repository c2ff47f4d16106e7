/*
 * Tests run story scripts through GameCanvas.sceneRunner, a StoryScript whose process() steps
 * GameBase.storyEvents once for each frame. Each row has 8 shorts: column 0 is the command, column
 * 7 the row's progress, with 99 marking it finished, and column 6 of a group's first row gives how
 * many rows run together. GameBase.eventIndex points at the current group; scriptBusy stays true
 * while a story runs, and storyEvents is null once it ends. The tests either let stories start
 * from the level or a trigger, or write a table by hand and call process() directly.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest
{
    // Level 101's entry story: a dialog, a message, a villager that walks, turns and waves, a fade
    // to black and back, and a key prompt over the player.
    @Test
    public void theEntryStoryRunsThroughItsWaitingRowsToTheEnd() throws Exception
    {
        // startNewGame, unlike newGame, runs level 101's entry story, so the dialog opens while
        // the level is still loading in state 2.
        Game.startNewGame();
        for (int i = 0; i < 20 && !GameBase.dialogActive; i++) Game.frame();
        assertTrue("the dialog box opens before the level fades in", GameBase.dialogActive);
        assertEquals(2, GameBase.state);
        Game.frames(20);
        Game.press(Game.FIRE);
        Game.frames(20);
        Game.press(Game.FIRE);
        Game.until(7, 30);
        Game.frame();
        assertTrue("the queued message", GameCanvas.flowerHud.hasPending);
        Game.press(Game.FIRE);
        Actor villager = GameBase.actors[25];
        for (int i = 0; i < 60 && villager.posX >> 8 != 260; i++) Game.frame();
        assertEquals("walked to its point", 260, villager.posX >> 8);
        // A scene with no data file, queued meanwhile, leaves this story running.
        GameCanvas.sceneRunner.triggerEvent(99);
        Game.frames(3);
        assertFalse("turned to the right", villager.flags[0]);
        // dialogSelect turns 0 while the screen fades to black and goes back below 0 once the fade
        // ends; the villager is moved back to x 200 in between.
        for (int i = 0; i < 60 && GameCanvas.dialogSelect < 0; i++) Game.frame();
        assertEquals("fading to black", 0, GameCanvas.dialogSelect);
        for (int i = 0; i < 60 && GameCanvas.dialogSelect >= 0; i++) Game.frame();
        assertEquals("placed back while the screen was black", 200, villager.posX >> 8);
        // selectedIndex becomes the prompt's row while the key prompt waits, and FIRE answers it
        // and sets it back to -1.
        for (int i = 0; i < 60 && GameCanvas.flowerHud.selectedIndex < 0; i++) Game.frame();
        assertTrue("the key prompt shows over the player", GameCanvas.flowerHud.damageShown);
        Game.press(Game.FIRE);
        assertEquals(-1, GameCanvas.flowerHud.selectedIndex);
        Game.frame();
        Game.press(Game.FIRE);
        Game.frames(3);
        // The last rows set the quest hint (questId 0); after the final FIRE the story is over and
        // its table is dropped.
        assertEquals("the quest hint", 0, ItemStore.questId);
        Game.press(Game.FIRE);
        assertFalse(GameBase.scriptBusy);
        assertNull(GameBase.storyEvents);
    }

    @Test
    public void aWrongKeyAtThePromptIsToldAndTheRightKeyFinishesTheRow() throws Exception
    {
        Game.startNewGame();
        // FIRE is pressed past each dialog and queued message until the key prompt starts, for at
        // most 100 rounds of 4 frames.
        for (int i = 0; i < 100 && GameCanvas.flowerHud.selectedIndex < 0; i++)
        {
            if (GameBase.dialogActive || GameCanvas.flowerHud.hasPending) Game.press(Game.FIRE);
            Game.frames(4);
        }
        int row = GameCanvas.flowerHud.selectedIndex;
        // Command 30 is the key prompt. A wrong key queues a message and sets the row's progress
        // to 1; FIRE closes the message, and the next FIRE is the right key, which finishes the
        // row with 99.
        assertEquals(30, GameBase.storyEvents[row][0]);
        Game.press(Game.LEFT);
        assertTrue(GameCanvas.flowerHud.hasPending);
        assertEquals("操作错误，请按<5>键", GameCanvas.flowerHud.pendingMessages[0]);
        int background = 0x284632;
        // The pixel at (5, 160) differs from the level's background colour 0x284632, so the
        // message box covers that spot.
        assertTrue("the message box is drawn over the icon's clip", Game.pixel(5, 160) != background);
        assertEquals(1, GameBase.storyEvents[row][7]);
        Game.press(Game.FIRE);
        assertFalse(GameCanvas.flowerHud.hasPending);
        Game.press(Game.FIRE);
        assertEquals(99, GameBase.storyEvents[row][7]);

        // Then command 33 waits for fire or 5, with input filtered to it.
        Game.frame();
        assertEquals(33, GameBase.storyEvents[GameBase.eventIndex][0]);
        // While command 33 waits, inputMaskLimit is nonzero and a wrong key only brings a message;
        // the row's finishing sets it back to 0.
        assertEquals(0x4020, GameCanvas.inputMaskLimit);
        Game.press(Game.LEFT);
        assertEquals("操作有误，请点击确定键或5键", GameCanvas.flowerHud.pendingMessages[0]);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.frame();
        assertEquals("33 0 lifts the filter", 0, GameCanvas.inputMaskLimit);
        assertEquals(37, GameBase.storyEvents[GameBase.eventIndex][0]);
    }

    @Test
    public void theRunnerMovesOnOnlyWhenEveryRowOfAGroupIsFinished() throws Exception
    {
        Game.newGame();
        GameBase.eventFlag = false;
        // Two groups: rows 0 and 1 run together (column 6 of row 0 is 2), then rows 2 and 3 one at
        // a time. Row 2 is already finished with 99.
        GameBase.storyEvents = new short[][]{
            {35, 2, 0, 0, 0, 0, 2, 0},
            {16, 0, 0, 0, 0, 0, 0, 0},
            {18, 0, 0, 0, 0, 0, 1, 99},
            {35, 0, 0, 0, 0, 0, 1, 0}};
        GameBase.eventIndex = 0;
        GameBase.scriptBusy = true;
        StoryScript runner = GameCanvas.sceneRunner;
        // The first poll runs both rows of the group: command 16 sets eventFlag and finishes at
        // once, while the 35 timer only counts to 1.
        runner.process();
        assertTrue("the second row ran with the first", GameBase.eventFlag);
        assertEquals(99, GameBase.storyEvents[1][7]);
        assertEquals("the timer row still counts", 1, GameBase.storyEvents[0][7]);
        runner.process();
        runner.process();
        // Column 1 of 35 is 2, so progress goes 1, 2, then 99 on the third poll.
        assertEquals("35 2 finishes on its third poll", 99, GameBase.storyEvents[0][7]);
        assertEquals(0, GameBase.eventIndex);
        // Only when every row of the group shows 99 does the index skip both rows and move to 2.
        runner.process();
        assertEquals("the group moves on once all its rows are done", 2, GameBase.eventIndex);
        Game.player().velX = 512;
        // Row 2 is skipped without running, so velX keeps its 512, and the index moves to 3.
        runner.process();
        assertEquals("a finished row does not run again", 512, Game.player().velX);
        assertEquals(3, GameBase.eventIndex);
        // Two more polls finish row 3 and pass the end of the table, which clears storyEvents and
        // scriptBusy.
        runner.process();
        runner.process();
        assertEquals(null, GameBase.storyEvents);
        assertFalse("past the table the story is over", GameBase.scriptBusy);
    }

    // The trigger at x 560 starts story 12 once: its counter moves on, so it is gone on the next load.
    @Test
    public void aTriggerFiresItsStoryOnce() throws Exception
    {
        Game.newGame();
        Actor trigger = GameBase.actors[28];
        assertTrue(trigger.flags[3]);
        Game.player().posX = 560 << 8;
        Game.player().posY = 255 << 8;
        // Two frames at x 560 set off the trigger in slot 28: it leaves play, event counter 30
        // becomes 1, and story 12 starts with a command 15 row.
        Game.frames(2);
        assertFalse(trigger.flags[3]);
        assertEquals(1, ItemStore.eventCounters[30]);
        assertTrue("story 12 runs", GameBase.scriptBusy);
        assertEquals(15, GameBase.storyEvents[0][0]);
        // Setting state 2 reloads the level; because the counter has moved on, the trigger is not
        // placed again.
        GameBase.state = 2;
        Game.until(7, 100);
        assertFalse("not placed again", GameBase.actors[28].flags[3]);
    }

    // Story 12: the camera glides to the wave, 21 locks input while two enemies come in, 36 brings
    // a third, 23 waits while they are fought, then the victory message and dialog 62, which
    // leads to story 33.
    @Test
    public void aBattleWaveLocksInputWhileItStartsAndTheStoryWaitsUntilItIsBeaten() throws Exception
    {
        Game.newGame();
        Game.player().posX = 560 << 8;
        Game.player().posY = 255 << 8;
        Game.frame();
        // frozen is true while input is locked for the start of the wave; the enemies use slots 29
        // to 31.
        for (int i = 0; i < 60 && !GameBase.frozen; i++) Game.frame();
        assertTrue("input locked while the wave starts", GameBase.frozen);
        assertTrue(GameBase.actors[29].flags[3] && GameBase.actors[30].flags[3]);
        // Column 31 begins at x 496, so the left enemy is more than 10 px past the wall at column
        // 30.
        assertTrue("the left one comes in clear of the wall at column 30", GameBase.actors[29].posX >> 8 > 31 * 16 + 10);
        for (int i = 0; i < 30 && GameBase.scriptBusy; i++) Game.frame();
        assertFalse(GameBase.frozen);
        assertTrue("36 brought the third", GameBase.actors[31].flags[3]);
        assertFalse("the story rests while the player fights", GameBase.scriptBusy);
        Game.hold(Game.RIGHT, 60);
        // The view stays locked during the fight: holding RIGHT for 60 frames leaves the player no
        // further than 12 px inside the right edge of the 240 px view.
        assertTrue("the player stays in the locked view", Game.player().posX >> 8 <= GameBase.cameraX + 240 - 12);
        Game.press(Game.LEFT);
        assertTrue("the player turns at the key", Game.player().flags[0]);
        // Taking all three enemies out of play ends the wave, so the story goes on to its victory
        // message.
        for (int k = 29; k <= 31; k++) GameBase.actors[k].flags[3] = false;
        Game.frames(3);
        assertTrue(GameBase.scriptBusy);
        assertTrue(GameCanvas.flowerHud.hasPending);
        Game.press(Game.FIRE);
        for (int i = 0; i < 20 && !GameBase.dialogActive; i++) Game.frame();
        Game.frames(10);
        Game.press(Game.FIRE);
        assertFalse(GameBase.dialogActive);
        Game.frames(2);
        assertEquals("dialog 62 led to story 33", 4, ItemStore.questId);
    }

    // The trap catches the player and shows the prompt; the right key frees the player.
    @Test
    public void theGrabPromptFreesThePlayerOnTheRightKeyAndFailsOnAWrongOne() throws Exception
    {
        Game.newGame();
        Actor trap = GameBase.actors[33];
        Actor prompt = GameBase.actors[3];
        Game.player().posX = 822 << 8;
        Game.player().posY = 255 << 8;
        Game.frames(2);
        // The trap in slot 33 goes to state 1 when it catches the player, and the prompt actor in
        // slot 3 asks for the key opposite the way the player faces.
        assertEquals(1, trap.state);
        assertTrue(prompt.flags[3]);
        assertEquals("a player facing right must press left", 2, prompt.state);
        assertTrue(GameCanvas.sceneRunner.busy);
        Game.press(Game.LEFT);
        // The right key gives status 1, takes the prompt out of play and sets the player to type
        // 3.
        assertEquals(1, GameCanvas.sceneRunner.status);
        assertFalse(prompt.flags[3]);
        assertEquals("freed", 3, Game.player().type);

        // A second capture is started directly; UP is a wrong key here, which gives status 2 and
        // clears busy.
        GameCanvas.sceneRunner.startCapture(Game.player(), 3, 500, trap.slot);
        Game.press(Game.UP);
        assertEquals(2, GameCanvas.sceneRunner.status);
        assertFalse(GameCanvas.sceneRunner.busy);
        // A third capture is ended by endCapture with no key pressed, which also takes the prompt
        // out of play.
        GameCanvas.sceneRunner.startCapture(Game.player(), 3, 500, trap.slot);
        GameCanvas.sceneRunner.endCapture(trap.slot);
        assertFalse("endCapture ends it", prompt.flags[3]);
    }

    // The villager talks; the detail popup closes into story 34, whose dialog 53 meets the trial
    // gate, which stays closed.
    @Test
    public void theVillagerTalksAndTheDetailPopupLeadsToTheTrialGate() throws Exception
    {
        Game.newGame();
        Game.player().posX = 200 << 8;
        Game.frames(2);
        // At x 200 beside the villager a prompt shows, and FIRE opens the villager's dialog.
        assertTrue(GameCanvas.flowerHud.damageShown);
        Game.press(Game.FIRE);
        assertTrue("a dialog 69 to 72", GameBase.dialogActive);
        Game.frames(20);
        Game.press(Game.FIRE);
        // The trial gate is at x 1100; reaching it opens the detail popup, and DOWN then FIRE
        // closes it into story 34.
        Game.player().posX = 1100 << 8;
        Game.player().posY = 255 << 8;
        for (int i = 0; i < 10 && !GameCanvas.flowerHud.detailOpen; i++) Game.frame();
        assertTrue(GameCanvas.flowerHud.detailOpen);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertFalse(GameCanvas.flowerHud.detailOpen);
        Game.frames(20);
        // The gate's choice opens the notice state 16, storyDone stays false, and SOFT_RIGHT
        // returns to play.
        Game.press(Game.FIRE);
        assertEquals("the billing stand-in answers unpaid", 16, GameBase.state);
        assertFalse(ItemStore.storyDone);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, GameBase.state);
    }

    // Command 8 moves an actor to the y in column 2; the row finishes on arrival.
    @Test
    public void aWalkToYFinishesWhenTheActorArrives() throws Exception
    {
        Game.newGame();
        Actor player = Game.player();
        player.posY = 100 << 8;
        Game.frame();
        // The player starts at y 100, so it falls (state 5) toward y 200. The row finishes when
        // the player is within 16 px of that y, and scriptIndex goes back to -1.
        GameBase.storyEvents = new short[][]{{8, 0, 200, 0, 0, 0, 1, 0}};
        GameBase.eventIndex = 0;
        GameBase.scriptBusy = true;
        Game.frame();
        assertEquals("falling toward it", 5, player.state);
        // The loop waits up to 40 frames for the row to reach 99, so a walk that never arrives
        // fails instead of hanging.
        for (int i = 0; i < 40 && GameBase.storyEvents[0][7] != 99; i++) Game.frame();
        assertEquals(99, GameBase.storyEvents[0][7]);
        assertEquals(-1, player.scriptIndex);
        assertTrue(Math.abs((player.posY >> 8) - 200) <= 16);
    }
}
