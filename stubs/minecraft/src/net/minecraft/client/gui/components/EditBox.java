// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field. Every accepted edit passes the filter, is cut to the max length, and is given to the responder. */
public class EditBox extends AbstractWidget {
    /**
     * A text field whose text changes only through setValue and setMaxLength; unlike Minecraft's,
     * it takes no typed keys, so its value and cursor move only by code.
     */
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        super(x, y, width, height, narration);
        this.font = font;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            changeTo(text.length() > maxLength ? text.substring(0, maxLength) : text);
        }
    }

    public String getValue() {
        return value;
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            changeTo(value.substring(0, maxLength));
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    private void changeTo(String next) {
        value = next;
        cursor = next.length();
        if (responder != null) {
            responder.accept(next);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        boolean showHint = value.isEmpty() && hint != null;
        graphics.drawString(font, showHint ? hint.getString() : value, getX() + 4, getY() + (height - 8) / 2,
                showHint ? 0x707070 : 0xE0E0E0, true);
    }
}
