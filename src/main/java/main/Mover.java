package main;

import javax.microedition.lcdui.Graphics;

/**
 * An actor's popup numbers: damage, heals and pickups rise from where they were shown. Entries are
 * ring slots of {screen x, screen y, age, value, kind, in use}; kind 0 damage, 1 critical damage,
 * 2 hp, 3 mp, 4 pickup (a negative value is crystals, otherwise an item id).
 */
final class Mover
{
    /**
     * There are eight ring slots, so at most eight popups show at once.
     */
    int[][] entries = new int[8][6];
    int nextIndex;

    void reset()
    {
        for (int i = 0; i < entries.length; i++) ItemStore.fill(entries[i], 0);
        nextIndex = 0;
    }

    void showDamage(Actor at, int value, boolean critical)
    {
        add(at, value, critical ? 1 : 0);
    }

    void showHeal(Actor at, int amount)
    {
        add(at, amount, 2);
    }

    void showItem(Actor at, int value)
    {
        add(at, value, 4);
    }

    // The popup starts above the centre of the actor's box; a slot still showing is not replaced.
    private void add(Actor at, int value, int kind)
    {
        if (nextIndex >= entries.length) nextIndex = 0;
        // If the next slot is still showing, the new popup is dropped and nextIndex stays put.
        if (entries[nextIndex][5] != 0) return;
        int[] box = at.updateHitBox(false);
        // Positions are fixed in screen space when the popup is added, so it does not follow later
        // camera moves.
        entries[nextIndex][0] = (at.posX >> 8) + (box[0] + box[2]) / 2 - GameBase.cameraX;
        entries[nextIndex][1] = (at.posY >> 8) + box[1] - GameBase.cameraY - 6;
        entries[nextIndex][2] = 0;
        entries[nextIndex][3] = value;
        entries[nextIndex][4] = kind;
        entries[nextIndex][5] = 1;
        nextIndex++;
    }

    // Draws the popups and ages them; each rises for 12 frames.
    void draw(Actor owner)
    {
        for (int i = 0; i < entries.length; i++)
        {
            int[] e = entries[i];
            if (e[5] == 0) continue;
            String text;
            int color;
            switch (e[4])
            {
                case 0: text = String.valueOf(e[3]); color = 0xFFFFFF; break;
                case 1: text = e[3] + "!"; color = 0xFF3000; break;
                case 2: text = "+" + e[3]; color = 0x40FF40; break;
                case 3: text = "+" + e[3]; color = 0x40A0FF; break;
                // A value of -30 shows as "+30水晶".
                default: text = e[3] < 0 ? "+" + -e[3] + "水晶" : "+" + ItemStore.itemName(e[3]); color = 0xFFE129; break;
            }
            // The text is centred on x and rises 2 pixels per frame: from 0 at age 0 to 22 at age
            // 11.
            Engine.Dialog.drawText(GameBase.graphics, text, e[0] - (Engine.FontMetrics.font.stringWidth(text) >> 1), e[1] - e[2] * 2, color, 0, Graphics.TOP | Graphics.LEFT);
            if (++e[2] >= 12) e[5] = 0;
        }
    }
}
