package main;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: a MicroEmulator device with no window and RMS in memory, and the game's canvas
 * painted frame by frame into an image, with keys sent through its key callbacks.
 */
final class Game
{
    /**
     * Raw key codes passed straight to the canvas key callbacks.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean ready;
    static GameCanvas canvas;
    static Image screen;

    static void setUpDevice() throws java.io.IOException
    {
        // The MicroEmulator device and bridge are global, so they are set up once for all tests.
        if (ready) return;
        ready = true;
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Record stores live in memory, so saves last only as long as the JVM.
        new Common(context).setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceFactory.setDevice(DeviceImpl.create(context, Game.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // The bridge needs a current MIDlet before a canvas can be created.
        MIDletBridge.setCurrentMIDlet(new MIDlet()
        {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        });
    }

    // A new game canvas, as cMIDlet creates it, without its thread: frames are painted by the test.
    static GameCanvas start() throws java.io.IOException
    {
        setUpDevice();
        // Every test starts with empty save slots.
        for (int slot = 0; slot < 3; slot++)
        {
            try
            {
                // Deleting a store that doesn't exist throws; that case is ignored.
                javax.microedition.rms.RecordStore.deleteRecordStore(ItemStore.recordPrefix + slot);
            }
            catch (Exception e)
            {
            }
        }
        // The game keeps its state in statics; each test starts from a freshly booted game.
        GameBase.storyEvents = null;
        // These are cleared because a previous test may have left a story, dialog, pause or held
        // keys behind.
        GameBase.scriptBusy = GameBase.dialogActive = GameBase.frozen = GameBase.pauseShown = false;
        GameBase.keyState = GameBase.lastKeyState = GameBase.keyPressed = GameBase.keyHits = GameBase.skipFrames = 0;
        GameCanvas.dialogSelect = -1;
        GameCanvas.inputMaskLimit = 0;
        // Constructing cMIDlet sets cMIDlet.instance, and the bridge then points at it.
        cMIDlet midlet = new cMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // The canvas thread is not started, so only frame() advances the game.
        cMIDlet.canvas = canvas = new GameCanvas();
        // The canvas paints into this 240x320 image.
        screen = Image.createImage(240, 320);
        return canvas;
    }

    // paint catches any exception and prints it; a test fails on it instead.
    private static final java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();

    static void frame()
    {
        // skipFrames is counted down once per painted frame so that the wait in press() ends.
        GameBase.skipFrames = Math.max(0, GameBase.skipFrames - 1);
        java.io.PrintStream err = System.err;
        // Only errors printed during paint are captured; the stream is restored right after.
        System.setErr(new java.io.PrintStream(errors));
        canvas.paint(screen.getGraphics());
        System.setErr(err);
        String printed = errors.toString();
        errors.reset();
        // Any printed text containing "Exception" fails the test.
        if (printed.indexOf("Exception") >= 0) throw new AssertionError(printed);
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++) frame();
    }

    // A key pressed and released between two frames, then two frames painted: the second one lets
    // the game see the key up, so that the same key can be pressed again.
    static void press(int keyCode)
    {
        // Keys pressed while the game holds input off are dropped, so the test waits as a player does.
        while (GameBase.skipFrames > 0) frame();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    // Paints frames until the state is reached; fails after limit frames.
    static void until(int state, int limit)
    {
        for (int i = 0; i < limit && GameBase.state != state; i++) frame();
        // The test fails if the state is not reached within limit frames.
        if (GameBase.state != state) throw new AssertionError("state " + GameBase.state + " instead of " + state);
    }

    // From a new canvas through the logos, the splash and the loading screen to the main menu.
    static GameCanvas toMenu() throws java.io.IOException
    {
        start();
        // State 5 is the main menu; 200 frames cover the logos, the splash and loading.
        until(5, 200);
        return canvas;
    }

    // A key held down for n frames, then released.
    static void hold(int keyCode, int n)
    {
        // The key stays down with no release for n frames. keyHits is set only once, by this
        // press.
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    // Fire until the story, its dialogs and messages are over and play goes on.
    static void finishStory()
    {
        // This runs at most 100 rounds of fire plus 8 frames, so about 1000 frames.
        for (int i = 0; i < 100 && (GameBase.state != 7 || GameBase.scriptBusy || GameBase.dialogActive || GameCanvas.flowerHud.hasPending); i++)
        {
            press(FIRE);
            frames(8);
        }
        if (GameBase.state != 7 || GameBase.scriptBusy) throw new AssertionError("the story did not end");
    }

    // From the main menu: 开始游戏, the first slot, 开始新的游戏？ confirmed: level 101 loads.
    static void startNewGame() throws java.io.IOException
    {
        toMenu();
        press(FIRE);
        press(FIRE);
        press(FIRE);
    }

    // A new game with level 101's entry story played through.
    static void newGame() throws java.io.IOException
    {
        startNewGame();
        finishStory();
    }

    static Actor player()
    {
        return GameBase.actors[0];
    }

    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
