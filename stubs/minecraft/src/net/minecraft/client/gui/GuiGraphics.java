// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Nothing is drawn here; strings go to the font's record of the frame, fills are accepted. */
public class GuiGraphics {
    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        font.record(text, color);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, Font.text(text), x, y, color, true);
    }
}
