package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shared static state of the game: the screen state, the key masks, the current level with its
 * actors and story table, and the camera. The canvas key callbacks land here.
 */
abstract class GameBase extends Canvas implements Runnable
{
    // 界面状态
    static int state;
    static int returnState;
    static int stateTimer;
    static int menuCursor;
    static int subMenu;
    static Graphics graphics;

    // 按键：held keys, the previous frame's keys, new presses and per-frame hits, all mapKey masks
    static int keyState;
    static int lastKeyState;
    static int keyPressed;
    static int keyHits;
    static int keyReleaseFlag;
    static int skipFrames;
    static long frameStart;
    static boolean pauseShown;
    static boolean suspended;

    // 关卡
    static int levelId;
    // 1 when a stage is entered from its start, 0 when a door leads in (the player then stands at
    // door gateSpawn)
    static int levelStep;
    static int gateSpawn;
    static int levelScore;
    static boolean backToMenu;
    static boolean firstEntry = true;
    static boolean aiEnabled;
    // Set while a battle wave starts; actors and the player stand still until it clears.
    static boolean frozen;
    static int cameraX;
    static int cameraY;
    // Screen shake: the low bit of each phase toggles every frame while phase*2 counts down, and
    // flowerColor is the amplitude in pixels.
    static int flowerPhaseA;
    static int flowerPhaseB;
    static int flowerColor;

    // 角色：spawn records of 11 shorts each, and one actor per record
    static Actor[] actors;
    static int actorCount;
    static short[] actorData;
    static int actorStride = 11;
    static AnimData[] anims;
    static AnimData musterAnim = new AnimData();

    // 剧情
    static short[][] storyEvents;
    static int eventIndex;
    static boolean scriptBusy;
    static boolean dialogActive;
    static boolean eventFlag;

    GameBase()
    {
        // The canvas takes the whole display, with no title or soft-key bar drawn by the platform.
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode)
    {
        // Keys are ignored while a transition holds input off.
        if (skipFrames > 0) return;
        int mask = GameCanvas.mapKey(keyCode);
        // Pressing a key sets its mask in keyState and in keyHits.
        keyState |= mask;
        // keyHits collects every press until a frame reads it, so a key pressed and released
        // between two frames still counts.
        keyHits |= mask;
    }

    protected void keyReleased(int keyCode)
    {
        // A release sets only this flag; this callback does not clear the mask in keyState.
        keyReleaseFlag = 1;
    }

    protected void hideNotify()
    {
        // The platform calls this when the canvas leaves the screen, such as for an incoming call.
        GameCanvas.enterPause();
    }

    protected void showNotify()
    {
        // The platform calls this when the canvas is shown again.
        GameCanvas.clearSuspend();
    }
}
