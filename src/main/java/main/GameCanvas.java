/*
 * Runs the game's frame loop and its top-level screen state machine on a MIDP canvas. run() polls
 * keys, repaints synchronously and paces frames at 80 ms, while paint() does both logic and
 * drawing by switching on GameBase.state: splash, start-up loading, main menu, level loading,
 * battle, in-game menu, shop, item menus, save slots, stage select and a reward reel. Screens
 * change by assigning GameBase.state plus a per-screen step field (subState, shopState,
 * GameBase.subMenu, loadStep, mineState), usually after releasing images and loading the next
 * screen's art. Input arrives as bit masks from mapKey, and paint() clears the per-frame hits at
 * the end of each frame, so a hit is tested only within one frame. Shared state lives in GameBase
 * statics, ItemStore, the FlowerHudPanel and the battle and script managers held in static fields.
 */
package main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Instance fields hold state local to one screen, such as the shop, the reward reel, the save slot
 * and the loading progress. Static fields hold what static entry points like gameOver,
 * startDialog, loadMapBackground and the key helpers must reach without an instance.
 */
public final class GameCanvas extends GameBase implements Engine.FontMetrics
{
    // 游戏模式管理器
    static GameMode gameMode;
    // 战斗管理器
    static BattleManager battleManager;
    // 剧情脚本执行器
    static StoryScript sceneRunner;
    static FlowerHudPanel flowerHud;
    /**
     * Step of the save-slot screen (state 18): 0 choose a slot, 1 save-or-load, 2 confirm load, 3
     * confirm delete, 4 confirm overwrite, 5 load-or-delete, 6 confirm new game, 7 confirm save.
     * It is reset to 0 when the splash ends and whenever the main menu acts on a choice.
     */
    private static int subState;
    /**
     * Step of loadLevel, advanced at most once per paint. It runs 0, 1, 2, 3, 4, 5, then 8 and 9,
     * and goes back to 0 when gameplay starts.
     */
    private int loadStep;
    // 图片资源
    private static Image splashImage;
    private static Image titleImage;
    /**
     * Indexed by an anim's imageId and sized 67 by loadAnimations. Slots 0 to 9 are loaded once
     * during start-up and kept, because releaseImages clears only slot 10 and up. loadActorImages
     * refills the higher slots for each level.
     */
    static Image[] actorImages;
    static Image coolIcon;
    static Image powerIcon;
    static Image moneyNumImage;
    static Image speedKeyImage;
    static Image actor5Image;
    private static Image pointImage;
    static Image listIcon;
    static Image hpFrameImage;

    // 游戏状态数据
    private static int filmId = 0;
    public static boolean paused;
    /**
     * True while state 9 shows the defeat screen instead of the in-game menu. gameOver sets it and
     * loadLevel clears it.
     */
    static boolean defeatShown;

    /**
     * -1 lets state 7 run normally. Values 0 to 7 pick a special frame mode (fades, frozen map,
     * blank screen) that takes precedence over dialogs, HUD messages and the normal battle update.
     */
    public static int dialogSelect = -1;
    // 输入过滤
    static int inputMaskLimit = 0;

    /**
     * While pauseShown is set, paint() draws only the pause overlay. mapKey clears the flag on the
     * next key and returns 0 for that key, so the press that dismisses the pause is not acted on.
     */
    public static void enterPause(){ GameBase.pauseShown = true; GameBase.suspended = true; }
    public static void clearSuspend(){ GameBase.suspended = false; }
    /**
     * Clears every key field so no press carries across a screen change. It also sets skipFrames,
     * which run() counts down once per frame.
     */
    public static void resetInput(int frames){ GameBase.skipFrames = frames; GameBase.lastKeyState = 0; GameBase.keyPressed = 0; GameBase.keyState = 0; GameBase.keyHits = 0; }
    /**
     * Limits accepted keys to mask (see inputMaskLimit); 0 lifts the limit.
     */
    public static void expectKeys(int mask){ GameCanvas.inputMaskLimit = mask; }

    /**
     * Creates the battle manager, script runner and HUD, loads the two logo images and starts in
     * state 1 (logo splash). The three stage tables are indexed [stageIndex][questLevel] by
     * enterMining. They give the reward reel's slot count, the item id put in five extra slots
     * when that count exceeds 13, and the item id put in two more slots when it exceeds 18.
     */
    public GameCanvas()
    {
        byte[] mapIds={1,2,3,5,5,6,7,8};
        // Row 4, column 2 gives 20 slots: 8 + 5 crystal slots, 5 of item stageMaxValues[4][2] = 3,
        // and 2 of item stageBonusValues[4][2] = 21. A count of 18 stops after the third group,
        // and 13 stops after the crystals.
        this.stageSlotCounts=new int[][] { {0,0,0}, {18,18,18}, {13,18,18}, {13,18,18}, {13,18,20}, {13,18,20}, {13,18,20}};
        this.stageMaxValues=new int[][] { {-1,-1,-1}, {0,0,0}, {-1,5,6}, {-1,10,11}, {-1,2,3}, {-1,7,8}, {-1,12,13}};
        this.stageBonusValues=new int[][] { {-1,-1,-1}, {-1,-1,-1}, {-1,-1,-1}, {-1,-1,-1}, {-1,-1,21}, {-1,-1,22}, {-1,-1,23}};

        gameMode = new GameMode();
        battleManager = new BattleManager();  // 战场管理器
        sceneRunner = new StoryScript();                // 剧情脚本执行器

        flowerHud = new FlowerHudPanel(this);
        GameMode.init();
        logoStart = Engine.ImageLoader.loadImage("/logo_s.png");
        logoCompany = Engine.ImageLoader.loadImage("/logo_c.png");
        // State 1 is the logo sequence at the top of paint()'s switch.
        GameBase.state = 1;
    }

    /**
     * Frees the current screen's images and loads the splash and muster images that the menu
     * screens draw. It passes false to releaseImages, so each anim's image is nulled rather than
     * calling BattleManager.releaseFrames.
     */
    private void loadTitleImages()
    {
        releaseImages(false);

        GameCanvas.splashImage = Engine.ImageLoader.loadImage("/UI/splash0.png");
        GameBase.musterAnim.image = Engine.ImageLoader.loadImage("/UI/muster.png");
    }

    /**
     * Picks map art from the hundreds digit of a level id and then loads the actor sheets the
     * level needs. For level 401: 401 / 100 = 4 and mapIds[4] = 2, so map2_1.png and map2_2.png
     * are passed to Engine.Screen.loadMap. The HP frame image is loaded on the first call only and
     * is kept, because releaseImages never clears it.
     */
    static void loadMapBackground(int tmpMapId)
    {
        if (GameCanvas.hpFrameImage == null)
        {
            // 血条框图
            GameCanvas.hpFrameImage = Engine.ImageLoader.loadImage("/UI/hpkuang.png");
        }

        tmpMapId = tmpMapId/100;
        // Entries 1 to 7 serve levels 100 to 799. Levels in the 100s, 200s and 400s use map 2, the
        // 300s and 700s use map 3, and the 500s and 600s use maps 5 and 6.
        int [] mapIds={0,2,2,3,2,5,6,3};
        int mapId = mapIds[tmpMapId];
        // 战场背景图
        Engine.Screen.loadMap("/m_image/map" + mapId + "_1.png","/m_image/map" + mapId + "_2.png",null,false);
        GameCanvas.loadActorImages();
    }

    /**
     * Walks actorData in records of actorStride ints. The first int of each record is an anim
     * index, and that anim's imageId names the sheet /m_s_image/Actor<id>.png. Slots that are
     * already filled are skipped, so a call after a partial release loads only what is missing.
     */
    private static void loadActorImages()
    {
        for (int i = 0; i < GameBase.actorData.length; i += GameBase.actorStride)
        {
            int tmpImageId;
            // Image ids 34 and 47 are served by sheet 46, so these ids load Actor46.png into slot
            // 46 instead of files of their own.
            if ((tmpImageId = GameBase.anims[GameBase.actorData[i]].imageId) == 34
                || tmpImageId == 47) tmpImageId = 46;
            if (GameCanvas.actorImages[tmpImageId] == null)
                GameCanvas.actorImages[tmpImageId] = Engine.ImageLoader.loadImage("/m_s_image/Actor" + tmpImageId + ".png");
        }
    }

    /**
     * Frees what belongs to the current screen before the next one loads: actor sheets 10 and up,
     * the splash, the muster image and Engine.Screen's resources, followed by a GC request. With
     * true, battle frames go through BattleManager.releaseFrames; with false, every anim's image
     * is nulled instead. Sheets 0 to 9, the title, icon, number and HP-frame images are kept.
     */
    public static void releaseImages(boolean releaseActorFrames)
    {
        for (int i = 10; i < actorImages.length; i++) GameCanvas.actorImages[i] = null;
        GameCanvas.splashImage = null;

        if (releaseActorFrames) BattleManager.releaseFrames();
        else for (int i = 0; i < GameBase.anims.length; i++) GameBase.anims[i].image = null;
        GameBase.musterAnim.image = null;
        Engine.Screen.release();
        System.gc();
    }

    /**
     * Frame loop. Each pass polls keys, stops once GameBase.state is 0 or below, counts down
     * skipFrames, stamps frameStart and repaints, then waits out the rest of the frame. After the
     * loop ends, the MIDlet is destroyed.
     */
    public final void run()
    {
        Thread.yield();

        while (true)
        {
            GameMode.pollKeys();
            // State is checked after polling and before painting. The frame that sets state 0
            // (main menu exit) is therefore still painted, and the next pass leaves the loop.
            if (GameBase.state <= 0) break;
            Thread.yield();

            // skipFrames counts down once per loop. resetInput sets it to hold off input after a
            // transition.
            if (GameBase.skipFrames > 0) --GameBase.skipFrames;
            GameBase.frameStart = System.currentTimeMillis();     // 设定当前帧时间戳
            ((Canvas)cMIDlet.canvas).repaint();
            ((Canvas)cMIDlet.canvas).serviceRepaints();
            long t;
            // Each frame waits until 80 ms have passed since frameStart, which is about 12 frames
            // per second. The t >= 0 test ends the wait if the clock reads earlier than frameStart.
            do { Thread.yield(); }
            while ((t = System.currentTimeMillis() - GameBase.frameStart) < 80L && t >= 0L);
        }
        cMIDlet.instance.destroyApp(true);   // 退出游戏
    }

    /**
     * Runs one frame of logic and drawing. It first derives edge presses, then exposes g to the
     * helpers through GameBase.graphics, runs the handler for the current state, and finally
     * clears per-frame input. Any exception is printed and ends the frame at that point.
     */
    public final void paint(Graphics g)
    {
        // 按键分析
        GameBase.keyPressed = ~GameBase.lastKeyState & GameBase.keyState;
        GameBase.lastKeyState = GameBase.keyState;
        GameBase.graphics = g;
        Engine.Painter.resetClip(g);

        try
        {
            // 处理游戏暂停效果
            if (GameBase.pauseShown)
            {
                // While paused nothing else runs. The screen is blacked out and the title and
                // prompt are drawn above and below a line at y 160.
                Engine.Painter.clear(GameBase.graphics, 0);
                // The line is the prompt width plus 40, centred on the 240-pixel screen. A
                // 120-pixel prompt gives w = 160 and x = (240 - 160) / 2 = 40.
                int w = Engine.FontMetrics.font.stringWidth("按任意键继续") + 40;
                int x = (240 - w) >> 1;
                GameBase.graphics.setColor(0xFFFFFF);
                GameBase.graphics.drawLine(x, 160, x + w, 160);
                Engine.Dialog.drawText(GameBase.graphics, "游戏暂停", -1, 160 - Engine.FontMetrics.lineHeight - 2, 0xFFFFFF, 0xBA0012, 20);
                Engine.Dialog.drawText(GameBase.graphics, "按任意键继续", -1, 162, 0xFFFFFF, 0xBA0012, 20);
                // Same input reset as at the end of paint(), repeated here because this path
                // returns early.
                if (GameBase.keyReleaseFlag != 0) GameBase.keyState = 0;
                GameBase.keyReleaseFlag = 0;
                GameBase.keyHits = 0;
                GameBase.graphics = null;
                return;
            }

            // 处理游戏逻辑
            switch (GameBase.state)
            {
                case 1: // Splash
                    // stateTimer counts frames. Frames 0 to 19 show the first logo and 20 to 39
                    // the second. On frame 40 both logos are dropped, the splash is loaded and the
                    // game moves to state 8. At 80 ms or more per frame, each logo stays up for at
                    // least 1.6 s.
                    if (++GameBase.stateTimer < 20)
                    {
                        GameBase.graphics.setColor(0xFFFFFF);
                        GameBase.graphics.fillRect(0, 0, 240, 320);

                        if (logoStart != null)
                            GameBase.graphics.drawImage(logoStart, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (GameBase.stateTimer < 40)
                    {
                        GameBase.graphics.setColor(0xFFFFFF);
                        GameBase.graphics.fillRect(0, 0, 240, 320);
                        if (logoCompany != null)
                            GameBase.graphics.drawImage(logoCompany, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    } else
                    {
                        logoStart = null;
                        logoCompany = null;
                        System.gc();
                        splashImage = Engine.ImageLoader.loadImage("/UI/splash0.png");
                        Engine.ImageLoader.loadImage("/logo/box.png");
                        // State 8 shows the splash until Engine.KeyInput.ticks(15) is true, then
                        // clears firstEntry and starts start-up loading in state 6.
                        GameBase.state = 8;
                        GameBase.stateTimer = 0;
                        GameCanvas.subState = 0;
                    }
                    break;
                case 2:
                    // State 2 loads a level across several frames; see loadLevel.
                    loadLevel();
                    break;
                case 4: // 显示过场动画
                    System.out.println("FilmID = " + GameCanvas.filmId);
                    break;
                case 5: // 主菜单界面
                    // Main menu over the splash. A translucent strip at y 270 shows one entry,
                    // chapterNames[menuCursor - 1], so menuCursor runs from 1 to 5 rather than
                    // from 0.
                    Engine.Painter.drawImage(GameBase.graphics, splashImage, 0, 0);
                    Engine.Painter.fillAlpha(GameBase.graphics, 0, 270, 240, 22, 0x7F000000);

                    this.blinkTick++;
                    this.blinkTick %= 12;

                    Engine.Dialog.drawText(GameBase.graphics, "<< " + chapterNames[GameBase.menuCursor - 1] + " >>", -1, 270 + ((22 - Engine.FontMetrics.lineHeight) >> 1), 0xEDFFA4, 0x673753, 20);

                    // 49184 is the sum of mapKey's masks for key codes -6 (32768) and -5 (16416),
                    // so either key confirms. Whichever entry is chosen, stateTimer and subState
                    // are left at 0 for the next screen.
                    if (GameCanvas.isKeyHit(49184))
                    {
                        switch (GameBase.menuCursor)
                        {
                            case 1: // 开始游戏
                                // Every slot's summary is read so the save screen can display
                                // them. startingNewGame makes that screen offer load, delete or a
                                // new game instead of saving.
                                for (int j = 0; j < ItemStore.slotUsed.length; ++j)
                                    ItemStore.loadSlotInfo(j);
                                startingNewGame = true;
                                openSaveMenu();
                                break;
                            case 2: // 游戏帮助
                            case 3: // 游戏关于
                                // Help is sub-screen 3 and About is sub-screen 4, which equals
                                // menuCursor + 1 for cursors 2 and 3.
                                openSubScreen(GameBase.menuCursor + 1);
                                break;
                            case 4: // 更多游戏
                                openSubScreen(2);
                                break;
                            case 5: // 退出游戏
                                // State 0 makes run() leave its loop and destroy the MIDlet.
                                GameBase.state = 0; break;
                            default:
                                break;
                        }
                        GameBase.stateTimer = 0;
                        GameCanvas.subState = 0;
                    }

                    // 5140 is left (4112) plus up (1028), and 10560 is right (8256) plus down
                    // (2304), so either key of a pair moves the cursor. It wraps between 1 and
                    // chapterNames.length.
                    if (GameCanvas.isKeyHit(5140)) {--GameBase.menuCursor; if (GameBase.menuCursor < 1) GameBase.menuCursor = chapterNames.length;}
                    else if (GameCanvas.isKeyHit(10560))
                            {++GameBase.menuCursor; if (GameBase.menuCursor > chapterNames.length) GameBase.menuCursor=1;}
                    break;
                case 6:
                    // State 6 loads start-up resources in ten-percent steps, one step per frame;
                    // see drawLoading.
                    drawLoading();
                    break;
                case 7: // 游戏进行流程
                    // Gameplay frame; the first matching case wins. The order is backToMenu,
                    // dialogSelect, story dialog, pending HUD message, HUD confirm, another HUD
                    // overlay, and otherwise normal play. The script does not run under the dialog
                    // or HUD cases. The battle updates only under the last overlay case, which
                    // does not draw the map.
                    if (GameBase.backToMenu) {
                        // Unloads the level, including battle frames, and reloads the splash.
                        // returnState 5 sends screens that leave through returnState, such as
                        // state 16, to the main menu.
                        releaseImages(true);
                        GameCanvas.splashImage = Engine.ImageLoader.loadImage("/UI/splash0.png");
                        StoryScript.showMessage(null);
                        GameBase.returnState = 5;
                        break;}

                    // Values 0 and 2 run a fade and then move on, 0 to 1 and 2 back to -1, once
                    // updateFade returns false. Values 1 and 5 update and draw the battle, then
                    // clear the screen, so only what sceneRunner.process draws stays visible.
                    // Values 3 and 6 draw the frozen map and actors without updating them, and 4
                    // and 7 draw nothing.
                    if (GameCanvas.dialogSelect >= 0)
                    {
                            if (GameCanvas.dialogSelect == 0)
                            {
                                if (!Engine.Painter.updateFade(GameBase.graphics)) GameCanvas.dialogSelect = 1;
                            }
                            else if (GameCanvas.dialogSelect == 1) { battleManager.update(); battleManager.draw(); Engine.Painter.clear(GameBase.graphics, 0); sceneRunner.process(); }
                            else if (GameCanvas.dialogSelect == 2)
                            {
                                Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics); battleManager.draw();
                                if (!Engine.Painter.updateFade(GameBase.graphics)) GameCanvas.dialogSelect = -1;
                            }
                            else if (GameCanvas.dialogSelect == 3) { Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics); battleManager.draw(); }
                            else if (GameCanvas.dialogSelect == 4);
                            else if (GameCanvas.dialogSelect == 5) { battleManager.update(); battleManager.draw(); Engine.Painter.clear(GameBase.graphics, 0); sceneRunner.process(); }
                            else if (GameCanvas.dialogSelect == 6) { Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics); battleManager.draw(); }
                            else if (GameCanvas.dialogSelect == 7);
                    }
                    else if (GameBase.dialogActive) { Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics); battleManager.draw(); GameCanvas.updateDialog(); }
                    else if (flowerHud.hasPending) { Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics); battleManager.draw(); flowerHud.drawMessage(); }
                    else if (flowerHud.detailOpen) { Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics); battleManager.draw(); flowerHud.drawConfirm(); }
                    else if (flowerHud.hasOverlay()) {battleManager.update(); battleManager.draw();}
                    else
                    {
                            // Normal play: script processing comes before the battle update and
                            // script execution after it. Drawing comes last, so the frame shows
                            // the result of both.
                            sceneRunner.process();
                            battleManager.update();
                            sceneRunner.execute();
                            Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics);
                            battleManager.draw();
                    }
                    break;
                case 8:
                    Engine.Painter.drawImage(GameBase.graphics, GameCanvas.splashImage, 0, 0);
                    if (Engine.KeyInput.ticks(15)) {GameBase.state = 6; GameBase.firstEntry = false;}
                    break;
                case 9: // 游戏菜单
                    // The background is drawn only while stateTimer is 0, and stateTimer is then
                    // incremented. The background is either the splash or the frozen battle with
                    // the defeat text. Cursor moves and cancelling the return prompt reset
                    // stateTimer to 0, so the background is drawn again on the next frame.
                    if (GameBase.stateTimer == 0)
                    {
                        if (!GameCanvas.defeatShown) Engine.Painter.drawImage(GameBase.graphics, GameCanvas.splashImage, 0, 0);
                        else
                        {
                            Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics);
                            battleManager.draw();
                            Engine.Dialog.drawText(GameBase.graphics, "游戏失败", -1, 160, 0x000000, 0xFFFFFF, 20);
                            // Levels 303 and 704 label the soft keys differently. The key handling
                            // below is the same for every level.
                            if (GameBase.levelId != 303 && GameBase.levelId != 704) Engine.Dialog.drawSoftKeys(GameBase.graphics, "退出", "继续游戏");
                            else Engine.Dialog.drawSoftKeys(GameBase.graphics, "重新再来", "直接过关");
                        }
                        GameBase.stateTimer++;
                    }

                    if (!GameCanvas.defeatShown)
                    {
                        // The return prompt redraws itself on a black screen every frame. Key
                        // 32768 (code -6) goes to the main menu, and 65536 (code -7) returns to
                        // the list with stateTimer 0 so the background comes back.
                        if (this.confirmReturn)
                        {
                            Engine.Painter.clear(GameBase.graphics, 0);
                            Engine.Dialog.drawText(GameBase.graphics, "确认返回主菜单？", -1, (320 - Engine.FontMetrics.lineHeight) >> 1, 0xFF0000, 0xFFFFFF, 20);
                            Engine.Dialog.drawSoftKeys(GameBase.graphics, "是", "否");
                            if (GameCanvas.isKeyHit(32768))
                            {
                                this.confirmReturn = false;
                                enterMainMenu();
                                break;
                            }
                            if (GameCanvas.isKeyHit(65536))
                            {
                                this.confirmReturn = false;
                                GameBase.stateTimer = 0;
                            }
                            break;
                        }
                        else
                        {
                            // The cursor is 0-based here, unlike the main menu's; openGameMenu
                            // sets it to 0 before entering.
                            String[] menuItems = {"游戏商城","继续游戏","游戏帮助", "回主菜单"};
                            drawMenuList(menuItems,GameBase.menuCursor,true,true);
                            drawPanelButtons(true,false);
                            // These use the keyPressed edge and return false while a dialog or
                            // script is running, unlike isKeyHit.
                            if (GameCanvas.isUpPressed(true))
                            {
                                GameBase.menuCursor--;
                                if (GameBase.menuCursor < 0) GameBase.menuCursor = menuItems.length - 1;
                                GameBase.stateTimer = 0;
                            }
                            if (GameCanvas.isDownPressed(true))
                            {
                                GameBase.menuCursor++;
                                if (GameBase.menuCursor >= menuItems.length) GameBase.menuCursor = 0;
                                GameBase.stateTimer = 0;
                            }

                            if (GameCanvas.isKeyHit(49184))
                            {
                                // 0 opens the exchange list (state 20). 1 releases the menu
                                // images, reloads the level's map and actor sheets, resumes the
                                // battle and unlocks Engine.Screen in state 7. 2 shows help
                                // (sub-screen 3) in state 11. 3 asks for confirmation before
                                // returning to the main menu.
                                switch(GameBase.menuCursor)
                                { case 0: GameBase.state=20;break;
                                  case 1: GameBase.state = 7; GameBase.stateTimer = 0; releaseImages(false); loadMapBackground(GameBase.levelId); BattleManager.resumeBattle(); Engine.Screen.locked = false; break;
                                  case 2: GameBase.state=11;subScreenId=3;break;
                                  case 3: this.confirmReturn=true;break;
                                  default: break;
                                }
                                GameBase.stateTimer = 0;
                                break;
                            }

                            // Key 65536 (code -7) resumes play exactly as entry 1 does.
                            if (GameCanvas.isKeyHit(65536))
                            {
                                    GameBase.state = 7; GameBase.stateTimer = 0; releaseImages(false); loadMapBackground(GameBase.levelId); BattleManager.resumeBattle(); Engine.Screen.locked = false;
                            }
                        }
                    }
                    else
                    {
                        // On defeat, 65536 goes to the main menu, and if loadSlotInfo for the
                        // current slot returns true it also opens the save screen in new-game
                        // mode. The save screen's return state is then 5, because enterMainMenu
                        // has just set the state. 32768 only goes to the main menu.
                        if (GameCanvas.isKeyHit(65536))
                        {
                            enterMainMenu();
                            if (ItemStore.loadSlotInfo(this.saveSlot)) {startingNewGame = true; openSaveMenu();}
                            break;
                        }
                        if (GameCanvas.isKeyHit(32768))
                        {
                            enterMainMenu();
                        }
                    }
                    break;

                case 11: // 帮助、关于界面
                    // Back (0x10000, key code -7) is read from the raw keyPressed edge, so the
                    // input filter does not apply. returnToTitle is true once a level has been
                    // loaded, so help opened from the game menu returns to state 9. From the main
                    // menu it is false and returns to state 5. The page scroll is reset for the
                    // next visit.
                    if ((GameBase.keyPressed & 0x10000) != 0)
                    {
                        if (!this.returnToTitle)
                            GameBase.state = 5;
                        else
                        {
                            GameBase.stateTimer = 0;
                            GameBase.state = 9;
                        }
                        Engine.Dialog.resetScroll();
                        break;
                    }

                    // Sub-screen 2 is a fixed text box with only a back label.
                    if (this.subScreenId == 2)
                    {
                        Engine.Painter.clear(GameBase.graphics, 0);
                        flowerHud.drawTextBox("输入网址game.example登录", 0, 0, 240, 320, 0xFFFFFF);
                        Engine.Dialog.drawSoftKeys(GameBase.graphics, null, "返回");
                        break;
                    }

                    if (this.subScreenId == 4)
                    {
                        // About (4) and help (3) are scrolled text pages. Left or up scrolls one
                        // way and right or down the other.
                        Engine.Dialog.drawScrollPage(GameBase.graphics, GameText.aboutText, 120, 30, 320, null, null);
                        Engine.Dialog.drawText(GameBase.graphics, "< 游戏关于 >", -1, (30 - Engine.FontMetrics.lineHeight) >> 1, 0xEDFFA4, 0x693752, 20);

                        if (GameCanvas.isKeyHit(5140)) Engine.Dialog.scrollUp();
                        if (GameCanvas.isKeyHit(10560)) Engine.Dialog.scrollDown();
                        break;
                    }

                    if (this.subScreenId == 3)
                    {
                        Engine.Dialog.drawScrollPage(GameBase.graphics, GameText.helpText, 120, 30, 320, null, null);
                        Engine.Dialog.drawText(GameBase.graphics, "< 游戏帮助 >", -1, (30 - Engine.FontMetrics.lineHeight) >> 1, 0xEDFFA4, 0x693752, 20);

                        if (GameCanvas.isKeyHit(5140)) Engine.Dialog.scrollUp();
                        if (GameCanvas.isKeyHit(10560)) Engine.Dialog.scrollDown();
                    }
                    break;
                // Shop: every frame redraws the splash and then the panel for the current
                // shopState.
                case 14: // 游戏商城界面
                    Engine.Painter.drawImage(GameBase.graphics, GameCanvas.splashImage, 0, 0);
                    // 0 is the menu, and 1, 2 and 3 are the craft, buy and sell lists. Multiplying
                    // by 10 enters the detail or quantity step (10, 20, 30), and multiplying by 10
                    // again enters the confirmation (100, 200, 300). Back divides by 10, and a
                    // finished result message divides by 100, which returns to the list.
                    switch (this.shopState)
                    {
                        case 0:
                            {
                                String[] items = this.shopMenuItems;
                                drawMenuList(items,this.shopCursor,true,true);
                                if (GameCanvas.isKeyHit(49184))
                                {
                                    // The last entry leaves the shop. The level's map and actors
                                    // are reloaded and the battle is resumed in state 7.
                                    if (this.shopCursor == items.length - 1)
                                    {
                                        releaseImages(false);
                                        loadMapBackground(GameBase.levelId);
                                        BattleManager.resumeBattle();
                                        GameBase.state = 7;
                                        break;
                                    }
                                    // Cursor 0, 1 and 2 become shopState 1, 2 and 3. States 2 and
                                    // 3 first build itemIds from the item tables.
                                    this.shopState = this.shopCursor + 1;
                                    switch (this.shopState)
                                    {
                                        case 2:collectCraftItems();break;
                                        case 3:collectOwnedItems();break;
                                        default: break;
                                    }
                                    break;
                                }
                                if (GameCanvas.isKeyHit(65536))
                                {
                                    releaseImages(false);
                                    loadMapBackground(GameBase.levelId);
                                    BattleManager.resumeBattle();
                                    GameBase.state = 7;
                                    break;
                                }

                                if (GameCanvas.isKeyHit(5140))
                                {this.shopCursor--;if (this.shopCursor < 0) this.shopCursor = items.length - 1; break;}
                                if (GameCanvas.isKeyHit(10560))
                                {this.shopCursor++;if (this.shopCursor >= items.length) this.shopCursor = 0;}
                            }
                            break;
                        case 1:
                            {
                                int tmpX = 32;
                                int tmpY = 56;
                                Engine.Painter.fillPanel(GameBase.graphics, tmpX, tmpY, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
                                drawPanelButtons(true,true);
                                Engine.Painter.fillPanel(GameBase.graphics, tmpX+17, tmpY+72, 140, 24, new int[]{0x414975, 0x7DBAB4});
                                flowerHud.drawFrame(0, 0, 35);

                                Engine.Painter.drawNumber(GameBase.graphics,GameCanvas.moneyNumImage, ItemStore.crystals, tmpX + 92, tmpY + 192,7,7,2);
                                int flag;
                                // The first of flag bits 0x80, 0x100, 0x200 and 0x400 that is set
                                // on the crafted item picks frame 29, 30, 31 or 32. With none of
                                // them set, no frame is drawn.
                                if (((flag = ItemStore.itemFlags(ItemStore.craftResult(flowerHud.selection()))) & 0x80) != 0) flowerHud.drawFrame(65, 42, 29);
                                else if ((flag & 0x100) != 0) flowerHud.drawFrame(65, 42, 30);
                                else if ((flag & 0x200) != 0) flowerHud.drawFrame(65, 42, 31);
                                else if ((flag & 0x400) != 0) flowerHud.drawFrame(65, 42, 32);
                                flowerHud.drawItemList(GameBase.graphics, ItemStore.craftList(), tmpX + 15, tmpY + 97, 145, 78);
                                flowerHud.drawCaption(ItemStore.craftName(flowerHud.selection()), tmpX+17 + 2, (tmpY+72), 136, 24, 0x46314F);
                                // Back clears itemIds, the cursor and the typed text, so the next
                                // list starts fresh.
                                if (GameCanvas.isKeyHit(65536))
                                {this.itemIds = null; this.shopState = 0; flowerHud.resetCursor(); flowerHud.resetText();flowerHud.resetText(); Engine.Dialog.setTyping(false); break;}
                                if (GameCanvas.isKeyHit(49184))
                                {this.shopState = this.shopState * 10; flowerHud.resetText();Engine.Dialog.setTyping(false); break;}

                                // 1028 is the whole mask mapKey returns for code -1 and includes
                                // digit 2's bit (4). 2304 likewise includes digit 8's bit (256).
                                // So the digit keys also move the cursor.
                                if (GameCanvas.isKeyHit(1028))
                                {flowerHud.moveUp(); flowerHud.resetText(); Engine.Dialog.setTyping(false); break;}
                                if (GameCanvas.isKeyHit(2304))
                                {flowerHud.moveDown(); flowerHud.resetText(); Engine.Dialog.setTyping(false);}
                            }
                            break;
                        case 2:	// 获得物品列表
                            drawShopList(32, 56);
                            if (GameCanvas.isKeyHit(65536))
                            {this.itemIds = null; this.shopState = 0; flowerHud.resetCursor(); flowerHud.resetText();Engine.Dialog.setTyping(false); break;}
                            if (GameCanvas.isKeyHit(49184))
                            {this.shopState = this.shopState * 10; break;}
                            if (GameCanvas.isKeyHit(1028))
                            {flowerHud.moveUp(); flowerHud.resetText(); Engine.Dialog.setTyping(false); break;}
                            if (GameCanvas.isKeyHit(2304))
                            {flowerHud.moveDown(); flowerHud.resetText(); Engine.Dialog.setTyping(false);}
                            break;
                        case 3:	// 卖出物品列表
                            drawSellList(32, 56);
                            if (GameCanvas.isKeyHit(65536))
                            {this.itemIds = null; this.shopState = 0; flowerHud.resetCursor(); flowerHud.resetText();Engine.Dialog.setTyping(false); break;}
                            // The sell list advances only when at least one owned item is listed.
                            if (GameCanvas.isKeyHit(49184))
                            {if (this.itemIds != null && this.itemIds.length > 0) this.shopState = this.shopState * 10; break;}
                            if (GameCanvas.isKeyHit(1028))
                            {flowerHud.moveUp(); flowerHud.resetText(); Engine.Dialog.setTyping(false); break;}
                            if (GameCanvas.isKeyHit(2304))
                            {flowerHud.moveDown(); flowerHud.resetText(); Engine.Dialog.setTyping(false);}
                            break;
                        case 10:
                            // Recipe detail. A second confirm goes to 100 to ask before crafting,
                            // and back returns to 1.
                            Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
                            drawPanelButtons(true,true);

                            flowerHud.drawFrame(0, 0, 80);
                            flowerHud.drawFrame(0, 0, 81);
                            Engine.Painter.drawNumber(GameBase.graphics,GameCanvas.moneyNumImage, ItemStore.crystals, 124, 248,7,7,2);
                            flowerHud.drawTextBox(ItemStore.craftText(flowerHud.selection()), 49, 90, 141, 137, 0xF8F798);
                            if (GameCanvas.isKeyHit(65536))
                            {this.shopState = this.shopState / 10; flowerHud.resetText();Engine.Dialog.setTyping(false); break;}
                            if (GameCanvas.isKeyHit(49184))
                            {this.shopState = this.shopState * 10; flowerHud.resetText();Engine.Dialog.setTyping(false);}
                            break;
                        case 20:
                            drawShopList(32, 56);
                            updateQuantity(0);
                            break;
                        case 30:
                            drawSellList(32, 56);
                            updateQuantity(1);
                            break;
                        case 100:
                            Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});

                            drawPanelButtons(true,true);
                            // While the result message is up, it is advanced. When updateMessage
                            // returns true, the state returns from 100 to 1.
                            if (GameBase.dialogActive)
                            {
                                if (flowerHud.updateMessage(176)) this.shopState = this.shopState / 100;
                                break;
                            }
                            switch (flowerHud.confirm("是否合成装备？", "是", "否"))
                            {
                                case 1:
                                    // A false result from craft shows the missing-materials
                                    // message. The selection stays, so the player can retry after
                                    // the message closes.
                                    if (ItemStore.craft(flowerHud.selection())) flowerHud.showMessage("合成成功。");
                                    else flowerHud.showMessage("合成失败，材料不足。");
                                    flowerHud.resetText();Engine.Dialog.setTyping(false);
                                    break;
                                case 2:
                                    this.shopState = this.shopState / 100; flowerHud.resetText();Engine.Dialog.setTyping(false);
                                    break;
                                default: break;
                            }
                            break;
                        case 200:
                            drawShopList(32, 56);
                            confirmTrade(0);
                            break;
                        case 300:
                            drawSellList(32, 56);
                            confirmTrade(1);
                            break;
                        default:
                            break;
                    }
                break;
                case 16:
                    Engine.Painter.drawImage(GameBase.graphics, splashImage, 0, 0);
                    // State 16 shows a notice over the splash. When drawNotice returns true,
                    // control goes to returnState. Back asks the notice to skip.
                    if (Engine.Dialog.drawNotice(GameBase.graphics)) {GameBase.state = GameBase.returnState; break;}
                    if (GameCanvas.isKeyHit(65536)) Engine.Dialog.skipNotice();
                    break;
                // Item menus. The current sub-menu is drawn first. Its keys are handled
                // afterwards, and only when no HUD message or dialog is showing.
                case 17: // 各种菜单界面
                    // 界面绘图
                    Engine.Painter.drawImage(GameBase.graphics, splashImage, 0, 0);
                    // subMenu values: 0 main panel, 1 stats, 2 and 20 item panel, 3 inventory, 30
                    // use-item prompt, 4 quest panel, 5 current quest, 200 element assignment.
                    // Multiplying enters a prompt and dividing leaves it.
                    switch (GameBase.subMenu)
                    {
                        case 0:flowerHud.drawMainPanel(32, 56); break;
                        case 1:
                            {
                                Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
                                GameBase.graphics.setColor(0x689068);
                                GameBase.graphics.fillRect(48, 132, 142, 51);
                                GameBase.graphics.setColor(0x7DBAB4);
                                GameBase.graphics.fillRect(111, 105, 79, 26);
                                drawPanelButtons(false,true);

                                flowerHud.drawFrame(0, 0, 17);
                                Engine.Painter.resetClip(GameBase.graphics);

                                GameBase.graphics.setColor(0x789E37);
                                GameBase.graphics.fillRect(78, 196, 36, 4);
                                GameBase.graphics.fillRect(144, 216, 36, 4);
                                GameBase.graphics.fillRect(78, 216, 36, 4);
                                GameBase.graphics.fillRect(144, 196, 36, 4);

                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.level(0), 162, 93,7,7,2);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.crystals, 124, 248,7,7,2);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.attack(0), 95,191,7,7,2);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.defense(0), 95,211,7,7,2);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.agility(0), 161,191,7,7,2);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.luck(0), 161,211,7,7,2);

                                Engine.Painter.drawIcon(GameBase.graphics,moneyNumImage, 147, 123, 7,7, 70,0);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.playerHp(0), 146, 123, 7,7, 1);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.playerMaxHp(0), 155, 123, 7,7, 0);
                                // Each bar is drawn as its empty part, filled in from the right
                                // end. With HP 30 of 60, p = 48 - 48 * 30 / 60 = 24, covering x
                                // 163 to 187. Integer division truncates the filled part, so the
                                // empty part rounds up.
                                int p = 48 - 48 * ItemStore.playerHp(0) / ItemStore.playerMaxHp(0);
                                Engine.Painter.fillPanel(GameBase.graphics, 187 - p, 111, p, 7, new int[]{0x272800, 0x124C6E});

                                Engine.Painter.drawIcon(GameBase.graphics,moneyNumImage, 127, 141, 7,7, 70,0);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.playerMp(0), 126, 141, 7,7, 1);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.playerMaxMp(0), 135, 141, 7,7, 0);
                                p = 98 - 98 * ItemStore.playerMp(0) / ItemStore.playerMaxMp(0);
                                Engine.Painter.fillPanel(GameBase.graphics, 176 - p, 133, p, 7, new int[]{0x272800, 0x124C6E});

                                Engine.Painter.drawIcon(GameBase.graphics,moneyNumImage, 127, 157, 7,7, 70,0);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.energy(0), 126, 157, 7,7, 1);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.maxEnergy(0), 135, 157, 7,7, 0);
                                p = 98 - 98 * ItemStore.energy(0) / ItemStore.maxEnergy(0);
                                Engine.Painter.fillPanel(GameBase.graphics, 176 - p, 149, p, 7, new int[]{0x272800, 0x124C6E});

                                Engine.Painter.drawIcon(GameBase.graphics,moneyNumImage, 127, 173, 7,7, 70,0);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, ItemStore.experience(), 126, 173, 7,7, 1);
                                Engine.Painter.drawNumber(GameBase.graphics,moneyNumImage, 50, 135, 173, 7,7, 0);
                                // Experience is measured against a fixed 50. With 10 experience, p
                                // = 98 - 98 * 10 / 50 = 98 - 19 = 79.
                                p = 98 - 98 * ItemStore.experience() / 50;
                                Engine.Painter.fillPanel(GameBase.graphics, 176 - p, 165, p, 7, new int[]{0x272800, 0x124C6E});
                            }
                            break;
                        case 200: // 道具子菜单
                            {
                                Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
                                drawPanelButtons(true,true);

                                Engine.Painter.fillPanel(GameBase.graphics, 49, 128, 140, 24, new int[]{0x414975, 0x7DBAB4});
                                flowerHud.drawFrame(0, 0, 28);
                                int flag;
                                // Same flag-to-frame choice as the craft screen, applied to the
                                // element at the current selection.
                                if (((flag = ItemStore.itemFlags(ItemStore.itemAt(0, flowerHud.selection()))) & 0x80) != 0) flowerHud.drawFrame(66, 42, 29);
                                else if ((flag & 0x100) != 0) flowerHud.drawFrame(66, 42, 30);
                                else if ((flag & 0x200) != 0) flowerHud.drawFrame(66, 42, 31);
                                else if ((flag & 0x400) != 0) flowerHud.drawFrame(66, 42, 32);
                                flowerHud.drawCategoryList(GameBase.graphics, 0, ItemStore.elementCount(), 47, 153, 145, 78);
                                flowerHud.drawCaption(ItemStore.itemDescription(ItemStore.itemAt(0, flowerHud.selection()), 0, false, false), 51, 128, 136, 24, 0x46314F);
                            }
                            break;
                        case 2:
                        case 20:
                            flowerHud.drawItemPanel(32, 56);
                            break;
                        case 3:
                        case 30:
                            {
                                Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
                                drawPanelButtons(true,true);
                                // topOffset is the inventory category (0 elements, 1 props, 2
                                // materials). It also shifts the header frame from 58 to 60.
                                flowerHud.drawFrame(0, 0, 58 + flowerHud.topOffset);
                                Engine.Painter.drawNumber(GameBase.graphics,GameCanvas.moneyNumImage, ItemStore.crystals, 124, 248,7,7,2);
                                int tmpOffset = flowerHud.topOffset;
                                switch (tmpOffset)
                                {
                                    case 0: flowerHud.drawCategoryList(GameBase.graphics, tmpOffset, ItemStore.elementCount(), 47, 149, 145, 78);break;
                                    case 1: flowerHud.drawCategoryList(GameBase.graphics, tmpOffset, ItemStore.propCount(), 47, 149, 145, 78);break;
                                    case 2: flowerHud.drawCategoryList(GameBase.graphics, tmpOffset, ItemStore.materialCount(), 47, 149, 145, 78);break;
                                    default: break;
                                }
                                if (GameBase.dialogActive) {flowerHud.updateMessage(176); break;}
                                // 30 is the use prompt; itemAt(1, ...) reads from the prop list.
                                if (GameBase.subMenu == 30)
                                {
                                    switch (flowerHud.confirm("是否使用" + ItemStore.itemName(ItemStore.itemAt(1,flowerHud.selection())) + "？", "是", "否"))
                                    {
                                        case 1:
                                            // Using an item may remove it from the prop list, so
                                            // the cursor is checked against the new count just
                                            // below.
                                            ItemStore.useItem(0, ItemStore.itemAt(1,flowerHud.selection()));
                                            // Using an item can shrink the prop list, so the
                                            // cursor is reset when the selection reaches its new
                                            // count.
                                            if (flowerHud.selection() >= ItemStore.propCount())
                                                flowerHud.resetCursor();
                                            // Divides 30 back to 3 before the success message is
                                            // shown.
                                            GameBase.subMenu /= 10;
                                            flowerHud.showMessage("使用成功。");
                                            flowerHud.resetText();Engine.Dialog.setTyping(false);
                                            break;
                                        case 2:
                                            GameBase.subMenu /= 10;
                                            flowerHud.resetText();Engine.Dialog.setTyping(false);
                                            break;
                                        default: break;
                                    }
                                    break;
                                }
                                // A negative itemAt marks an empty position, and the category's
                                // "no items" text is shown instead.
                                if (ItemStore.itemAt(tmpOffset ,flowerHud.selection())<0)
                                    flowerHud.drawDescription(new String[]{"无元素物品信息","无道具物品信息","无材料物品信息"}[tmpOffset], 140, 48, 89);
                                else flowerHud.drawDescription(ItemStore.itemDescription(ItemStore.itemAt(tmpOffset,flowerHud.selection()), 0, true, true), 140, 48, 89);
                            }
                            break;
                        case 4:
                            flowerHud.drawQuestPanel(32, 56);
                            break;
                        case 5:
                            Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
                            drawPanelButtons(false,true);
                            flowerHud.drawFrame(0, 0, 20);

                            if (ItemStore.questId >= 0) flowerHud.drawTextBox("任务内容：" + ItemStore.questText(ItemStore.questId), 58, 93, 122, 136, 0xFFFFFF);
                            else  flowerHud.drawTextBox("无任务：", 58, 93, 122, 136, 0xFFFFFF);
                            break;
                        default:
                            break;
                    }

                    // A pending HUD message takes the frame, so a key that closes the message is
                    // not also applied to the panel underneath.
                    if (flowerHud.hasPending) flowerHud.drawMessage();
                    else if (!GameBase.dialogActive)
                    {
                        sceneRunner.process();
                        switch (GameBase.subMenu)
                        {
                            case 0: flowerHud.handleMainPanel(); break;
                            case 1: if (GameCanvas.isKeyHit(65536)) GameBase.subMenu=0;break;
                            case 2:
                            case 20:
                                flowerHud.handleItemPanel(); break;
                            case 3:
                                if (GameCanvas.isKeyHit(65536))
                                    {flowerHud.resetText();Engine.Dialog.setTyping(false);flowerHud.resetCursor(); GameBase.subMenu=0;}
                                else if (GameCanvas.isKeyHit(0x8000 | 0x4020))
                                {
                                    // Only props can be used, and only when at least one is held.
                                    if (flowerHud.topOffset == 1 && ItemStore.propCount() > 0)
                                    {flowerHud.resetText();Engine.Dialog.setTyping(false); GameBase.subMenu=GameBase.subMenu*10;}
                                }
                                else if (GameCanvas.isKeyHit(1028))
                                    {flowerHud.resetText();Engine.Dialog.setTyping(false); flowerHud.moveUp();}
                                else if (GameCanvas.isKeyHit(2304))
                                    {flowerHud.resetText();Engine.Dialog.setTyping(false); flowerHud.moveDown();}
                                else if (GameCanvas.isKeyHit(4112))
                                {
                                    // Left and right move topOffset between 0 and 2 without
                                    // wrapping, and reset the cursor for the new list.
                                    if (flowerHud.topOffset > 0) flowerHud.topOffset--;
                                    flowerHud.resetText();Engine.Dialog.setTyping(false); flowerHud.resetCursor();
                                }
                                else if (GameCanvas.isKeyHit(8256))
                                {
                                    if (flowerHud.topOffset < 2) flowerHud.topOffset++;
                                    flowerHud.resetText();Engine.Dialog.setTyping(false); flowerHud.resetCursor();
                                }
                            break;
                            case 4:
                                flowerHud.handleQuestPanel(); break;
                            case 5:
                                if (GameCanvas.isKeyHit(65536))
                                    {flowerHud.resetText();Engine.Dialog.setTyping(false);flowerHud.resetCursor(); GameBase.subMenu=0;}
                                break;
                            case 200:
                                if (GameCanvas.isKeyHit(65536))
                                    {flowerHud.resetText();Engine.Dialog.setTyping(false);flowerHud.resetCursor(); GameBase.subMenu/=100; break;}
                                if (GameCanvas.isKeyHit(0x8000 | 0x4020))
                                {
                                    // Assigns the selected element to the slot held in
                                    // enhanceCursor, then returns from 200 to 2 (200 / 100).
                                    ItemStore.assignItem(flowerHud.enhanceCursor, flowerHud.selection());
                                    flowerHud.resetText();Engine.Dialog.setTyping(false);flowerHud.resetCursor();
                                    GameBase.subMenu/=100;
                                    break;
                                }
                                else if (GameCanvas.isKeyHit(1028))
                                {flowerHud.resetText();Engine.Dialog.setTyping(false); flowerHud.moveUp();}
                                else if (GameCanvas.isKeyHit(2304))
                                {flowerHud.resetText();Engine.Dialog.setTyping(false); flowerHud.moveDown();}
                                break;
                            default:
                                break;
                        }
                    }
                break;
            case 18: // 存档界面
                // State 18 is the save-slot screen; see updateSaveMenu.
                updateSaveMenu();
                break;
            case 51:  // 奖励转盘
                // State 51 is the reward reel that enterMining sets up.
                this.updateMiningScreen();
                break;
            case 19:  // 关卡选择界面
                // Stage select. The four stage names are listed, and stageIndex wraps from 0 to 3.
                // A queued dialog runs first, then a pending HUD message, then the difficulty
                // prompt, and only then the list keys.
                Engine.Painter.fillPanel(GameBase.graphics, 0, 0, 240, 320, new int[]{0x1B221F, 0xDBF9EC});
                drawMenuList(GameText.stageNames, ItemStore.stageIndex,true,false);

                if (GameBase.dialogActive){updateDialog();break;}
                if (flowerHud.hasPending) flowerHud.drawMessage();
                else if (craftPending)
                {
                    int tmpCur=0;
                    // Mode 1 asks through choose, and a positive result starts the level. Modes 2
                    // and 3 draw three 46-pixel buttons at x 46, 92 and 138 and handle their own
                    // keys. A confirm sets tmpCur to 1, 2 or 3, and difficulty becomes tmpCur - 1.
                    switch (ItemStore.stageModes[ItemStore.stageIndex])
                    {
                        case 1: tmpCur = flowerHud.choose("简单", "普通"); break;
                        case 2:
                        case 3:
                        Engine.Painter.fillPanel(GameBase.graphics, 38, 139, 164, 42,new int[]{ 0x1B221F, 0xDBF9EC});
                        Engine.Painter.fillPanel(GameBase.graphics, 41, 142, 158, 36, new int[]{0xDBF9EC, 0x73AFA4});
                                if (flowerHud.dialogSelection == 0) Engine.Painter.fillPanel(GameBase.graphics, 46, 149, 46, 25, new int[]{0x000000, 0xC0BB92});
                                else if (flowerHud.dialogSelection == 1) Engine.Painter.fillPanel(GameBase.graphics, 46+46, 149, 46, 25, new int[]{0x000000, 0xC0BB92});
                                else if (flowerHud.dialogSelection == 2) Engine.Painter.fillPanel(GameBase.graphics, 46+46+46, 149, 46, 25, new int[]{0x000000, 0xC0BB92});
                                Engine.Dialog.drawButtonText(GameBase.graphics, "简单", 46 + ((46 - Engine.FontMetrics.font.stringWidth("简单")) >> 1), 149 + ((25 - Engine.FontMetrics.lineHeight) >> 1), 0xE8D75F, 0x46314F, 20);
                                Engine.Dialog.drawButtonText(GameBase.graphics, "普通", 92 + ((46 - Engine.FontMetrics.font.stringWidth("普通")) >> 1), 149 + ((25 - Engine.FontMetrics.lineHeight) >> 1), 0xE8D75F, 0x46314F, 20);
                                Engine.Dialog.drawButtonText(GameBase.graphics, "疯狂", 138 + ((46 - Engine.FontMetrics.font.stringWidth("疯狂")) >> 1), 149 + ((25 - Engine.FontMetrics.lineHeight) >> 1), 0xE8D75F, 0x46314F, 20);

                                if (GameCanvas.isKeyHit(0x8000 | 0x4020))
                                {
                                    flowerHud.resetText();Engine.Dialog.setTyping(false);
                                    // dialogSelection is reset to 0 on confirm, so the next prompt
                                    // starts on "简单".
                                    if (flowerHud.dialogSelection == 0) {flowerHud.dialogSelection = 0; tmpCur = 1;}
                                    else if (flowerHud.dialogSelection == 1) {flowerHud.dialogSelection = 0; tmpCur = 2;}
                                    else {flowerHud.dialogSelection = 0;tmpCur = 3;}
                                    break;
                                }
                                if (GameCanvas.isKeyHit(4112))
                                {
                                    if (flowerHud.dialogSelection > 0) flowerHud.dialogSelection--;
                                }
                                else if (GameCanvas.isKeyHit(8256) && flowerHud.dialogSelection < 2)
                                {
                                    flowerHud.dialogSelection++;
                                }
                                // Reached only on frames without a confirm, so the level can start
                                // only on the frame the choice is confirmed.
                                tmpCur = 0;
                        break;
                        default: break;
                    }

                    // Level ids are a base of 100, 200, 400 or 700 plus 1: stage index 2 starts
                    // level 401. levelStep 1 and state 2 start loadLevel.
                    if (tmpCur > 0) {ItemStore.difficulty = tmpCur - 1; GameBase.levelId = (new int[]{100,200,400,700})[ItemStore.stageIndex] + 1; GameBase.levelStep = 1; craftPending = false;
                    GameBase.state = 2;
                    }

                    // Back closes the difficulty prompt without starting anything.
                    if (GameCanvas.isKeyHit(65536)) {craftPending = false;}
                }
                else
                {
                    sceneRunner.process();
                    // List keys are ignored while a script is running.
                    if (!GameBase.scriptBusy)
                    {
                        if (GameCanvas.isKeyHit(49184))
                        {
                            // A stageLocked entry of 0 means playable. A positive stageModes entry
                            // needs the difficulty prompt, and otherwise the stage starts at
                            // difficulty 0.
                            if (ItemStore.stageLocked[ItemStore.stageIndex] == 0)
                            {
                                if (ItemStore.stageModes[ItemStore.stageIndex] > 0)
                                    craftPending = true;
                                else // 普通模式
                                {
                                    ItemStore.difficulty=0;
                                    GameBase.levelId = (new int[]{100,200,400,700})[ItemStore.stageIndex] + 1;
                                    GameBase.levelStep = 1;
                                    GameBase.state = 2;
                                }
                            }
                            else flowerHud.queueMessage("关卡未激活");
                        }
                        else if (GameCanvas.isKeyHit(5140))
                        {
                            ItemStore.stageIndex--;
                            if (ItemStore.stageIndex < 0) ItemStore.stageIndex = 3;
                        }
                        else if (GameCanvas.isKeyHit(10560))
                        {
                            ItemStore.stageIndex++;
                            if (ItemStore.stageIndex >= 4) ItemStore.stageIndex = 0;
                        }
                    }
                }
                break;
        // Exchange list opened from the game menu. Entries 0 to 3 call GameMode.exchange with 3,
        // 1, 2 and 4. Back returns to the game menu and resets the cursor.
        case 20: // Menu
            Engine.Painter.drawImage(GameBase.graphics, splashImage, 0, 0);
            drawMenuList(mainMenuItems,menuIndex,true,true);
            if (GameCanvas.isUpPressed(true))
                {menuIndex--;if (menuIndex<0) menuIndex=mainMenuItems.length-1;}
            if (GameCanvas.isDownPressed(true))
                {menuIndex++;if (menuIndex >= mainMenuItems.length) menuIndex=0;}

            if (GameCanvas.isKeyHit(49184))
            {
                switch(menuIndex)
                {
                    case 0: GameMode.exchange(3);break;
                    case 1: GameMode.exchange(1);break;
                    case 2: GameMode.exchange(2);break;
                    case 3: GameMode.exchange(4);break;
                    default: break;
                }
            }
            else if (GameCanvas.isKeyHit(65536))
            {GameBase.state=9; menuIndex=0;}

            break;
        default:
            break;
            }

            // End of every frame. Held keys in keyState survive unless a release was flagged
            // during the frame. keyHits is cleared so a hit is seen by one paint only, and
            // graphics is nulled so the Graphics is not held after paint returns.
            if (GameBase.keyReleaseFlag != 0) GameBase.keyState = 0;
            GameBase.keyReleaseFlag = 0;
            GameBase.keyHits = 0;
            GameBase.graphics = null;
        }
        catch (Exception e){e.printStackTrace(); return;}
    }

    private void loadLevel()
    {
        // Step 0 resets the battle, HUD flags, score, dialog target and per-level items, then
        // starts a fade-out. Step 1 waits for the fade to end. Step 2 draws a loading tip. Step 3
        // does the heavy loading. Step 4 starts the level's story. Step 5 waits for any opening
        // dialog and then fades in. Step 8 draws the level until the fade ends. Step 9 enters
        // state 7 and resets loadStep for the next level.
        if (this.loadStep == 0)
        {
            Engine.Screen.locked = false;
            BattleManager.resetBattle();

            GameCanvas.dialogTarget = -1;
            // Marks that a level has been entered, so help opened later returns to the game menu
            // rather than to the main menu.
            this.returnToTitle = true;
            GameBase.levelScore=0;
            GameCanvas.defeatShown = false;
            GameBase.aiEnabled = true;

            flowerHud.damageShown = false;

            flowerHud.showDamage(-1, -1);
            ItemStore.prepareLevel(false);
            flowerHud.resetText();
            Engine.Dialog.setTyping(false);
            flowerHud.setFlowerPhase(0, 0);
            Engine.Painter.fadeOut();
            this.loadStep = 1;

        }
        else if (this.loadStep == 1)
        {
            // updateFade returns false once the fade has finished.
            if (!Engine.Painter.updateFade(GameBase.graphics)) this.loadStep = 2;
        }
        else if (this.loadStep == 2)
        {
            Engine.Painter.clear(GameBase.graphics, 0);
            Engine.Painter.fillPanel(GameBase.graphics, 0, 92, 240, 110, new int[]{0x1B221F, 0xDBF9EC});
            Engine.Painter.fillPanel(GameBase.graphics, 1, 93, 238, 108, new int[]{0xDBF9EC, 0x73AFA4});
            Engine.Dialog.drawText(GameBase.graphics, "小提示：", -1,97,0xEDFFA4, 0x611700, 20);
            // Tip lines wrap at the number of '进'-wide characters that fit in 240 pixels, minus
            // one; 16-pixel glyphs give 14 per line. musterFrame picks the tip and cycles, so the
            // next load shows the next tip.
            String[] items = Engine.Dialog.wrap(GameText.tips[this.musterFrame],240/Engine.FontMetrics.font.stringWidth("进")-1);
            for (int i = 0; i < items.length; i++)
                Engine.Dialog.drawText(GameBase.graphics, items[i], -1, 121 + 24 * i, 0xE8D75F, 0x46314F, 20);
            Engine.Dialog.drawText(GameBase.graphics, "装载中......", -1, 300, 0xFFFFFF, 0, 20);
            this.musterFrame++;this.musterFrame %= GameText.tips.length;
            // Drawing happens in this step and loading in the next, so the tip screen is painted
            // before the long step runs.
            this.loadStep = 3;
        }
        else if (this.loadStep == 3)
        {
            // Input is cleared and skipFrames set to 3, so key state from the loading screens is
            // not carried into the level.
            GameCanvas.resetInput(3);
            flowerHud.resetForLevel();
            // Passing true also frees the previous level's battle frames before the new level's
            // data is read.
            releaseImages(true);

            // The script and map data come first, then the camera reset and level data, and then
            // map art and the actor sheets that the loaded actorData names.
            sceneRunner.load(GameBase.levelId);
            Engine.Screen.loadMapData("/m_date/p" + GameBase.levelId + ".DAT");

            GameBase.cameraX = 0;
            GameBase.cameraY = 0;
            BattleManager.loadLevelData();
            loadMapBackground(GameBase.levelId);

            battleManager.init();
            // One battle update runs after init, before the level is first drawn in step 8.
            battleManager.update();

            this.loadStep = 4;
        }
        else if (this.loadStep == 4)
        {
            // A story already running is not replaced. Either way the script executes and
            // processes once, so an opening dialog can begin before step 5 checks for it.
            if (!GameBase.scriptBusy)
                StoryScript.loadStory(GameBase.levelId);
            sceneRunner.execute();
            sceneRunner.process();
            this.loadStep = 5;
        }
        else if (this.loadStep == 5)
        {
            // Step 5 repeats while the opening dialog runs; the fade-in starts only after the
            // dialog closes.
            if (GameBase.dialogActive)
            {
                updateDialog();
            }
            else
            {
                Engine.Painter.fadeIn();
                this.loadStep = 8;
            }
        }
        else if (this.loadStep == 8)
        {
            Engine.Screen.draw(GameBase.cameraX, GameBase.cameraY, GameBase.graphics);
            battleManager.draw();
            if (!Engine.Painter.updateFade(GameBase.graphics)) this.loadStep = 9;
        }
        else if (this.loadStep == 9)
        {
            this.loadStep = 0;
            GameBase.state = 7;
        }
    }

    // 按键码转换为按键位掩码
    public static int mapKey(int keyCode)
    {
        // While the pause overlay is up, any key only dismisses it: the flag is cleared and 0 is
        // returned.
        if (GameBase.pauseShown)
        {
            GameBase.pauseShown = false;
            return 0;
        }
        // Each direction and fire mask also carries its digit's bit: 1028 = 1024 + 4 (digit 2),
        // 2304 = 2048 + 256 (8), 4112 = 4096 + 16 (4), 8256 = 8192 + 64 (6), 16416 = 16384 + 32
        // (5). Tests against these masks therefore match the direction key or its digit. Codes 48
        // to 57 are the digit keys and 35 and 42 are '#' and '*'. Unmapped codes give 0.
        switch (keyCode)
        {
            case -7: return 65536;
            case -6: return 32768;
            case -5: return 16416;
            case -4: return 8256;
            case -3: return 4112;
            case -2: return 2304;
            case -1: return 1028;
            case 35: return 524288;
            case 42: return 262144;
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            default: return 0;
        }
    }

    /**
     * Returns whether keys shares any bit with mask. A match while a filter is active replaces the
     * filter with 1048576, one bit above the '#' mask 524288. No mapped key has that bit, so after
     * one accepted key every filtered check fails until expectKeys is called again.
     */
    private static boolean testKeys(int keys, int mask)
    {
        if ((keys & mask) != 0)
        {
            if (inputMaskLimit > 0) inputMaskLimit = 1048576;
            return true;
        }
        return false;
    }

    /**
     * Tests this frame's accumulated hits, which paint() clears at the end of every frame, under
     * the input filter. Unlike the is*Pressed helpers, it is not blocked by a running dialog or
     * script.
     */
    public static boolean isKeyHit(int mask)
    {
        if (isMasked(mask)) return false;
        return testKeys(GameBase.keyHits, mask);
    }

    /**
     * Same test on keyHits, but without the input filter and without changing it.
     */
    public static boolean isKeyHitRaw(int mask)
    {
        return (GameBase.keyHits & mask) != 0;
    }

    /**
     * Returns false while a dialog, the scene runner or a script is busy. true tests this frame's
     * new presses. false tests lastKeyState, which paint() has already set to the keys currently
     * held. The filter test looks at the whole key set, so any key inside the filter mask lets the
     * check through.
     */
    static boolean isFirePressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = pressed ? GameBase.keyPressed : GameBase.lastKeyState;
            if (isMasked(keys)) return false;
            return testKeys(keys, 16416);
        }
        return false;
    }

    static boolean isDownPressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = pressed ? GameBase.keyPressed : GameBase.lastKeyState;
            if (isMasked(keys)) return false;
            return testKeys(keys, 2304);
        }
        return false;
    }

    /**
     * Up, and the digit helpers below, test only the new presses in keyPressed.
     */
    static boolean isUpPressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 1028);
        }
        return false;
    }

    static boolean isLeftPressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = pressed ? GameBase.keyPressed : GameBase.lastKeyState;
            if (isMasked(keys)) return false;
            return testKeys(keys, 4112);
        }
        return false;
    }

    static boolean isRightPressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = pressed ? GameBase.keyPressed : GameBase.lastKeyState;
            if (isMasked(keys)) return false;
            return testKeys(keys, 8256);
        }
        return false;
    }

    /**
     * Each digit, star and pound helper tests the single bit mapKey gives that key: 2 for '1', 8
     * for '3', 128 for '7', 512 for '9', 1 for '0', 262144 for '*' and 524288 for '#'.
     */
    static boolean isNum1Pressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 2);
        }
        return false;
    }

    static boolean isNum3Pressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 8);
        }
        return false;
    }

    static boolean isNum7Pressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 128);
        }
        return false;
    }

    static boolean isNum9Pressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 512);
        }
        return false;
    }

    static boolean isNum0Pressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 1);
        }
        return false;
    }

    static boolean isStarPressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 262144);
        }
        return false;
    }

    static boolean isPoundPressed(boolean pressed)
    {
        if (!GameBase.dialogActive && !sceneRunner.busy && !GameBase.scriptBusy)
        {
            int keys = GameBase.keyPressed;
            if (isMasked(keys)) return false;
            return testKeys(keys, 524288);
        }
        return false;
    }

    /**
     * Checks with no dialog or script gate and no input filter. 0x4020 is the fire mask 16416.
     */
    static boolean fireKeyState(boolean pressed)
    {
        int keys = pressed ? GameBase.keyPressed : GameBase.lastKeyState;
        return (keys & 0x4020) != 0;
    }

    /**
     * 0x900, 0x404, 0x1010 and 0x2040 are the down, up, left and right masks (2304, 1028, 4112,
     * 8256) written in hex. These read only new presses.
     */
    static boolean downKeyState(boolean pressed)
    {
        return (GameBase.keyPressed & 0x900) != 0;
    }

    static boolean upKeyState(boolean pressed)
    {
        return (GameBase.keyPressed & 0x404) != 0;
    }

    static boolean leftKeyState(boolean pressed)
    {
        return (GameBase.keyPressed & 0x1010) != 0;
    }

    static boolean rightKeyState(boolean pressed)
    {
        return (GameBase.keyPressed & 0x2040) != 0;
    }

    static boolean num7KeyState(boolean pressed)
    {
        return (GameBase.keyPressed & 0x80) != 0;
    }

    static boolean num9KeyState(boolean pressed)
    {
        return (GameBase.keyPressed & 0x200) != 0;
    }

    static boolean num0KeyState(boolean pressed)
    {
        return (GameBase.keyPressed & 1) != 0;
    }

    // 输入过滤：限制期间只放行掩码内的按键
    private static boolean isMasked(int keys)
    {
        // Blocks when a filter is set and keys shares no bit with it. With inputMaskLimit at 0,
        // nothing is blocked.
        return inputMaskLimit > 0 && (inputMaskLimit & keys) == 0;
    }

    /**
     * Creates the 67 anim slots and the matching actorImages array, reading /anim/<i>.anim into
     * each slot in turn. This runs at the 10% step of start-up loading, before anything reads
     * GameBase.anims.
     */
    private void loadAnimations()
    {
        GameBase.anims = new AnimData[67];
        actorImages = new Image[67];
        for (int i = 0; i < 67; i++)
        {
            AnimData anim = new AnimData();
            GameBase.anims[i] = anim;
            loadAnim(i, anim);
        }
    }

    /**
     * Id -1 is used for the muster animation. A missing resource or bad data surfaces as an
     * exception, which is caught here. Only the id is printed, and the AnimData stays as anim.load
     * left it.
     */
    private void loadAnim(int id, AnimData anim)
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/anim/" + id + ".anim"));
            anim.load(stream, id);
            stream.close();
        }
        catch (Exception e)
        {
            System.out.println("LoadAnim:err-ID=" + id);
        }
    }

    /**
     * Reward reel in state 51. Six 22-pixel rows are drawn from slotValues[scrollIndex] onward,
     * shifted up by scrollOffset; a negative value means that many crystals, otherwise it is an
     * item id. mineState 0 waits for start, 1 speeds up, 2 slows down and may stop, and 3 shows
     * the prize and then opens stage select. The prize is the third row, slotValues[2 +
     * scrollIndex].
     */
    private void updateMiningScreen()
    {
        Engine.Painter.drawImage(GameBase.graphics, Engine.Screen.images[2], 0, 0);
        int stageSelection = ItemStore.stageIndex;
        int questLevel = ItemStore.questLevel();
        Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
        flowerHud.drawFrame(0, 0, 68);
        Engine.Painter.setClip(GameBase.graphics, 69, 103, 100, 115);
        for (int i = 0; i < 6; i++)
        {
            if (this.slotValues[i + this.scrollIndex] < 0)
                Engine.Dialog.drawListText(GameBase.graphics, -this.slotValues[i + this.scrollIndex] + "水晶", -1, 104 - this.scrollOffset + ((22 - Engine.FontMetrics.lineHeight) >> 1) + i * 22, 0xC9C4BD, 0x1B221F, 20);
            else
                Engine.Dialog.drawListText(GameBase.graphics, ItemStore.itemName(this.slotValues[i + this.scrollIndex]), -1, 104 - this.scrollOffset + ((22 - Engine.FontMetrics.lineHeight) >> 1) + i * 22, 0xC9C4BD, 0x1B221F, 20);
        }
        flowerHud.drawFrame(0, 0, 69 + this.animFrame);
        switch (this.mineState)
        {
            case 0:
                drawLeftSoftKey("开始", null);
                if (GameCanvas.isKeyHit(49184))
                {
                    this.scrollSpeed = 0;
                    this.mineState = 1;
                    // -1 means no forced prize. The guided step below forces prize value 0,
                    // advances its event counter, and skips the rest of this frame.
                    this.pendingReward = -1;
                    // 引导步骤中固定给出第一项奖励
                    if (ItemStore.eventCounters[10] == 2)
                    {
                        this.pendingReward = 0;
                        ItemStore.eventCounters[10]++;
                        return;
                    }
                }
                break;
            case 1:
                if (Engine.KeyInput.ticks(3))
                {
                    this.animFrame++;
                    this.animFrame %= 3;
                }
                // Speed rises by one pixel per frame up to 11. Every 22 pixels of offset advance
                // scrollIndex by one row, wrapping at the slot count, so top speed moves half a
                // row per frame.
                if (this.scrollSpeed < 11) this.scrollSpeed++;
                this.scrollOffset += this.scrollSpeed;
                if (this.scrollOffset >= 22)
                {
                    this.scrollOffset -= 22;
                    this.scrollIndex++;
                    if (this.scrollIndex >= this.stageSlotCounts[stageSelection][questLevel]) this.scrollIndex = 0;
                }
                drawLeftSoftKey("停止", null);
                if (GameCanvas.isKeyHit(49184))
                {
                    this.mineState = 2;
                    return;
                }
                break;
            case 2:
                if (Engine.KeyInput.ticks(3))
                {
                    this.animFrame++;
                    this.animFrame %= 3;
                }
                // Speed falls to 1. A stop is tested only when scrollOffset is exactly 0. Once the
                // speed reaches 1, the offset runs 21, then 22 reduced to 0, so every row gets a
                // stop test.
                if (this.scrollSpeed > 1) this.scrollSpeed--;
                this.scrollOffset += this.scrollSpeed;
                if (this.scrollOffset >= 22)
                {
                    this.scrollOffset -= 22;
                    this.scrollIndex++;
                    if (this.scrollIndex >= this.stageSlotCounts[stageSelection][questLevel]) this.scrollIndex = 0;
                }
                // With a forced prize, the reel stops only on the row whose absolute value equals
                // it. Otherwise it stops on the first aligned row for which
                // Engine.KeyInput.chance(3) returns true.
                if (this.scrollOffset == 0 && (this.pendingReward >= 0 || Engine.KeyInput.chance(3)))
                {
                    int abs = Math.abs(this.slotValues[2 + this.scrollIndex]);
                    // A forced prize that doesn't match leaves mineState at 2, so the reel keeps
                    // turning next frame.
                    if (this.pendingReward < 0 || this.pendingReward >= 0 && this.pendingReward == abs)
                    {
                        this.animFrame = 0;
                        this.mineState = 3;
                        this.scrollSpeed = 0;
                        this.pendingReward = -1;
                        // 负值表示水晶数量，否则为物品编号
                        if (this.slotValues[2 + this.scrollIndex] < 0)
                        {
                            // Crystal prizes show their amount and add it; item prizes below add
                            // one of that item.
                            flowerHud.showMessage("恭喜获得：" + abs + "水晶");
                            ItemStore.addCrystals(abs);
                            break;
                        }
                        flowerHud.showMessage("恭喜获得：" + ItemStore.itemName(abs));
                        ItemStore.addItem(abs, 1);
                    }
                    return;
                }
                break;
            case 3:
                // The prize message is advanced until it closes, then stage select opens.
                if (GameBase.dialogActive)
                {
                    flowerHud.updateMessage(176);
                    return;
                }
                openStageSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Clears per-run flags, HUD messages and story progress, resets ItemStore, unlocks stage 0 and
     * sets level 101. The load path calls it before ItemStore.loadSlot, so the slot's values are
     * applied over a clean run.
     */
    private static void resetNewGame(boolean useCurrent)
    {
                        GameBase.backToMenu = false;
                        GameBase.dialogActive = false;
                        flowerHud.hasPending = false;
                        ItemStore.setup(flowerHud.pendingMessages, null);
                        GameBase.levelStep = 1;
                        StoryScript storyScript = sceneRunner;
                        GameBase.storyEvents = null;
                        GameBase.eventIndex = 0;
                        GameBase.scriptBusy = false;
                        storyScript.storyPending = false;
                        storyScript.pendingStory = 0;
                        ItemStore.reset(true);
                        ItemStore.stageLocked[0] = 0;
                        GameBase.levelId = 101;
                        GameCanvas.paused = false;
    }

    /**
     * Builds the reward reel and switches to state 51. After two leading entries there are 8 slots
     * of 20 × k crystals and 5 of 50 × k, where k = stage × (difficulty + 1) × (questLevel + 1).
     * Then come 5 of stageMaxValues when the count exceeds 13, and 2 of stageBonusValues when it
     * exceeds 18. Crystals are stored negative to tell them apart from item ids.
     */
    final void enterMining()
    {
        Engine.Screen.locked = true;
        releaseImages(false);
        GameCanvas.splashImage = Engine.ImageLoader.loadImage("/UI/splash0.png");
        GameBase.musterAnim.image = Engine.ImageLoader.loadImage("/UI/muster.png");

        ItemStore.storeState(1);

        int i=0;
        int stageSelection = ItemStore.stageIndex;
        int questLevel = ItemStore.questLevel();
        int questPlot = 1+ItemStore.difficulty;

        this.slotValues=null;
        System.gc();
        this.scrollIndex = 0;
        this.scrollOffset = 0;
        this.mineState = 0;

        // max is the next free index; it starts at 2 because entries 0 and 1 are filled later from
        // the tail.
        int max=2,max_old=max;
        // Stage 2, difficulty 1 and quest level 1 give k = 2 × 2 × 2 = 8: eight slots of 160
        // crystals and five of 400.
        int tmpATK=stageSelection*questPlot*(questLevel+1);
        // Five more than the slot count: two copies at the front and three at the back.
        this.slotValues = new int[(this.stageSlotCounts[stageSelection][questLevel]+5)];

        for (i=0;i<8;i++)
        	this.slotValues[i+max] = -(tmpATK*20);
        max+=8;
        for (i=0;i<5;i++)
                this.slotValues[i+max] = -(tmpATK*50);
        max+=5;
        if (this.stageSlotCounts[stageSelection][questLevel] > 13)
        {
                for (i=0;i<5;i++)
                        this.slotValues[i+max] = this.stageMaxValues[stageSelection][questLevel];
                max+=5;
                if (this.stageSlotCounts[stageSelection][questLevel] > 18)
                {
                        for (i=0;i<2;i++)
                                this.slotValues[i+max] = this.stageBonusValues[stageSelection][questLevel];
                        max+=2;
                }
        }
        // Only the real entries, indices 2 to max - 1, are passed, and the call is made three
        // times over that range.
        Engine.KeyInput.shuffle(this.slotValues, max_old, max-1);
        Engine.KeyInput.shuffle(this.slotValues, max_old, max-1);
        Engine.KeyInput.shuffle(this.slotValues, max_old, max-1);

        // 首尾各补两三项，使滚动可以循环显示
        this.slotValues[0] = this.slotValues[max-2];
        // With 13 slots, max is 15. Entries 0 and 1 copy 13 and 14, and 15 to 17 copy 2 to 4. The
        // six-row window starting at scrollIndex, which runs from 0 to 12, then ends no later than
        // index 17. The rows either side of the wrap show the neighbouring real entries.
        this.slotValues[1] = this.slotValues[max-1];
        this.slotValues[max++] = this.slotValues[max_old];
        this.slotValues[max++] = this.slotValues[max_old+1];
        this.slotValues[max] = this.slotValues[max_old+2];

        GameBase.state = 51;
        ItemStore.bossTimer = -1L;
        ItemStore.bossDamage = -1;
    }


    /**
     * Buy-list panel: crystals, the itemIds list and, while shopState is below 100, the
     * description of the selected item.
     */
    private void drawShopList(int tmpX, int tmpY)
    {
        Engine.Painter.fillPanel(GameBase.graphics, tmpX, tmpY, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
        drawPanelButtons(true,true);
        flowerHud.drawFrame(0, 0, 36);
        Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.crystals, tmpX + 92, tmpY + 192,7,7,2);
        flowerHud.drawItemList(GameBase.graphics, this.itemIds, tmpX + 15, tmpY + 97, 145, 78);
        if (this.itemIds != null && this.itemIds.length > 0 && this.shopState < 100)
            flowerHud.drawDescription(ItemStore.itemDescription(this.itemIds[flowerHud.selection()], 0, true, true), 140, 48, tmpY + 33);
    }

    /**
     * Same panel for selling. It shows a placeholder text instead of a description when nothing is
     * owned.
     */
    private void drawSellList(int tmpX, int tmpY)
    {
        Engine.Painter.fillPanel(GameBase.graphics, tmpX, tmpY, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
        drawPanelButtons(true,true);
        flowerHud.drawFrame(0, 0, 36);
        Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.crystals, tmpX + 92, tmpY + 192,7,7,2);
        flowerHud.drawItemList(GameBase.graphics, this.itemIds, tmpX + 15, tmpY + 97, 145, 78);
        if (this.shopState < 100)
        {
            if (this.itemIds != null && this.itemIds.length > 0)
                flowerHud.drawDescription(ItemStore.itemDescription(this.itemIds[flowerHud.selection()], 0, true, true), 140, 48, tmpY + 33);
            else
                flowerHud.drawDescription("无物品信息。", 140, 48, tmpY + 33);
        }
    }

    /**
     * Quantity step for buying (0) or selling (1). The total is price × quantity, and a negative
     * sell total shows as 0. Down or left (6416 = 4112 + 2304) lowers the quantity to no less than
     * 1. Up or right (9284 = 8256 + 1028) raises it, without limit when buying and up to the owned
     * count when selling. Back resets it to 1 and returns to the list; confirm goes to 200 or 300.
     */
    private void updateQuantity(int tmpValue)
    {
        Engine.Painter.fillPanel(GameBase.graphics, 32, 125, 176, 70, new int[]{0x1B221F, 0xDBF9EC});
        Engine.Painter.fillPanel(GameBase.graphics, 32+2, 125+2, 176-4, 70-4, new int[]{0xDBF9EC, 0xA0DCC0});

        GameBase.graphics.setColor(0x73AFA4);
        GameBase.graphics.fillRect(36, 133, 64, 20);
        GameBase.graphics.fillRect(101, 133, 101, 20);

        Engine.Painter.drawIcon(GameBase.graphics, pointImage, 146,124,11,11,22,0);
        Engine.Painter.drawIcon(GameBase.graphics, pointImage, 146,150,11,11,33,0);

        Engine.Dialog.drawText(GameBase.graphics, "数量", 36 + ((64 - Engine.FontMetrics.font.stringWidth("数量")) >> 1), 133 + ((20 - Engine.FontMetrics.lineHeight) >> 1), 0x46314F, 0xA0DCC0, 20);
        Engine.Dialog.drawText(GameBase.graphics, String.valueOf(tradeQuantity), 101 + ((101 - Engine.FontMetrics.font.stringWidth(String.valueOf(tradeQuantity))) >> 1), 133 + ((20 - Engine.FontMetrics.lineHeight) >> 1), 0x46314F, 0xA0DCC0, 20);
        if (tmpValue == 0){Engine.Dialog.drawText(GameBase.graphics, "总计" + (ItemStore.buyPrice(this.itemIds[flowerHud.selection()]) * this.tradeQuantity) + "水晶", -1, 163, 0xFFFF07, 0x46314F, 20);}
        else if (tmpValue == 1){int p = ItemStore.sellPrice(this.itemIds[flowerHud.selection()]) * tradeQuantity;
                if (p < 0) p = 0;
                Engine.Dialog.drawText(GameBase.graphics, "总计" + p + "水晶", -1, 163, 0xFFFF07, 0x46314F, 20);}
        if (GameCanvas.isKeyHit(65536))
        {this.tradeQuantity = 1; shopState = shopState / 10; return;}
        if (GameCanvas.isKeyHit(49184)) {flowerHud.resetText();Engine.Dialog.setTyping(false);shopState = shopState * 10; return;}
        if (GameCanvas.isKeyHit(6416))
        {if (this.tradeQuantity > 1) this.tradeQuantity--;}
        else if (GameCanvas.isKeyHit(9284))
        {
            if (tmpValue == 0) this.tradeQuantity++;
            else if (tmpValue == 1) if ((this.tradeQuantity < ItemStore.itemCount(this.itemIds[flowerHud.selection()]))) this.tradeQuantity++;
        }
    }

    /**
     * Asks to confirm a buy (0) or a sale (1) of tradeQuantity of the selected item. After a yes,
     * the result message is shown and shopState stays at 200 or 300. Later frames advance the
     * message while GameBase.dialogActive is set and return to the list when updateMessage reports
     * true. No returns to the list at once. The quantity goes back to 1 either way.
     */
    private void confirmTrade(int tmpValue)
    {
        int choice = 0;
        if (tmpValue == 0)
        {
            if (GameBase.dialogActive) {if (flowerHud.updateMessage(176)) this.shopState = this.shopState / 100; return;}
            switch (flowerHud.confirm("是否购买？", "是", "否"))
            {
                case 1:
                    int p = ItemStore.buyPrice(this.itemIds[flowerHud.selection()]) * tradeQuantity;

                    // Crystals are taken only when canAfford passes, and the items are added after
                    // the spend.
                    if (ItemStore.canAfford(p))
                    {
                        ItemStore.spendCrystals(p);
                        ItemStore.addItem(this.itemIds[flowerHud.selection()], tradeQuantity);
                        flowerHud.showMessage("购买成功。获得" + ItemStore.itemName(this.itemIds[flowerHud.selection()]) + "x" +  tradeQuantity);
                    }
                    else flowerHud.showMessage("购买失败，水晶不足。");
                    this.tradeQuantity = 1;
                    return;
                case 2: shopState = shopState / 100; this.tradeQuantity = 1; flowerHud.resetText(); Engine.Dialog.setTyping(false); break;
                default: break;
            }
        }
        else if (tmpValue == 1)
        {
            if (GameBase.dialogActive) {if (flowerHud.updateMessage(176)) this.shopState = this.shopState / 100; return;}
            choice = flowerHud.confirm("是否卖出？", "是", "否");
            System.out.println("ID=" + this.itemIds[flowerHud.selection()] + "MAX=" + this.itemIds.length);
            switch (choice)
            {
                case 1:
                    int p = ItemStore.sellPrice(this.itemIds[flowerHud.selection()]) * tradeQuantity;

                    // A total of 0 or less means the item can't be sold. After a sale, the cursor
                    // is reset and itemIds rebuilt, because counts, and possibly the list length,
                    // changed.
                    if (p > 0)
                    {
                        ItemStore.addCrystals(p);
                        ItemStore.changeItem(this.itemIds[flowerHud.selection()], tradeQuantity,-1);
                        flowerHud.resetCursor();
                        flowerHud.showMessage("出售成功，获得" + p + "水晶。");
                        this.itemIds = null;
                        collectOwnedItems();
                    }
                    else flowerHud.showMessage("此物品无法出售。");
                    this.tradeQuantity = 1;
                    return;
                case 2: shopState = shopState / 100; this.tradeQuantity = 1; flowerHud.resetText(); Engine.Dialog.setTyping(false); break;
                default: break;
            }
        }
    }

    /**
     * Two passes over all item types: the first counts those with flag bit 4, the second fills
     * itemIds with their ids in order. With no match, itemIds is left as it was.
     */
    private void collectCraftItems()
    {
        int count=0;
        for (int i=0;i<ItemStore.itemTypeCount();i++)
            if ((ItemStore.itemFlags(i) & 4) != 0) count++;
        if (count == 0) return;
        this.itemIds = new short[count];
        int i=0;
        for (short n=0; n < ItemStore.itemTypeCount(); n++)
        {
            if ((ItemStore.itemFlags(n) & 4) != 0)
            {
                this.itemIds[i] = n;
                i++;
            }
        }
    }

    /**
     * Concatenates the owned elements, props and materials into itemIds in that order, reading
     * each category by its local index. With 2 elements and 3 props, itemIds[2..4] hold itemAt(1,
     * 0..2). When all three are empty, itemIds is left unchanged.
     */
    private void collectOwnedItems()
    {
        int tmpMax = 0, i = 0;
        if ((i + ItemStore.elementCount() + ItemStore.propCount() + ItemStore.materialCount()) == 0) return;
        this.itemIds = new short[(i+ItemStore.elementCount()+ItemStore.propCount()+ItemStore.materialCount())];

        for (i = 0; i < ItemStore.elementCount(); i++)
            itemIds[i] = ItemStore.itemAt(0,i);
        tmpMax = i;
        for (; i < tmpMax +  ItemStore.propCount() ; i++)
            itemIds[i] = ItemStore.itemAt(1,i-tmpMax);
        tmpMax = i;
        for (; i < tmpMax +  ItemStore.materialCount() ; i++)
            itemIds[i] = ItemStore.itemAt(2,i-tmpMax);
    }

    /**
     * Loads the menu images and opens the shop at its top menu with the cursor at 0.
     */
    final void openShop()
    {
        loadTitleImages();
        this.shopState = 0;this.shopCursor = 0;
        GameBase.state = 14;
    }

    /**
     * Frees images and enters state 4, which only logs the film id.
     */
    public final void playFilm(int filmId)
    {
        releaseImages(false);
        GameCanvas.filmId = filmId;
        GameBase.state = 4;
    }

    /**
     * Frees level images including battle frames, loads the muster image, locks Engine.Screen and
     * enters state 19. A story queued in ItemStore.pendingScript is started once and then cleared.
     */
    public final void openStageSelect()
    {
        releaseImages(true);
        GameBase.musterAnim.image = Engine.ImageLoader.loadImage("/UI/muster.png");
        Engine.Screen.locked = true;

        GameBase.state = 19;

        if (ItemStore.pendingScript >= 0){StoryScript.loadStory(ItemStore.pendingScript); ItemStore.pendingScript = -1;}
    }

    /**
     * Loads the menu images, locks Engine.Screen and opens the item menus at the current subMenu.
     */
    public final void openItemMenu()
    {
        loadTitleImages();
        Engine.Screen.locked = true;
        GameBase.state = 17;
    }

    /**
     * Draws the two 15 × 15 corner icons from titleImage: the left one at (45, 247) from source x
     * 0, the right one at (178, 247) from source x 15.
     */
    public static void drawPanelButtons(boolean leftText, boolean rightText)
    {
        if (leftText) Engine.Painter.drawIcon(GameBase.graphics, titleImage, 45, 247, 15, 15, 0,0);
        if (rightText) Engine.Painter.drawIcon(GameBase.graphics, titleImage, 178,247, 15, 15, 15,0);
    }
    /**
     * Centres text in a 42-pixel area starting at x 32, placed one line height above y 264.
     */
    private static void drawLeftSoftKey(String text, String menuHandle)
    {
        Engine.Dialog.drawText(GameBase.graphics, text, 32 + ((42 - Engine.FontMetrics.font.stringWidth(text)) >> 1), 264 - Engine.FontMetrics.lineHeight, 0xEDFFA4, 0x611700, 20);
    }
    /**
     * Records the calling state, so back and the background choice in updateSaveMenu both follow
     * returnState.
     */
    public static void openSaveMenu()
    {
        GameBase.returnState = GameBase.state;
        GameBase.state = 18;
    }


    /**
     * Draws the three save slots, each 76 pixels tall on an 82-pixel pitch from y 43 (slot 2 at y
     * 207), then runs the subState dialog. A used slot offers load or delete in new-game mode (5),
     * or save or load otherwise (1). An empty slot asks to start a new game (6) or to save (7).
     * Loading and starting both end in state 2, which loads a level.
     */
    private void updateSaveMenu()
    {
        // From the main menu (returnState 5) the splash is the background; from anywhere else it
        // is a plain panel.
        if (GameBase.returnState == 5) Engine.Painter.drawImage(GameBase.graphics, GameCanvas.splashImage, 0 ,0);
        else Engine.Painter.fillPanel(GameBase.graphics, 0, 0, 240, 320, new int[]{0x1B221F, 0xDBF9EC});

        for (int i = 0; i < 3; ++i)
        {
            GameBase.graphics.setColor(0);
            if (i != this.saveSlot) Engine.Painter.fillAlpha(GameBase.graphics, 22, 43 + i * 82, 195, 76, 0x7F000000);
            else Engine.Painter.fillAlpha(GameBase.graphics, 22, 43 + i * 82, 195, 76, 0x7FFFFFFF);
            if (this.saveSlot == i)
            {
                GameBase.graphics.setColor(0xFFFFFF); GameBase.graphics.drawRect(22, 43 + i * 82, 195, 76);
                if (ItemStore.slotUsed[i])
                {
                    Engine.Dialog.drawText(GameBase.graphics, "关卡："+GameText.stageNames[ItemStore.slotStage[i]],24,45 + i*82,0,0xBCBCBC,20);
                    // Minutes below 10 get a leading zero, so 5 shows as 05.
                    Engine.Dialog.drawText(GameBase.graphics, "时间：" + ItemStore.slotMonth[i] + "月" + ItemStore.slotDay[i] +"日 " + ItemStore.slotHour[i] + ":" + (ItemStore.slotMinute[i] < 10 ? "0": "") + ItemStore.slotMinute[i]
                    ,24,45 + Engine.FontMetrics.lineHeight + i*82,0,0xBCBCBC,20);
                }
                else Engine.Dialog.drawText(GameBase.graphics, "无存档记录", -1, 43 + ((76 - Engine.FontMetrics.lineHeight)>>1) + i * 82, 0,0xBCBCBC,20);
            }
            else
            {
                GameBase.graphics.setColor(0); GameBase.graphics.drawRect(22, 43 + i * 82, 195, 76);
                if (ItemStore.slotUsed[i])
                {
                    Engine.Dialog.drawText(GameBase.graphics, "关卡："+GameText.stageNames[ItemStore.slotStage[i]], 24, 45 + i * 82, 0xEDFFA4, 0x734200, 20);
                    Engine.Dialog.drawText(GameBase.graphics, "时间："+ItemStore.slotMonth[i] + "月" + ItemStore.slotDay[i] + "日 " + ItemStore.slotHour[i] + ":" + (ItemStore.slotMinute[i] < 10 ? "0": "") + ItemStore.slotMinute[i]
                    , 24, 45 + Engine.FontMetrics.lineHeight + i * 82, 0xEDFFA4, 0x734200, 20);
                }
                else Engine.Dialog.drawText(GameBase.graphics, "无存档记录", -1, 43 + ((76 - Engine.FontMetrics.lineHeight)>>1) + i * 82, 0xEDFFA4, 0x734200, 20);
            }
        }

        Engine.Dialog.drawSoftKeys(GameBase.graphics, "确定","返回");

        switch (subState)
        {
            case 0:  // 存盘位置选择界面
                if (GameCanvas.isKeyHit(49184))
                {
                    if (ItemStore.slotUsed[this.saveSlot])  // 已有存盘记录
                    {
                        flowerHud.resetText();Engine.Dialog.setTyping(false);
                        if (this.startingNewGame) subState = 5;
                        else subState = 1;
                    }
                    else  // 存盘记录不存在
                    {
                        if (this.startingNewGame) subState = 6;
                        else subState = 7;
                    }
                }
                else if (GameCanvas.isKeyHit(65536))
                {
                    GameBase.state = GameBase.returnState;
                    this.startingNewGame = false;
                }

                // Up or left and down or right are tested even on the frame confirm was pressed.
                // Moving wraps between slots 0 and 2.
                if (GameCanvas.isKeyHit(5140))
                {
                    --this.saveSlot;
                    if (this.saveSlot < 0) {this.saveSlot=2; return;}
                    break;
                }
                if (GameCanvas.isKeyHit(10560))
                {
                    this.saveSlot++;
                    if (this.saveSlot > 2) {this.saveSlot=0; return;}
                }
                break;
            case 1:
                switch (flowerHud.choose("存储", "读取"))
                {
                    case 1: flowerHud.resetText();Engine.Dialog.setTyping(false); subState = 4; break;
                    case 2: flowerHud.resetText(); Engine.Dialog.setTyping(false); subState = 2; break;
                    default: break;
                }
                if (GameCanvas.isKeyHit(65536))
                {
                    flowerHud.resetText();Engine.Dialog.setTyping(false);
                    subState = 0;
                }
            break;
            case 2:
                switch (flowerHud.confirm("读取此存档记录？", "确定", "取消"))
                {
                    case 1:
                    if (GameBase.state == 17) GameBase.subMenu = 0;

                    // The run is reset before the slot is read, so the saved values land on a
                    // clean state.
                    resetNewGame(true);
                    ItemStore.loadSlot(this.saveSlot);
                    flowerHud.resetText();Engine.Dialog.setTyping(false); GameBase.state = 2; subState = 0; this.startingNewGame = false;
                    break;
                case 2: subState = 0; flowerHud.resetText();Engine.Dialog.setTyping(false); break;
                default: break;
            }
            if (GameCanvas.isKeyHit(65536)) { flowerHud.resetText(); Engine.Dialog.setTyping(false); subState = 0;}
            break;
            case 3:
                switch (flowerHud.confirm("删除此存档记录？", "确定", "取消"))
                {
                    case 1:
                        try
                        {
                            // A failed delete is ignored, and the slot is marked empty either way.
                            RecordStore.deleteRecordStore(ItemStore.recordPrefix + this.saveSlot);
                        }
                        catch (RecordStoreException e)
                        {
                        }
                        ItemStore.slotUsed[this.saveSlot]=false; flowerHud.resetText();Engine.Dialog.setTyping(false); subState = 0;
                        break;
                    case 2: subState = 0; flowerHud.resetText();Engine.Dialog.setTyping(false); break;
                    default: break;
                }
                if (GameCanvas.isKeyHit(65536)) {flowerHud.resetText(); Engine.Dialog.setTyping(false); subState = 0;}
                break;
            case 4:
                switch (flowerHud.confirm("覆盖此存档记录？", "确定", "取消"))
                {
                    case 1:
                        flowerHud.resetText();Engine.Dialog.setTyping(false); ItemStore.saveToSlot(this.saveSlot); subState = 0;
                        break;
                    case 2: subState = 0; flowerHud.resetText();Engine.Dialog.setTyping(false); break;
                    default: break;
                }
                if (GameCanvas.isKeyHit(65536)) {flowerHud.resetText(); Engine.Dialog.setTyping(false); subState = 0;}
                break;
            case 5:
                switch (flowerHud.choose("读取", "删除"))
                {
                    case 1: flowerHud.resetText(); Engine.Dialog.setTyping(false); subState = 2; break;
                    case 2:	flowerHud.resetText();Engine.Dialog.setTyping(false); subState = 3; break;
                    default: break;
                }
                if (GameCanvas.isKeyHit(65536)) {flowerHud.resetText(); Engine.Dialog.setTyping(false); subState = 0;}
            break;
            case 6:
                switch (flowerHud.confirm("开始新的游戏？", "确定", "取消"))
                {
                    case 1:
                        if (GameBase.state == 17) GameBase.subMenu = 0;
                        resetNewGame(true);
                        flowerHud.resetText();Engine.Dialog.setTyping(false); GameBase.state = 2; subState = 0; this.startingNewGame = false;
                        break;
                    case 2: subState = 0; flowerHud.resetText();Engine.Dialog.setTyping(false); break;
                    default: break;
                }
                if (GameCanvas.isKeyHit(65536)) { flowerHud.resetText(); Engine.Dialog.setTyping(false); subState = 0;}
                break;
            case 7:
                switch (flowerHud.confirm("保存游戏记录？", "确定", "取消"))
                {
                    case 1:
                        flowerHud.resetText();Engine.Dialog.setTyping(false);
                        ItemStore.saveToSlot(this.saveSlot);  // 保存游戏
                        subState = 0;
                        break;
                    case 2: subState = 0; flowerHud.resetText();Engine.Dialog.setTyping(false); break;
                    default: break;
                }
                if (GameCanvas.isKeyHit(65536))
                {flowerHud.resetText();Engine.Dialog.setTyping(false); subState = 0;}
                break;
            default:
                break;
        }
    }


    /**
     * Opens the in-game menu with cursor 0 and stateTimer 0, so its background is drawn on the
     * first frame. It also loads the menu images and locks Engine.Screen.
     */
    public final void openGameMenu()
    {
        GameBase.state=9; GameBase.menuCursor=0; GameBase.stateTimer=0; loadTitleImages(); Engine.Screen.locked = true;
    }
    /**
     * Switches state 9 into its defeat form. stateTimer 0 makes the next frame draw the frozen
     * battle and the defeat text.
     */
    public static void gameOver()
    {
        GameBase.stateTimer = 0; GameCanvas.defeatShown = true;
        GameBase.state = 9;
    }


    /**
     * Percentage shown by drawLoading, advanced by 10 per frame.
     */
    private int loadProgress;
    /**
     * True after a level has loaded and false after enterMainMenu. State 11 reads it to choose
     * between returning to the game menu and the main menu.
     */
    private boolean returnToTitle;
    /**
     * 2 is the text box, 3 help, 4 about.
     */
    private byte subScreenId;

    /**
     * Each frame draws the progress, does the loading tied to that percentage, then adds 10; steps
     * 0 and 50 load nothing. At 100 it resets to 0 and opens the main menu, so start-up takes
     * eleven frames. The bar is 240 × progress / 100 pixels, so 50% gives 120.
     */
    private void drawLoading()
    {
        Engine.Painter.drawImage(GameBase.graphics, GameCanvas.splashImage, 0 ,0);

        Engine.Dialog.drawText(GameBase.graphics,"装载中" + this.loadProgress + "%",-1,270,0xEDFFA4,0x611700,20);
        int tmpOffset = 240 * this.loadProgress / 100;
        GameBase.graphics.setColor(0xFF0000);
        GameBase.graphics.drawLine(0, 319, 240, 319);
        GameBase.graphics.setColor(0xFFFFFF);
        GameBase.graphics.drawLine(0, 319, tmpOffset, 319);

        switch (this.loadProgress)
        {
            case 10:
                loadAnimations();
                loadAnim(-1, GameBase.musterAnim);
                break;

            case 20:
                GameCanvas.titleImage = Engine.ImageLoader.loadImage("/UI/title.png");
                Engine.ImageLoader.loadImage("/UI/key.png");
                GameCanvas.listIcon = Engine.ImageLoader.loadImage("/UI/listIcon.png");
                GameCanvas.moneyNumImage = Engine.ImageLoader.loadImage("/UI/moneynum.png");
                break;

            case 30:
                GameCanvas.pointImage = Engine.ImageLoader.loadImage("/UI/point.png");
                break;

            case 40:
                GameCanvas.speedKeyImage = Engine.ImageLoader.loadImage("/UI/speedkey.png");
                GameCanvas.coolIcon = Engine.ImageLoader.loadImage("/UI/cool.png");
                GameCanvas.powerIcon = Engine.ImageLoader.loadImage("/UI/power.png");
                break;
            case 60:
                GameCanvas.actor5Image = Engine.ImageLoader.loadImage("/m_s_image/Actor5.png");
                break;
            case 70:
                flowerHud.loadResources();
                flowerHud.initLayout();
                break;
            case 80:
                // Sheets 0 to 9 are loaded here once; releaseImages never clears them.
                for (int i = 0; i < 10; i++)
                        GameCanvas.actorImages[i] = Engine.ImageLoader.loadImage("/m_s_image/Actor"+i + ".png");
                break;
            case 90:
                Engine.Screen.init();
                break;
            case 100:
                this.loadProgress=0;
                enterMainMenu();
                return;
            default:
                break;
        }

        this.loadProgress += 10;
    }

    /**
     * Frees level images including battle frames, reloads the splash and opens the main menu with
     * menuCursor 1 (its first entry). It also marks that help should return here.
     */
    private void enterMainMenu()
    {
        releaseImages(true);
        GameCanvas.splashImage = Engine.ImageLoader.loadImage("/UI/splash0.png");
        GameBase.stateTimer = 0;
        GameBase.menuCursor = 1;
        this.returnToTitle = false;
        GameBase.state = 5;
    }

    /**
     * Spreads items over 139 pixels: 4 items give a row every 34 pixels, 5 items every 27. The
     * selected row uses frame 33 and bright text, the others frame 34. The left panel icon is
     * always drawn; the right one only when isRight is true.
     */
    private void drawMenuList(String[] items, int index,boolean isLeft, boolean isRight)
    {
        Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208, new int[]{0x414975, 0x4AA64E, 0x256B5B});
        int h = 139 / items.length;
        for (int i = 0; i < items.length; ++i)
        {
            if (index == i)
            {
                flowerHud.drawFrame(39,40 + i*h,33);
                Engine.Dialog.drawText(GameBase.graphics, items[i], -1, 96 + h*i + ((22 - Engine.FontMetrics.lineHeight)>>1), 0x1B221F, 0xFFE129, 20);
            }
            else
            {
                flowerHud.drawFrame(39,40 + i*h,34);
                Engine.Dialog.drawText(GameBase.graphics, items[i], -1, 96 + h*i + ((22 - Engine.FontMetrics.lineHeight)>>1), 0x1B221F, 0xC7C4BB, 20);
            }
        }

        drawPanelButtons(true,false);
        if (isRight)
        drawPanelButtons(false,true);
    }

    /**
     * Enters state 11 with the given sub-screen; stateTimer is reset.
     */
    private void openSubScreen(int tmpId)
    {
        GameBase.stateTimer = 0;
        this.subScreenId = (byte)tmpId;
        GameBase.state = 11;
    }

	/**
	 * Ignored while a dialog is running. dialogMode / 10 picks the layout used by updateDialog,
	 * and dialogMode % 10 picks the text source; only source 0, GameText.dialogs[level], is loaded
	 * here. Typed text is reset so the first line types in from the start.
	 */
	public static void startDialog(int level, int type)
	{
		if (!GameBase.dialogActive)
        {
            dialogMode = type;
            dialogIndex = 0;
            dialogTarget = level;
            GameBase.dialogActive = true;

            flowerHud.resetText();
            Engine.Dialog.setTyping(false);
            switch (dialogMode % 10)
            {
                case 0:
                    dialogLines = GameText.dialogs[dialogTarget];
                    break;
                default: break;
            }
        }
	}

	/**
	 * Lines of the running dialog; cleared when it ends.
	 */
	private static String[] dialogLines;

    /**
     * Draws the current line and advances on confirm once Engine.Dialog reports that typing is
     * done. After the last line, the dialog ends and a follow-up runs for some targets. Dialog 53
     * calls GameMode.exchange(3) while ItemStore.storyDone is false, and dialog 62 starts story
     * 33.
     */
    private static void updateDialog()
    {
        if (!GameBase.dialogActive) return;
        // Layout 0 is a 60-pixel box at the bottom of the screen; layout 1 is a black screen with
        // the text near its middle.
        if (dialogMode / 10 == 0)
        {
            Engine.Painter.fillPanel(GameBase.graphics, 0, 260, 240, 60, new int[]{0x1B221F, 0xDBF9EC});
            // The text area is two lines tall and centred in the box. With a 16-pixel line height,
            // y = (60 - 32) / 2 + 260 = 274.
            Engine.Dialog.drawTyped(GameBase.graphics, dialogLines[dialogIndex], 0, 4, ((60-(Engine.FontMetrics.lineHeight << 1)) >> 1) + 320 - 60, 232, (Engine.FontMetrics.lineHeight << 1));
        }
        else if (dialogMode / 10 == 1)
        {
            Engine.Painter.clear(GameBase.graphics, 0);
            Engine.Dialog.drawTyped(GameBase.graphics, dialogLines[dialogIndex], 0xFFFFFF, 4, ((60-(Engine.FontMetrics.lineHeight << 1)) >> 1) + 130, 232, (Engine.FontMetrics.lineHeight << 1));
        }

        if (GameCanvas.isKeyHit(49184)
        && Engine.Dialog.isTypingDone())
        {
            flowerHud.resetText();Engine.Dialog.setTyping(false);
            dialogIndex++;
            // Past the last line, the index resets and dialogActive is cleared before the
            // follow-up runs, so a follow-up that starts a new dialog is not ignored.
            if (dialogIndex >= dialogLines.length)
            {
                dialogIndex=0;
                GameBase.dialogActive = false; dialogLines=null;
                switch (dialogMode % 10)
                {
                    case 0:
                    switch(dialogTarget)
                    {
            			case 53:
            				if (!ItemStore.storyDone) { GameMode.exchange(3); return; }
            				break;
                        case 62: StoryScript.loadStory(33); break;
                        default: break;
                    }
                    break;
                    default: break;
                }
            }
        }
    }

	/**
	 * dialogMode, dialogIndex and dialogTarget are set by startDialog. dialogTarget is also reset
	 * to -1 by loadLevel.
	 */
	private static int dialogMode;
	private static int dialogIndex;
	private static int dialogTarget;

    /**
     * The two splash logos; both are dropped on frame 40 of state 1.
     */
    private Image logoStart;
    private Image logoCompany;

    /**
     * Main menu entries; menuCursor indexes them from 1.
     */
    private String[] chapterNames={"开始游戏", "游戏帮助", "游戏关于", "更多游戏", "退出游戏"};
    private int blinkTick=0;

    private int musterFrame = 0;

    /**
     * mineState is the reel step. scrollIndex is the first real row shown, scrollOffset the pixel
     * shift within a 22-pixel row, and scrollSpeed the pixels moved per frame.
     */
    private int mineState = 0;
    private int scrollIndex=0;
    private int scrollOffset=0, scrollSpeed = 0;
    private int animFrame;
    /**
     * Reel values built by enterMining: negative for crystals, otherwise item ids, with copies at
     * both ends.
     */
    private int[] slotValues;
    private int[][] stageSlotCounts;
    private int[][] stageMaxValues;
    private int[][] stageBonusValues;
    /**
     * Prize value the reel must stop on, or -1 for a stop chosen by chance.
     */
    private int pendingReward = -1;

    /**
     * Cursor of the exchange list in state 20.
     */
    private int menuIndex=0;
    private String[] mainMenuItems = {"关卡", "兑换精华", "兑换元素","兑换水晶"};

    /**
     * Save slot 0 to 2. Also used by the defeat screen's continue path.
     */
    private int saveSlot = 0;
    /**
     * True while the in-game menu shows its return-to-main-menu prompt.
     */
    private boolean confirmReturn = false;

    private int shopState;

    /**
     * Cursor of the shop's top menu.
     */
    private int shopCursor;
    /**
     * Quantity for buy or sell. It starts at 1 and goes back to 1 after every trade or cancel.
     */
    private short tradeQuantity = 1;
    private String[] shopMenuItems = {"元素合成","炼化物品","还原水晶","退出商店"};
    /**
     * Ids listed by the buy and sell screens; null after leaving a list.
     */
    private short[] itemIds;

    /**
     * True while stage select shows the difficulty prompt.
     */
    private boolean craftPending=false;
    /**
     * Set when the save screen is opened to start or continue a run rather than to save. It
     * changes what confirming a slot offers.
     */
    private boolean startingNewGame=false;
    private boolean spareFlag=false;
    static String currentTitle;

}
