package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts the game thread.
 */
public final class cMIDlet extends MIDlet
{
    static cMIDlet instance;
    static GameCanvas canvas;

    public cMIDlet()
    {
        // Kept so that other code can reach the running MIDlet.
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again after every pause, so the canvas and its thread are created only the
        // first time.
        if (canvas == null)
        {
            canvas = new GameCanvas();
            // This is the only game thread; the canvas runs the game loop on it.
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    // The host pauses the MIDlet when it hides it; the game shows its pause screen.
    protected void pauseApp()
    {
        GameCanvas.enterPause();
    }

    public void destroyApp(boolean unconditional)
    {
        // A state of 0 ends the game loop, which calls here again once it has stopped.
        GameBase.state = 0;
        notifyDestroyed();
    }

    // No music ships with the game and the device's sound is not used: the player is a stand-in
    // that plays nothing.
    void playMusic(int track)
    {
    }

    void stopSounds()
    {
    }

    // 关卡结束：领取奖励后进入关卡选择
    void finishGame()
    {
        canvas.enterMining();
    }

    // 商人：打开商店
    void openPanel()
    {
        canvas.openShop();
    }
}
