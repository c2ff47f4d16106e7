package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation set read from /anim/<id>.anim: per state a sequence of frames with their
 * durations and the state's motion, and per frame its cell in the sheet with a body and an attack
 * box. All values are shorts:
 * imageId, stateCount, then per state: stepCount, stepCount x (frame, duration), velX, velY,
 * accelX, accelY; then frameCount, and per frame: srcX, srcY, w, h, offsetX, offsetY and the 8
 * box values (body left, top, right, bottom, attack left, top, right, bottom).
 */
final class AnimData
{
    // 自带的图片（界面图集）；角色动画使用 GameCanvas.actorImages[imageId]
    Image image;
    /**
     * Index into GameCanvas.actorImages, used only while image is null.
     */
    int imageId;
    // 6 per frame: srcX, srcY, w, h, offsetX, offsetY
    short[] frames;
    short[] frameCounts;
    private short[][] steps;
    short[] motion;
    short[] boxes;

    void load(DataInputStream in, int id) throws IOException
    {
        imageId = in.readShort();
        int states = in.readShort();
        frameCounts = new short[states];
        steps = new short[states][];
        // Four motion shorts per state at s * 4: velX, velY, accelX, accelY.
        motion = new short[states << 2];
        for (int s = 0; s < states; s++)
        {
            frameCounts[s] = in.readShort();
            // Each step is a (frame, duration) pair, so a state with 3 steps holds 6 shorts.
            steps[s] = new short[frameCounts[s] << 1];
            for (int i = 0; i < steps[s].length; i++) steps[s][i] = in.readShort();
            for (int i = 0; i < 4; i++) motion[(s << 2) + i] = in.readShort();
        }
        int count = in.readShort();
        frames = new short[count * 6];
        // Eight box shorts per frame at f * 8, body box first, then attack box.
        boxes = new short[count << 3];
        for (int f = 0; f < count; f++)
        {
            for (int i = 0; i < 6; i++) frames[f * 6 + i] = in.readShort();
            for (int i = 0; i < 8; i++) boxes[(f << 3) + i] = in.readShort();
        }
    }

    int frameAt(int state, int step)
    {
        // Even slots of a state's pairs hold the frame, odd slots the duration.
        return steps[state][step << 1];
    }

    int frameDuration(int state, int step)
    {
        return steps[state][(step << 1) + 1];
    }

    // Draws frame at (x, y): its offset is mirrored along with the image.
    void draw(int x, int y, boolean flipX, boolean flipY, int frame)
    {
        Image sheet = image != null ? image : GameCanvas.actorImages[imageId];
        // A negative frame, no frame table or no loaded sheet draws nothing.
        if (frame < 0 || frames == null || sheet == null) return;
        int f = frame * 6;
        int w = frames[f + 2], h = frames[f + 3];
        if (w <= 0 || h <= 0) return;
        // Mirroring flips the offset about x. Offset 5 with width 20 gives dx = -25, so the cell
        // ends 5 px left of x.
        int dx = flipX ? -frames[f + 4] - w : frames[f + 4];
        int dy = flipY ? -frames[f + 5] - h : frames[f + 5];
        // Flipping on both axes is a 180-degree turn. A vertical flip alone is a mirror turned by
        // 180.
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        GameBase.graphics.drawRegion(sheet, frames[f], frames[f + 1], w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }
}
