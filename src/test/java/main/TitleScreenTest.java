package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        assertNotNull(GameBase.anims[0].frames);
        assertEquals(1, GameBase.menuCursor);
        Game.press(Game.DOWN);
        assertEquals(2, GameBase.menuCursor);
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
}
