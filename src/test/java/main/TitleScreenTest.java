/*
 * Drives the game with simulated frames and key presses and checks GameBase's numeric state and
 * menu cursor: one test runs from startup through splash and loading to help and exit, the other
 * checks pausing.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleScreenTest
{
    @Test
    public void logosSplashAndLoadingLeadToTheMainMenuAndItsPages() throws Exception
    {
        Game.start();
        assertEquals(1, GameBase.state);
        Game.frames(40);
        assertEquals("splash", 8, GameBase.state);
        Game.until(6, 30);
        Game.until(5, 20);
        assertNotNull("anims loaded", GameBase.anims[0].frames);
        assertEquals(1, GameBase.menuCursor);
        // DOWN moves the cursor from 1 to 2, and FIRE on that entry opens help.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("help", 11, GameBase.state);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(5, GameBase.state);
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        assertEquals("the cursor wraps", 5, GameBase.menuCursor);
        Game.press(Game.FIRE);
        assertEquals("exit", 0, GameBase.state);
    }

    @Test
    public void hidingTheCanvasPausesAndAnyKeyResumes() throws Exception
    {
        Game.toMenu();
        Game.canvas.hideNotify();
        Game.frame();
        assertTrue(GameBase.pauseShown);
        // The pause screen consumes this key, so the cursor stays at 1.
        Game.press(Game.DOWN);
        assertFalse(GameBase.pauseShown);
        assertEquals("the key only closed the pause screen", 1, GameBase.menuCursor);
        Game.press(Game.DOWN);
        assertEquals(2, GameBase.menuCursor);
    }
}
