package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Engine services used by every screen: image loading, painting, text boxes, font metrics,
 * timing and random numbers, the tile map and the data loader. The screen is 240x320.
 */
final class Engine
{
    static final class ImageLoader
    {
        // 读取图片，资源不存在时返回 null
        static Image loadImage(String path)
        {
            try
            {
                // Any failure, not only a missing file, yields null, and the drawing helpers skip
                // null images.
                return Image.createImage(path);
            }
            catch (Exception e)
            {
                System.out.println("LoadImage:err-" + path);
                return null;
            }
        }
    }

    static final class Painter
    {
        // Fade level 0 (clear) to 8 (black); fadeDir is +1 while fading out, -1 while fading in.
        private static int fadeLevel;
        private static int fadeDir;

        static void resetClip(Graphics g)
        {
            // Undoes any translation, such as the map shake, before the full-screen clip is set.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 320);
        }

        static void setClip(Graphics g, int x, int y, int w, int h)
        {
            g.setClip(x, y, w, h);
        }

        static void clear(Graphics g, int rgb)
        {
            g.setColor(rgb);
            g.fillRect(0, 0, 240, 320);
        }

        static void drawImage(Graphics g, Image img, int x, int y)
        {
            drawCentered(g, img, x, y, Graphics.TOP | Graphics.LEFT);
        }

        static void drawCentered(Graphics g, Image img, int x, int y, int anchor)
        {
            if (img != null) g.drawImage(img, x, y, anchor);
        }

        // 半透明矩形，argb 的高字节为透明度
        static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb)
        {
            if (w <= 0) return;
            // One row of pixels is built once and drawn h times with alpha processing on.
            int[] row = new int[w];
            for (int i = 0; i < w; i++) row[i] = argb;
            for (int j = 0; j < h; j++) g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }

        /**
         * The first colour outlines the panel, the others fill it top to bottom as a gradient. An x
         * of -1 centres the panel on the screen. A panel is screen furniture: it is drawn whatever
         * clip an image cell drawn before it left.
         */
        static void fillPanel(Graphics g, int x, int y, int w, int h, int[] colours)
        {
            if (w <= 0 || h <= 0) return;
            g.setClip(0, 0, 240, 320);
            // >> binds after -, so this is (240 - w) / 2. A width of 200 starts at 20.
            if (x == -1) x = 240 - w >> 1;
            int last = colours.length - 1;
            for (int j = 0; j < h; j++)
            {
                // The fill runs from colours[1] to the last colour. With only two colours the fill
                // is flat, so at least two are needed.
                int a = colours[1], b = colours[last];
                g.setColor(mix(a >> 16 & 0xFF, b >> 16 & 0xFF, j, h) << 16 | mix(a >> 8 & 0xFF, b >> 8 & 0xFF, j, h) << 8 | mix(a & 0xFF, b & 0xFF, j, h));
                g.drawLine(x, y + j, x + w - 1, y + j);
            }
            g.setColor(colours[0]);
            g.drawRect(x, y, w - 1, h - 1);
        }

        private static int mix(int a, int b, int j, int h)
        {
            // j stops at h - 1, so the last row falls just short of b. With 0 to 255 over 10 rows,
            // row 9 is 229.
            return a + (b - a) * j / h;
        }

        /**
         * Digits are cw-wide cells of the strip. Align 0 starts at x, 1 ends at x and 2 centres on x.
         */
        static void drawNumber(Graphics g, Image digits, int value, int x, int y, int cw, int ch, int align)
        {
            String s = String.valueOf(value);
            // The width is length * cw. Align 2 shifts by half of it, since >> binds after *.
            if (align == 1) x -= s.length() * cw;
            else if (align == 2) x -= s.length() * cw >> 1;
            for (int i = 0; i < s.length(); i++)
            {
                int d = s.charAt(i) - '0';
                // Any non-digit, such as a minus sign, is skipped and leaves its cell empty.
                if (d >= 0 && d <= 9) drawIcon(g, digits, x + i * cw, y, cw, ch, d * cw, 0);
            }
        }

        // 绘制图片的一部分 (srcX, srcY, w, h) 到 (x, y)
        static void drawIcon(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY)
        {
            if (img == null) return;
            // The clip is saved and restored because clipRect only narrows it.
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(x, y, w, h);
            // The whole strip is drawn shifted so that the cell at (srcX, srcY) lands at (x, y)
            // inside the clip.
            g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }

        static void fadeOut()
        {
            fadeLevel = 0;
            fadeDir = 1;
        }

        static void fadeIn()
        {
            fadeLevel = 8;
            fadeDir = -1;
        }

        // Draws one step of the fade over the frame; true while the fade is still running.
        static boolean updateFade(Graphics g)
        {
            if (fadeDir == 0) return false;
            fadeLevel += fadeDir;
            // The fade stops at either end of 0 to 8.
            if (fadeLevel <= 0 || fadeLevel >= 8) fadeDir = 0;
            // Alpha is (level * 255 / 8) << 24, so level 4 gives 127 and level 8 is opaque black.
            // Level 0 draws nothing.
            if (fadeLevel > 0) fillAlpha(g, 0, 0, 240, 320, fadeLevel * 255 / 8 << 24);
            return fadeDir != 0;
        }
    }

    static final class Dialog
    {
        // 通知界面的文字
        static String[] lines;
        private static int scrollLine;
        // Characters typed so far on the current page of drawTyped, and that page.
        private static int typed;
        private static int page;
        private static int pageCount;
        private static boolean pageDone;

        /**
         * Text in fg over an outline in the second colour. An x of -1 centres the text.
         */
        static void drawText(Graphics g, String s, int x, int y, int fg, int outline, int anchor)
        {
            if (x == -1) x = 240 - FontMetrics.font.stringWidth(s) >> 1;
            g.setFont(FontMetrics.font);
            g.setColor(outline);
            // Four 1-pixel shifts in the outline colour build the outline under the text.
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
            drawText(g, s, fg, x, y, anchor);
        }

        static void drawText(Graphics g, String s, int color, int x, int y, int anchor)
        {
            g.setFont(FontMetrics.font);
            g.setColor(color);
            g.drawString(s, x, y, anchor);
        }

        // 带阴影的按钮文字
        static void drawButtonText(Graphics g, String s, int x, int y, int fg, int shadow, int anchor)
        {
            drawText(g, s, shadow, x + 1, y + 1, anchor);
            drawText(g, s, fg, x, y, anchor);
        }

        static void drawListText(Graphics g, String s, int x, int y, int fg, int outline, int anchor)
        {
            drawText(g, s, x, y, fg, outline, anchor);
        }

        // 左右软键标签，null 表示不显示
        static void drawSoftKeys(Graphics g, String left, String right)
        {
            // Soft keys sit 2 px above the bottom edge; the right one ends 3 px from the right
            // edge.
            int y = 318 - FontMetrics.lineHeight;
            if (left != null) drawText(g, left, 3, y, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
            if (right != null) drawText(g, right, 237 - FontMetrics.font.stringWidth(right), y, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * A long text centred on x, shown between top and bottom from the scrolled line on. The
         * background image is drawn first, or black when there is none; the game has no arrows.
         */
        static void drawScrollPage(Graphics g, String text, int x, int top, int bottom, Image background, Image arrows)
        {
            if (background != null) Painter.drawImage(g, background, 0, 0);
            else Painter.clear(g, 0);
            String[] all = wrapText(text, FontMetrics.font, 224);
            // Lines are spaced lineHeight + 1 apart, as in the other text boxes.
            int visible = (bottom - top) / (FontMetrics.lineHeight + 1);
            // Scrolling past the end is pulled back here on the next draw, so scrollDown needs no
            // bound.
            if (scrollLine > all.length - visible) scrollLine = Math.max(0, all.length - visible);
            g.setClip(0, top, 240, bottom - top);
            for (int i = scrollLine; i < all.length && i < scrollLine + visible; i++)
                drawText(g, all[i], 0xFFFFFF, x, top + (i - scrollLine) * (FontMetrics.lineHeight + 1), Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, 240, 320);
        }

        static void scrollUp()
        {
            if (scrollLine > 0) scrollLine--;
        }

        static void scrollDown()
        {
            scrollLine++;
        }

        static void resetScroll()
        {
            scrollLine = 0;
        }

        // 通知：显示 lines，返回键关闭；没有文字时立即结束
        static boolean drawNotice(Graphics g)
        {
            if (lines == null || lines.length == 0) return true;
            int h = lines.length * (FontMetrics.lineHeight + 1) + 16;
            // The panel is centred vertically at (320 - h) / 2.
            Painter.fillPanel(g, 0, 320 - h >> 1, 240, h, new int[]{0x1B221F, 0xDBF9EC});
            for (int i = 0; i < lines.length; i++)
                drawText(g, lines[i], -1, (320 - h >> 1) + 8 + i * (FontMetrics.lineHeight + 1), 0x46314F, 0xDBF9EC, Graphics.TOP | Graphics.LEFT);
            drawSoftKeys(g, null, "返回");
            return false;
        }

        static void skipNotice()
        {
            lines = null;
        }

        // Restarts the typewriter on the first page; true shows the text at once.
        static void setTyping(boolean done)
        {
            clearPage();
            if (done) finishTyping();
        }

        static boolean isTypingDone()
        {
            return pageDone;
        }

        static void finishTyping()
        {
            // MAX_VALUE makes every line show whole; drawTyped stops adding to it.
            typed = Integer.MAX_VALUE;
        }

        // 翻到下一页；已是最后一页时返回 false
        static boolean nextPage()
        {
            if (page + 1 >= pageCount) return false;
            page++;
            typed = 0;
            return true;
        }

        static void clearPage()
        {
            page = 0;
            typed = 0;
            pageDone = false;
        }

        /**
         * Typewriter text: the text is wrapped to w and cut into pages of h pixels, and the current
         * page appears two characters per call.
         */
        static void drawTyped(Graphics g, String s, int color, int x, int y, int w, int h)
        {
            String[] all = wrapText(s, FontMetrics.font, w);
            int perPage = Math.max(1, h / FontMetrics.lineHeight);
            // Rounds up: 7 lines at 3 per page make 3 pages.
            pageCount = (all.length + perPage - 1) / perPage;
            // The guard keeps the finished marker from overflowing.
            if (typed < Integer.MAX_VALUE - 2) typed += 2;
            int left = typed, total = 0;
            for (int i = page * perPage; i < all.length && i < (page + 1) * perPage; i++)
            {
                // left is what remains of typed after the earlier lines of the page.
                String line = left < all[i].length() ? all[i].substring(0, left) : all[i];
                left -= line.length();
                total += all[i].length();
                drawText(g, line, color, x, y + (i - page * perPage) * (FontMetrics.lineHeight + 1), Graphics.TOP | Graphics.LEFT);
            }
            // total counts every character on the page, so the page is done once typed reaches it.
            pageDone = typed >= total;
        }

        static void drawTextArea(Graphics g, String s, int color, int x, int y, int w)
        {
            String[] all = wrapText(s, FontMetrics.font, w);
            for (int i = 0; i < all.length; i++)
                drawText(g, all[i], color, x, y + i * (FontMetrics.lineHeight + 1), Graphics.TOP | Graphics.LEFT);
        }

        // 按字数换行：每行 charsPerLine 个全角字
        static String[] wrap(String text, int charsPerLine)
        {
            // Unlike wrapText, a null text here gives an empty array.
            if (text == null) return new String[0];
            return wrapText(text, FontMetrics.font, charsPerLine * FontMetrics.charWidth);
        }

        // 按像素宽度换行，'\n' 强制换行
        static String[] wrapText(String text, Font font, int width)
        {
            if (text == null) return null;
            // Each break takes at least one character, so no text yields more than length + 1
            // rows.
            String[] rows = new String[text.length() + 1];
            int count = 0, start = 0;
            for (int i = 0; i < text.length(); i++)
            {
                if (text.charAt(i) == '\n')
                {
                    rows[count++] = text.substring(start, i);
                    start = i + 1;
                }
                else if (i > start && font.substringWidth(text, start, i + 1 - start) > width)
                {
                    rows[count++] = text.substring(start, i);
                    start = i;
                }
            }
            // The text after the last break is always added. Empty text gives one empty row, and a
            // trailing '\n' gives an empty last row.
            rows[count++] = text.substring(start);
            String[] result = new String[count];
            System.arraycopy(rows, 0, result, 0, count);
            return result;
        }
    }

    interface FontMetrics
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int lineHeight = font.getHeight();
        // 全角字宽
        int charWidth = font.charWidth('进');
    }

    static final class KeyInput
    {
        private static final Random random = new Random();
        private static int tick;

        // 0 到 n-1 的随机数
        static int nextInt(int n)
        {
            // n must be positive; Random.nextInt throws for n <= 0.
            return random.nextInt(n);
        }

        // 1/n 的机会
        static boolean chance(int n)
        {
            return nextInt(n) == 0;
        }

        // 打乱 a[from..to]
        static void shuffle(int[] a, int from, int to)
        {
            // A Fisher-Yates shuffle over the inclusive range from..to.
            for (int i = to; i > from; i--)
            {
                int j = from + nextInt(i - from + 1);
                int t = a[i];
                a[i] = a[j];
                a[j] = t;
            }
        }

        // One counter is shared by every caller; true once every n calls.
        static boolean ticks(int n)
        {
            // Calls from different places advance the same counter.
            return ++tick % n == 0;
        }

        // 向目标移动一步，步长不超过 speed
        static int[] stepToward(int tx, int ty, int x, int y, int speed)
        {
            int dx = tx - x, dy = ty - y;
            // Moves along the larger axis first at full speed. dx 30, dy 10 at speed 6 step by (6,
            // 2).
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            if (d <= speed) return new int[]{dx, dy};
            return new int[]{dx * speed / d, dy * speed / d};
        }
    }

    /**
     * The tile map. A .DAT file holds the column and row counts as shorts, then one byte per cell
     * row by row: bits 0-6 the tile code (1 empty, 3 solid, 4 one-way floor, 5-10 slopes) and bit 7
     * a mirrored tile. Tiles are 16x16; cell code c is drawn from column c of the tile sheet.
     */
    static final class Screen
    {
        // 菜单显示时冻结地图缓冲
        static boolean locked;
        // 0 tile sheet, 1 background, 2 the map buffer (the last map frame while locked)
        static Image[] images = new Image[3];
        private static byte[] cells = new byte[0];
        private static int columns;
        private static int rows;

        static void init()
        {
            images[2] = Image.createImage(240, 320);
        }

        // A third layer is only loaded into the buffer slot when withExtra is set.
        static void loadMap(String tilePath, String backPath, String extraPath, boolean withExtra)
        {
            images[0] = ImageLoader.loadImage(tilePath);
            images[1] = ImageLoader.loadImage(backPath);
            // Without withExtra the buffer from init stays in slot 2.
            if (withExtra) images[2] = ImageLoader.loadImage(extraPath);
        }

        static void loadMapData(String path)
        {
            columns = 0;
            rows = 0;
            // Cleared first, so a failed load leaves an empty map on which every cell reads as
            // solid.
            cells = new byte[0];
            try
            {
                DataInputStream in = new DataInputStream(Engine.class.getResourceAsStream(path));
                columns = in.readShort();
                rows = in.readShort();
                cells = new byte[columns * rows];
                in.readFully(cells);
                in.close();
            }
            catch (Exception e)
            {
                System.out.println("LoadMap:err-" + path);
            }
        }

        static void release()
        {
            images[0] = null;
            images[1] = null;
        }

        /**
         * Renders the map at the camera into the buffer unless it is locked, then shows the buffer,
         * shaken by the flower phases. The shake stays on the graphics for the actors drawn after.
         */
        static void draw(int camX, int camY, Graphics g)
        {
            if (!locked)
            {
                Graphics b = images[2].getGraphics();
                Painter.clear(b, 0);
                Painter.drawImage(b, images[1], 0, 0);
                // Bounds are inclusive to cover a partly visible edge tile. camY 8 draws rows 0 to
                // 20.
                for (int row = camY / 16; row <= (camY + 320) / 16; row++)
                    for (int col = camX / 16; col <= (camX + 240) / 16; col++)
                    {
                        int code = tileAt(col, row);
                        // Code 1 is empty and is left undrawn.
                        if (code != 1 && images[0] != null && col < columns && row < rows)
                            b.drawRegion(images[0], code * 16, 0, 16, 16, isFlipped(col, row) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                                    col * 16 - camX, row * 16 - camY, Graphics.TOP | Graphics.LEFT);
                    }
            }
            int dx = 0, dy = 0;
            if (GameBase.flowerPhaseA > 1)
            {
                // - binds before ^, so this is (phase - 2) ^ 1. Phase 7 goes to 4, then 3, then 0;
                // the low bit alternates the shake's sign.
                GameBase.flowerPhaseA = GameBase.flowerPhaseA - 2 ^ 1;
                dx = (GameBase.flowerPhaseA & 1) == 0 ? GameBase.flowerColor : -GameBase.flowerColor;
            }
            if (GameBase.flowerPhaseB > 1)
            {
                GameBase.flowerPhaseB = GameBase.flowerPhaseB - 2 ^ 1;
                dy = (GameBase.flowerPhaseB & 1) == 0 ? GameBase.flowerColor : -GameBase.flowerColor;
            }
            // The translation stays on g; Painter.resetClip removes it.
            g.translate(dx, dy);
            Painter.drawImage(g, images[2], 0, 0);
        }

        // Cells outside the map read as solid.
        static byte tileAt(int col, int row)
        {
            if (col < 0 || row < 0 || col >= columns || row >= rows) return 3;
            // Bit 7 is the mirror flag, so it is masked out of the tile code.
            return (byte) (cells[row * columns + col] & 0x7F);
        }

        static boolean isFlipped(int col, int row)
        {
            if (col < 0 || row < 0 || col >= columns || row >= rows) return false;
            return (cells[row * columns + col] & 0x80) != 0;
        }

        static int tileWidth()
        {
            return 16;
        }

        static int tileHeight()
        {
            return 16;
        }

        static int getMapWidth()
        {
            return columns * 16;
        }

        static int getMapHeight()
        {
            return rows * 16;
        }

        // 小地图：1/8 比例，每格 2x2 像素，left/top/w/h 为小地图像素
        static void drawMinimap(Graphics g, int left, int top, int w, int h)
        {
            g.setColor(0x1B221F);
            g.fillRect(0, 0, w, h);
            g.setColor(0x7DBAB4);
            // Two pixels per 16 px tile is 1/8 scale, so halving minimap pixels gives tile
            // indices.
            for (int row = top / 2; row <= (top + h) / 2 && row < rows; row++)
                for (int col = left / 2; col <= (left + w) / 2 && col < columns; col++)
                    if (tileAt(col, row) != 1) g.fillRect(col * 2 - left, row * 2 - top, 2, 2);
        }
    }

    /**
     * Data files: a short count followed by that many shorts; a table starts with its row and
     * column counts.
     */
    static final class Loader
    {
        static short[] loadShorts(String path)
        {
            InputStream stream = Engine.class.getResourceAsStream(path);
            // A missing resource gives null instead of an exception.
            if (stream == null) return null;
            try
            {
                DataInputStream in = new DataInputStream(stream);
                short[] data = new short[in.readShort()];
                for (int i = 0; i < data.length; i++) data[i] = in.readShort();
                in.close();
                return data;
            }
            catch (IOException e)
            {
                return null;
            }
        }

        static short[][] loadTable(String path)
        {
            InputStream stream = Engine.class.getResourceAsStream(path);
            if (stream == null) return null;
            try
            {
                DataInputStream in = new DataInputStream(stream);
                // Java evaluates dimension expressions left to right, so rows are read before
                // columns.
                short[][] table = new short[in.readShort()][in.readShort()];
                for (int i = 0; i < table.length; i++)
                    for (int j = 0; j < table[i].length; j++) table[i][j] = in.readShort();
                in.close();
                return table;
            }
            catch (IOException e)
            {
                return null;
            }
        }
    }

    static final class Characters
    {
        // A character id is used as the type directly.
        static int typeOf(int id)
        {
            return id;
        }
    }
}
