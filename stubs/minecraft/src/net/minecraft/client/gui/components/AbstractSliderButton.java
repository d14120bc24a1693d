// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A slider holding a value in 0..1; a change of value is applied and relabelled by the subclass. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Stand-in entry point for a drag: moves the handle to value (clamped to 0..1); on a change calls applyValue then updateMessage. */
    public void setValue(double value) {
        double old = this.value;
        this.value = Math.max(0.0, Math.min(1.0, value));
        if (this.value != old) {
            applyValue();
            updateMessage();
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        renderMessage(graphics);
    }
}
