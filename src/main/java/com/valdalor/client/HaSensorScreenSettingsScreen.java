/*
 * Edits a sensor screen's settings through a grid of buttons, a numeric alert box and a done
 * button. The screen holds the current ScreenSettings and replaces it, never changing it in place.
 * Each button applies one of its with-operations through change, which stores the result, hands it
 * to onChange, sends it to the server and rebuilds the widgets so their labels show the new
 * values. The alert box instead commits on every accepted keystroke from its own responder. render
 * draws a backdrop, the widgets, the title and the two size captions, and closing returns to the
 * parent screen.
 */
package com.valdalor.client;

import com.valdalor.block.entity.ScreenSettings;
import com.valdalor.network.packet.SetSensorScreenSettingsPacket;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The settings panel of a sensor screen. Every change is passed to the
 * {@code onChange} callback and sent to the server
 * (SetSensorScreenSettingsPacket).
 * <p>
 * Layout: row 0 = name/unit toggles, row 1 = the size steppers (left = name
 * part, right = value part), row 2 = text color + align, row 3 = frame + graph
 * on/off, row 4 = graph style + range, row 5 = graph color + alert mode, then
 * the alert value box and the done button.
 */
public class HaSensorScreenSettingsScreen extends Screen {

    /**
     * Two columns of this width sit either side of the centre with a 4-pixel gap: the left starts
     * at width/2 - 102 and the right at width/2 + 2.
     */
    private static final int COLUMN_WIDTH = 100;
    private static final int ROW_HEIGHT = 24;

    private final BlockPos pos;
    private final Screen parent;
    private final Consumer<ScreenSettings> onChange;
    /**
     * Reassigned on every change; the label suppliers and the alert box read it when the widgets
     * are built.
     */
    private ScreenSettings settings;
    private EditBox alertValueBox;

    public HaSensorScreenSettingsScreen(BlockPos pos, ScreenSettings settings, Screen parent,
                                        Consumer<ScreenSettings> onChange) {
        super(Component.translatable("screen.valdalor.ha_sensor_screen.settings.title"));
        this.pos = pos;
        this.settings = settings;
        this.parent = parent;
        this.onChange = onChange;
    }

    /**
     * Adaptive size step: 5 points below 30%, 10 from 30-99%, 25 from 100-199%,
     * 50 from 200-399%, 100 at 400%+. "up" picks the step from the current
     * value, "down" from value-1, so stepping down from a boundary uses the
     * smaller step below it.
     */
    static int scaleStep(int currentPercent, boolean up) {
        // Worked example: at 100%, "+" uses reference 100 and a step of 25, giving 125, while "-"
        // uses reference 99 and a step of 10, giving 90. At 30%, "-" steps by 5 down to 25.
        int reference = up ? currentPercent : currentPercent - 1;
        return reference >= 400 ? 100 : reference >= 200 ? 50 : reference >= 100 ? 25 : reference >= 30 ? 10 : 5;
    }

    private void change(UnaryOperator<ScreenSettings> operation) {
        // The order matters: the new value is stored first, so the callback, the packet and the
        // rebuilt labels all see it.
        this.settings = operation.apply(this.settings);
        this.onChange.accept(this.settings);
        PacketDistributor.sendToServer(new SetSensorScreenSettingsPacket(this.pos, this.settings));
        // Rebuilding runs init again, because labels are fetched only once when each button is
        // built. It also refreshes the alert box's text and its enabled state after the alert mode
        // changes.
        rebuildWidgets();
    }

    private static Component onOff(boolean on) {
        return Component.translatable(on
                ? "screen.valdalor.ha_sensor_screen.settings.on"
                : "screen.valdalor.ha_sensor_screen.settings.off");
    }

    /**
     * The current value is passed as the format argument of the option's translation key.
     */
    private static Component option(String key, Component value) {
        return Component.translatable("screen.valdalor.ha_sensor_screen.settings." + key, value);
    }

    /** A translated value choice: settings.&lt;group&gt;.&lt;name&gt;. */
    private static Component choice(String group, String name) {
        return Component.translatable("screen.valdalor.ha_sensor_screen.settings." + group + "." + name);
    }

    private void button(int column, int rowIndex, Supplier<Component> label, Runnable action) {
        int leftX = this.width / 2 - COLUMN_WIDTH - 2;
        // Column 1 lands at leftX + 104 = width/2 + 2, the same x as rightColumnX in init.
        int x = leftX + column * (COLUMN_WIDTH + 4);
        // label.get() is evaluated here, once per build, which is why change must rebuild the
        // widgets.
        this.addRenderableWidget(Button.builder(label.get(), button -> action.run())
                .bounds(x, top() + rowIndex * ROW_HEIGHT, COLUMN_WIDTH, 20)
                .build());
    }

    private int top() {
        // Centres the block of eight 24-pixel rows: row 0 sits 96 pixels above the middle, and the
        // title is drawn 14 pixels above that.
        return this.height / 2 - 4 * ROW_HEIGHT;
    }

    @Override
    protected void init() {
        int leftColumnX = this.width / 2 - COLUMN_WIDTH - 2;
        int rightColumnX = this.width / 2 + 2;

        // Row 0: content toggles.
        button(0, 0, () -> option("show_name", onOff(this.settings.showName())),
                () -> change(current -> current.withShowName(!current.showName())));
        button(1, 0, () -> option("show_unit", onOff(this.settings.showUnit())),
                () -> change(current -> current.withShowUnit(!current.showUnit())));

        // Row 1: the size steppers (LEFT = name part, RIGHT = value part).
        addRenderableWidget(Button.builder(Component.literal("-"), button -> change(current ->
                        current.withNameScale(current.nameScalePercent() - scaleStep(current.nameScalePercent(), false))))
                .bounds(leftColumnX, top() + ROW_HEIGHT, 20, 20).build());
        // The minus and plus buttons sit at the two ends of the same column, 80 pixels apart,
        // leaving the middle for the caption that render draws.
        addRenderableWidget(Button.builder(Component.literal("+"), button -> change(current ->
                        current.withNameScale(current.nameScalePercent() + scaleStep(current.nameScalePercent(), true))))
                .bounds(leftColumnX + COLUMN_WIDTH - 20, top() + ROW_HEIGHT, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("-"), button -> change(current ->
                        current.withValueScale(current.valueScalePercent() - scaleStep(current.valueScalePercent(), false))))
                .bounds(rightColumnX, top() + ROW_HEIGHT, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+"), button -> change(current ->
                        current.withValueScale(current.valueScalePercent() + scaleStep(current.valueScalePercent(), true))))
                .bounds(rightColumnX + COLUMN_WIDTH - 20, top() + ROW_HEIGHT, 20, 20).build());

        // Row 2: text color + align.
        button(0, 2,
                () -> option("text_color", choice("color", ScreenSettings.COLOR_KEYS[this.settings.textColor()])),
                () -> change(current -> current.withTextColor((current.textColor() + 1) % ScreenSettings.COLORS.length)));
        // The label array is indexed directly by the stored align value, which this button cycles
        // through 0, 1 and 2.
        button(1, 2,
                () -> option("align", choice("align", new String[]{"center", "left", "right"}[this.settings.align()])),
                () -> change(current -> current.withAlign((current.align() + 1) % 3)));

        // Row 3: frame + graph on/off.
        button(0, 3, () -> option("frame", onOff(this.settings.frame())),
                () -> change(current -> current.withFrame(!current.frame())));
        button(1, 3, () -> option("show_graph", onOff(this.settings.showGraph())),
                () -> change(current -> current.withShowGraph(!current.showGraph())));

        // Row 4: graph style + range.
        button(0, 4, () -> option("graph_style", choice("style", this.settings.graphStyle() == ScreenSettings.STYLE_BARS ? "bars" : "line")),
                () -> change(current -> current.withGraphStyle((current.graphStyle() + 1) % 2)));
        // The cycle length comes from GRAPH_RANGE_MINUTES, while the label is looked up in this
        // four-entry array by the same index.
        button(1, 4,
                () -> option("graph_range", choice("range", new String[]{"15m", "1h", "6h", "24h"}[this.settings.graphRange()])),
                () -> change(current -> current.withGraphRange((current.graphRange() + 1) % ScreenSettings.GRAPH_RANGE_MINUTES.length)));

        // Row 5: graph color + alert mode (with the value box beneath).
        button(0, 5, () -> option("graph_color", choice("color", ScreenSettings.COLOR_KEYS[this.settings.graphColor()])),
                () -> change(current -> current.withGraphColor((current.graphColor() + 1) % ScreenSettings.COLORS.length)));
        button(1, 5,
                () -> option("alert", choice("alert", new String[]{"off", "above", "below"}[this.settings.alertMode()])),
                () -> change(current -> current.withAlertMode((current.alertMode() + 1) % 3)));

        // Row 6: alert value box.
        this.alertValueBox = new EditBox(this.font, leftColumnX, top() + 6 * ROW_HEIGHT, 2 * COLUMN_WIDTH + 4, 20,
                Component.translatable("screen.valdalor.ha_sensor_screen.settings.alert_value"));
        this.alertValueBox.setHint(Component.translatable("screen.valdalor.ha_sensor_screen.settings.alert_value"));
        this.alertValueBox.setMaxLength(12);
        // Accepts an optional minus sign, digits, at most one dot and more digits. For example,
        // "-12.5" and "." pass, but "1e3" and "1.2.3" are rejected.
        this.alertValueBox.setFilter(text -> text.isEmpty() || text.matches("-?\\d*\\.?\\d*"));
        // Alerts off with an unset (0.0) value shows an empty box.
        this.alertValueBox.setValue(settings.alertMode() == ScreenSettings.ALERT_OFF && settings.alertValue() == 0.0F
                ? "" : trim(this.settings.alertValue()));
        // The box is enabled only while an alert mode is selected. Toggling the mode goes through
        // change, and the rebuild updates this flag.
        this.alertValueBox.active = this.settings.alertMode() != ScreenSettings.ALERT_OFF;
        // Commits directly instead of calling change, so the widgets are not rebuilt and the box
        // being typed in is not replaced.
        this.alertValueBox.setResponder(text -> {
            try {
                // An empty field or a lone "-" / "." commits as 0.
                float value = text.isEmpty() || text.equals("-") || text.equals(".") ? 0.0F : Float.parseFloat(text);
                this.settings = this.settings.withAlertValue(value);
                this.onChange.accept(this.settings);
                PacketDistributor.sendToServer(new SetSensorScreenSettingsPacket(this.pos, this.settings));
            } catch (NumberFormatException ignored) {
                // Partial input such as "-." while typing.
            }
        });
        this.addRenderableWidget(this.alertValueBox);

        // Row 7: done
        this.addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_sensor_screen.settings.done"),
                        button -> this.onClose())
                .bounds(leftColumnX, top() + 7 * ROW_HEIGHT + 6, 2 * COLUMN_WIDTH + 4, 20)
                .build());
    }

    /** Whole numbers are shown without a decimal part. */
    private static String trim(float value) {
        // For example, 25.0 is shown as "25" and 2.5 as "2.5".
        return value == (long) value ? Long.toString((long) value) : Float.toString(value);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The translucent backdrop is filled first so that the widgets drawn by super.render
        // appear on top of it.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top() - 14, 0xFFFFFF);

        // Size column captions (between the steppers).
        int leftColumnX = this.width / 2 - COLUMN_WIDTH - 2;
        int rightColumnX = this.width / 2 + 2;
        // Six pixels into the 20-pixel stepper row, between each minus and plus pair.
        int labelY = top() + ROW_HEIGHT + 6;
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.valdalor.ha_sensor_screen.settings.name_size",
                        this.settings.nameScalePercent()),
                leftColumnX + COLUMN_WIDTH / 2, labelY, 0xE0E0E0);
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.valdalor.ha_sensor_screen.settings.value_size",
                        this.settings.valueScalePercent()), rightColumnX + COLUMN_WIDTH / 2, labelY, 0xE0E0E0);
    }

    @Override
    public void onClose() {
        // Every change has already been sent to the server, so closing only returns to the parent
        // screen.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this panel is open.
        return false;
    }
}
