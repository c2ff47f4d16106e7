package main;

/**
 * The camera: it follows the player, or a focus point a story or an actor sets, and stays inside
 * the map. minX/maxX/maxY bound the camera's top-left corner; actors far outside the view rest.
 */
final class Collider
{
    static int minX;
    static int maxX;
    static int maxY;
    private static int focusX = -1;
    private static int focusY = -1;
    private static boolean smooth;

    // Moves the camera toward the focus, or toward the player when there is none.
    static void update()
    {
        Actor player = GameBase.actors[0];
        int x = focusX >= 0 ? focusX : player.posX >> 8;
        // With no focus the view sits 40 px higher than the player, which shows more space above
        // it.
        int y = focusY >= 0 ? focusY : (player.posY >> 8) - 40;
        // Subtracting half the screen (120, 160) turns the centre point into the top-left corner,
        // clamped to the map.
        x = Math.max(minX, Math.min(maxX, x - 120));
        y = Math.max(0, Math.min(maxY, y - 160));
        if (smooth)
        {
            // Integer division leaves a gap under 4 px unclosed: a gap of 3 moves 0.
            x = GameBase.cameraX + (x - GameBase.cameraX) / 4;
            y = GameBase.cameraY + (y - GameBase.cameraY) / 4;
        }
        GameBase.cameraX = x;
        GameBase.cameraY = y;
    }

    static boolean isVisible(Actor a)
    {
        // Visible means within half a screen plus a margin of 80 px across and 100 px down from
        // the view centre.
        return Math.abs((a.posX >> 8) - GameBase.cameraX - 120) < 120 + 80 && Math.abs((a.posY >> 8) - GameBase.cameraY - 160) < 160 + 100;
    }

    // Only actors within a screen of the view are updated.
    static boolean isActive(Actor a)
    {
        // 360 is 120 + 240 and 480 is 160 + 320: a full screen beyond each edge of the view.
        return Math.abs((a.posX >> 8) - GameBase.cameraX - 120) < 360 && Math.abs((a.posY >> 8) - GameBase.cameraY - 160) < 480;
    }

    static int[] cameraOrigin()
    {
        // A new array is built on each call.
        return new int[]{GameBase.cameraX, GameBase.cameraY};
    }

    // Centres the camera on a point at once; -1 leaves that axis to the player.
    static void setFocus(int x, int y)
    {
        focusX = x;
        focusY = y;
        smooth = false;
    }

    static void releaseFocus()
    {
        setFocus(-1, -1);
    }

    // Like setFocus, but with glide set the camera moves there a quarter of the way each frame.
    static void moveFocus(int x, int y, boolean glide)
    {
        setFocus(x, y);
        smooth = glide;
    }
}
