package main;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play: it creates one actor per spawn record, runs their AI and movement, moves the
 * camera, starts and watches battle waves for the story, and draws the actors and the HUD.
 */
final class BattleManager
{
    // Frames a starting wave keeps the input locked.
    private static int lockTimer;
    private static Actor focusActor;
    private static boolean viewLocked;
    private static boolean stopped;
    // Slots of the enemies the story brought in, and how many may remain before the story goes on
    // (-1 when the story is not waiting on them).
    private static int waveFirst;
    private static int waveLast = -1;
    private static int waveLeft = -1;

    // One actor slot per 11-short spawn record.
    static void allocate(int length)
    {
        // Integer division: a trailing partial record gets no slot, and 110 shorts give 10 actors.
        GameBase.actors = new Actor[length / GameBase.actorStride];
        GameBase.actorCount = GameBase.actors.length;
    }

    static void reset()
    {
        lockTimer = 0;
        focusActor = null;
        viewLocked = false;
        waveLast = -1;
        waveLeft = -1;
        GameBase.frozen = false;
    }

    static void resetBattle()
    {
        reset();
        Collider.releaseFocus();
    }

    // The camera may move over the whole map loaded for the level.
    static void loadLevelData()
    {
        Collider.minX = 0;
        Collider.maxX = Math.max(0, Engine.Screen.getMapWidth() - 240);
        Collider.maxY = Math.max(0, Engine.Screen.getMapHeight() - 320);
    }

    /**
     * Slot 0 is the player. It starts at the spawn marker (a door record whose spawnParam is the
     * spawn id): spawn 0 when a stage starts, gateSpawn when a door led here.
     */
    final void init()
    {
        Actor[] actors = GameBase.actors;
        // levelStep 0 picks gateSpawn; any other step picks spawn 0.
        int spawn = GameBase.levelStep == 0 ? GameBase.gateSpawn : 0;
        for (int i = 0; i < actors.length; i++)
        {
            actors[i] = i == 0 ? new Player() : new Actor();
            // The state is reset before the record is loaded over it.
            actors[i].resetState();
            actors[i].load(GameBase.actorData, i * GameBase.actorStride, i);
            // Record type 35 with short 3 equal to the spawn id marks the player's start. Shorts 7
            // and 8 hold its pixel position.
            if (GameBase.actorData[i * GameBase.actorStride] == 35 && GameBase.actorData[i * GameBase.actorStride + 3] == spawn)
            {
                // Positions are pixels shifted left by 8, so 100 px is stored as 25600.
                actors[0].posX = GameBase.actorData[i * GameBase.actorStride + 7] << 8;
                actors[0].posY = GameBase.actorData[i * GameBase.actorStride + 8] << 8;
            }
        }
        // No focus and no glide are set here, so the camera snaps onto the player at once.
        Collider.update();
    }

    final void update()
    {
        Actor[] actors = GameBase.actors;
        // The player, in slot 0, moves last: a prompt that takes a key consumes it first.
        for (int i = actors.length - 1; i >= 0; i--)
        {
            actors[i].updateAI();
            actors[i].updateMove();
        }
        // The timer counts down only while positive. Reaching 0 lifts the freeze that startBattle
        // set.
        if (lockTimer > 0 && --lockTimer == 0) GameBase.frozen = false;
        // A locked view is freed as soon as no wave enemy is left.
        if (viewLocked && waveAlive() == 0)
        {
            viewLocked = false;
            Collider.releaseFocus();
        }
        // The player cannot leave a locked view: it is kept 12 px inside either edge, as the escort keeps it.
        if (viewLocked) actors[0].posX = Math.max(GameBase.cameraX + 12 << 8, Math.min(GameBase.cameraX + 240 - 12 << 8, actors[0].posX));
        // waveLeft is set only by isWaveDone. Meeting it wakes the story once and clears the wait.
        if (waveLeft >= 0 && waveAlive() <= waveLeft)
        {
            waveLeft = -1;
            GameBase.scriptBusy = true;
        }
        if (focusActor != null)
        {
            // The focus actor is followed only while the story runs; otherwise the focus is
            // dropped.
            if (GameBase.scriptBusy) Collider.moveFocus(focusActor.posX >> 8, focusActor.posY >> 8, true);
            else focus(false, null);
        }
        // The camera is sampled before Collider.update so that isStopped can compare both
        // positions.
        int x = GameBase.cameraX, y = GameBase.cameraY;
        Collider.update();
        stopped = x == GameBase.cameraX && y == GameBase.cameraY;
        GameCanvas.flowerHud.updateSouls();
        // Flower petals drift up and to the right, two ticks a frame, until they leave the screen.
        short[][] flowers = GameCanvas.flowerHud.flowerSlots;
        for (int k = 0; k < flowers.length; k++)
            if (flowers[k][0] != 0)
            {
                flowers[k][1] += 16;
                flowers[k][2] -= 8;
                // Short 3 cycles through cells 0 to 5; short 0 set to zero frees the slot.
                flowers[k][3] = (short) ((flowers[k][3] + 1) % 6);
                if (flowers[k][1] > 240 || flowers[k][2] < -30) flowers[k][0] = 0;
            }
        // 左软键打开物品菜单，右软键打开游戏菜单
        if (GameBase.state == 7 && GameCanvas.dialogSelect < 0 && !GameBase.scriptBusy && !GameBase.dialogActive && !GameBase.frozen)
        {
            if (GameCanvas.isKeyHit(0x8000)) cMIDlet.canvas.openItemMenu();
            else if (GameCanvas.isKeyHit(0x10000)) cMIDlet.canvas.openGameMenu();
        }
    }

    final void draw()
    {
        Graphics g = GameBase.graphics;
        Actor[] actors = GameBase.actors;
        GameCanvas.flowerHud.drawFlowers(false);
        // The player, in slot 0, is drawn last so that it stays in front.
        for (int i = actors.length - 1; i >= 0; i--)
            if (actors[i].flags[3] && actors[i].anim != null) actors[i].draw(GameBase.cameraX, GameBase.cameraY);
        GameCanvas.flowerHud.drawFlowers(true);
        GameCanvas.flowerHud.drawSouls();
        Engine.Painter.resetClip(g);
        // 血条框：生命、魔法、能量，能量满时显示必杀图标，魔法不足的技能显示冷却图标
        Engine.Painter.drawImage(g, GameCanvas.hpFrameImage, 0, 0);
        drawBar(g, 4, ItemStore.playerHp(0), ItemStore.playerMaxHp(0), 0xE02020);
        drawBar(g, 12, ItemStore.playerMp(0), ItemStore.playerMaxMp(0), 0x2060E0);
        drawBar(g, 20, ItemStore.energy(0), ItemStore.maxEnergy(0), 0xE0C020);
        if (ItemStore.energy(0) >= ItemStore.maxEnergy(0)) Engine.Painter.drawImage(g, GameCanvas.powerIcon, 112, 4);
        Engine.Painter.drawImage(g, GameCanvas.speedKeyImage, 0, 296);
        for (int skill = 0; skill < 2; skill++)
            if (!ItemStore.canUse(0, skill)) Engine.Painter.drawImage(g, GameCanvas.coolIcon, 26 + skill * 26, 296);
        if (GameBase.frozen) Engine.Dialog.drawText(g, "战斗开始", -1, 140, 0xFFE129, 0xBA0012, Graphics.TOP | Graphics.LEFT);
        GameCanvas.flowerHud.drawMinimap();
        GameCanvas.flowerHud.drawDamage();
        // The key icons leave the clip on their last cell; boxes drawn over play need the screen.
        Engine.Painter.resetClip(g);
    }

    private static void drawBar(Graphics g, int y, int value, int max, int color)
    {
        g.setColor(color);
        // Bar width scales to 80 px. A value of 50 with max 200 fills 20 px.
        g.fillRect(30, y, 80 * value / max, 5);
    }

    static void resumeBattle()
    {
        // The key that closed the menu is not taken as a move.
        GameCanvas.resetInput(3);
    }

    static void releaseFrames()
    {
        // With image cleared, AnimData.draw takes its sheet from GameCanvas.actorImages.
        for (int i = 0; i < GameBase.anims.length; i++) GameBase.anims[i].image = null;
    }

    // The camera glides to the actor and follows it while the story runs.
    static void focus(boolean on, Actor actor)
    {
        focusActor = on ? actor : null;
        // Switching off also returns the camera to the player.
        if (!on) Collider.releaseFocus();
    }

    /**
     * Brings count enemies from slot first into the fight; lockView holds the camera until they
     * are beaten.
     */
    static void startBattle(int first, int count, boolean lockView)
    {
        spawn(first, count);
        if (lockView)
        {
            focusActor = null;
            viewLocked = true;
            // setFocus subtracts half the screen again, so this point keeps the camera exactly
            // where it is.
            Collider.setFocus(GameBase.cameraX + 120, GameBase.cameraY + 160);
        }
        startBattle();
    }

    static void startBattle()
    {
        GameBase.frozen = true;
        // Freezes play for 12 updates; update lifts the freeze when the timer runs out.
        lockTimer = 12;
    }

    /**
     * True when no more than left of the story's enemies are still fighting. Until then the story
     * rests, so that the player and the enemies fight; update wakes it when the wave is beaten.
     */
    static boolean isWaveDone(int left)
    {
        if (waveAlive() <= left) return true;
        waveLeft = left;
        // The story sleeps until update sees waveAlive() at or below left.
        GameBase.scriptBusy = false;
        return false;
    }

    private static int waveAlive()
    {
        int alive = 0;
        for (int i = waveFirst; i <= waveLast; i++)
            if (GameBase.actors[i].flags[3] && GameBase.actors[i].usesStat) alive++;
        return alive;
    }

    // True when the camera did not move in the last update.
    static boolean isStopped()
    {
        return stopped;
    }

    // The enemies come in from alternate edges of the view, facing into it.
    static void spawn(int first, int count)
    {
        // While a wave is tracked (waveLast >= 0), a new spawn widens the slot range instead of
        // replacing it.
        waveFirst = waveLast < 0 ? first : Math.min(waveFirst, first);
        waveLast = Math.max(waveLast, first + count - 1);
        for (int i = 0; i < count; i++)
        {
            Actor enemy = GameBase.actors[first + i];
            enemy.flags[3] = true;
            enemy.flags[0] = i % 2 == 1;
            // Even indices enter 16 px left of the view, odd ones at 256 (240 + 16), just past the
            // right edge.
            enemy.posX = (i % 2 == 0 ? GameBase.cameraX - 16 : GameBase.cameraX + 256) << 8;
            // Each enemy re-enters with full health for its spawn parameter.
            enemy.hp = ItemStore.enemyMaxHp(enemy.spawnParam, enemy.reversed);
            enemy.setState(0, true);
        }
    }

    static void clear()
    {
        // Starts at 1 so that the player in slot 0 is never removed.
        for (int i = 1; i < GameBase.actors.length; i++)
            if (GameBase.actors[i].usesStat) GameBase.actors[i].flags[3] = false;
    }
}
