/*
 * A client screen for choosing which sensor entity id the block at one position shows, and for
 * adding or removing extra ids on it. It has a main mode, where an id is typed and sent with
 * BindSensorEntityPacket, and a browse mode, which asks the server for exposed entities and shows
 * them filtered and paged. Server replies come back through applyExposedEntitiesList and
 * applyResult, and both feed the same state fields. Every change of mode, filter or page goes
 * through rebuildBindWidgets, which throws away all widgets and builds them again from those
 * fields. render then draws text from the same fields, lined up with the widget rows.
 */
package com.valdalor.client;

import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.block.entity.ScreenSettings;
import com.valdalor.network.packet.BindSensorEntityPacket;
import com.valdalor.network.packet.ExposedEntitiesListPacket;
import com.valdalor.network.packet.HaSensorBindResultPacket;
import com.valdalor.network.packet.ModifyScreenEntitiesPacket;
import com.valdalor.network.packet.OpenHaSensorBindScreenPacket;
import com.valdalor.network.packet.RequestExposedEntitiesPacket;
import com.valdalor.protocol.HaMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class HaSensorScreenBindScreen extends Screen {

    /**
     * Used both when building the row buttons and when drawing the row text, so both stay on the
     * same rows.
     */
    private static final int ROWS_PER_PAGE = 6;
    private static final int ROW_HEIGHT = 22;
    /**
     * The panel is 260 pixels wide, which matches the 260-wide search box and the next button
     * placed at left + 240.
     */
    private static final int PANEL_HALF_WIDTH = 130;

    private final BlockPos pos;
    /**
     * Empty when the opening packet carried no id; it seeds the text box and decides whether the
     * add and remove buttons exist.
     */
    private final String initialEntityId;
    /**
     * Not final because the settings screen's callback swaps in the updated value.
     */
    private ScreenSettings settings;
    private final List<String> extraEntityIds;
    /**
     * When true, browse rows add an extra entity instead of binding the main one. Only backToMain
     * clears it.
     */
    private boolean addMode = false;

    // Main mode widgets
    private EditBox entityIdBox;
    private Button bindButton;
    private Button browseButton;
    private Component statusLine;

    // Browse mode widgets.
    private boolean browsing = false;
    /**
     * True from the moment the list is requested until applyExposedEntitiesList runs; while it is
     * set no rows or paging buttons are built.
     */
    private boolean browseLoading = false;
    private List<BrowseEntry> browseEntities = List.of();
    private String browseFilter = "";
    /**
     * Zero-based page into the filtered list, clamped each time the browse widgets are rebuilt.
     */
    private int browsePage = 0;
    private Button backButton;
    private EditBox searchBox;
    private Button prevButton;
    private Button nextButton;

    public HaSensorScreenBindScreen(OpenHaSensorBindScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_sensor_screen.title"));
        this.pos = initial.pos();
        this.statusLine = Component.translatable("screen.valdalor.ha_sensor_screen.status.idle");
        this.initialEntityId = initial.currentEntityId().orElse("");
        this.settings = initial.settings();
        this.extraEntityIds = initial.extraEntityIds();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** True if this screen is bound to the given block position. */
    public boolean matches(BlockPos otherPos) {
        return pos.equals(otherPos);
    }

    @Override
    protected void init() {
        rebuildBindWidgets();
    }

    /**
     * Accepts only a non-empty id that contains a dot, so "temperature" is rejected and "sensor.x"
     * is sent. The bind button stays disabled until applyResult turns it back on.
     */
    private void submit() {
        String entityId = entityIdBox.getValue().trim();
        if (entityId.isEmpty() || !entityId.contains(".")) {
            statusLine = Component.translatable("screen.valdalor.bind.enter_full_id", "sensor.living_room_temperature");
            return;
        }
        bindButton.active = false;
        PacketDistributor.sendToServer(new BindSensorEntityPacket(pos, entityId));
    }

    /**
     * Clears the old list, filter and page before the rebuild, so the loading text shows instead
     * of stale rows. The reply arrives in applyExposedEntitiesList.
     */
    private void requestBrowse() {
        browsing = true;
        browseLoading = true;
        browseEntities = List.of();
        browseFilter = "";
        browsePage = 0;
        statusLine = Component.translatable("screen.valdalor.ha_sensor_screen.status.idle");
        rebuildBindWidgets();
        PacketDistributor.sendToServer(new RequestExposedEntitiesPacket(pos));
    }

    private void backToMain() {
        browsing = false;
        addMode = false;
        rebuildBindWidgets();
    }

    /**
     * Passes this screen as the parent plus a callback that replaces settings, so opening the
     * settings again starts from the updated values.
     */
    private void openSettings() {
        minecraft.setScreen(new HaSensorScreenSettingsScreen(pos, settings, this, updated -> settings = updated));
    }

    private void startAdd() {
        addMode = true;
        requestBrowse();
    }

    /**
     * Sends a removal request (false with an empty id). This method does not change the local
     * extraEntityIds.
     */
    private void removeLastExtra() {
        PacketDistributor.sendToServer(new ModifyScreenEntitiesPacket(pos, false, ""));
    }

    /**
     * Clamps to the pages that exist. With 13 entries, maxPage is (13 - 1) / 6 = 2, so pages 0 to
     * 2. With no entries, (-1) / 6 truncates to 0, giving one page.
     */
    private void changeBrowsePage(int delta) {
        int maxPage = Math.max(0, (filteredBrowseEntities().size() - 1) / ROWS_PER_PAGE);
        browsePage = Math.max(0, Math.min(maxPage, browsePage + delta));
        rebuildBindWidgets();
    }

    /**
     * In add mode this sends an add request and leaves the status line as it is. Otherwise it
     * shows a binding message and sends a normal bind.
     */
    private void bindFromBrowse(String entityId) {
        if (addMode) {
            PacketDistributor.sendToServer(new ModifyScreenEntitiesPacket(pos, true, entityId));
            return;
        }
        statusLine = Component.translatable("screen.valdalor.bind.binding", entityId);
        PacketDistributor.sendToServer(new BindSensorEntityPacket(pos, entityId));
    }

    /**
     * Matches case-insensitively on the id or the friendly name, using Locale.ROOT. A blank filter
     * returns the backing list itself, not a copy.
     */
    private List<BrowseEntry> filteredBrowseEntities() {
        if (browseFilter.isBlank()) {
            return browseEntities;
        }
        String needle = browseFilter.toLowerCase(Locale.ROOT);
        List<BrowseEntry> filtered = new ArrayList<>();
        for (BrowseEntry entry : browseEntities) {
            if (entry.entityId.toLowerCase(Locale.ROOT).contains(needle)
                    || entry.friendlyName.toLowerCase(Locale.ROOT).contains(needle)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    private void rebuildBindWidgets() {
        // Every rebuild removes all widgets first, so each method below recreates everything it
        // needs.
        clearWidgets();
        if (browsing) {
            rebuildBrowseWidgets();
        } else {
            rebuildMainWidgets();
        }
    }

    private void rebuildMainWidgets() {
        // init also runs on resize, so the typed text is kept from the old box and the initial id
        // is used only the first time.
        String preservedText = entityIdBox != null ? entityIdBox.getValue() : initialEntityId;
        int centerX = width / 2;
        int top = height / 2 - 30;

        entityIdBox = new EditBox(font, centerX - 100, top, 200, 20,
                Component.translatable("screen.valdalor.ha_sensor_screen.entity_id"));
        entityIdBox.setHint(Component.translatable("screen.valdalor.ha_sensor_screen.entity_id_hint"));
        entityIdBox.setMaxLength(256);
        entityIdBox.setValue(preservedText);
        addRenderableWidget(entityIdBox);

        bindButton = Button.builder(Component.translatable("screen.valdalor.ha_sensor_screen.bind"),
                        b -> submit())
                .bounds(centerX - 100, top + 26, 96, 20)
                .build();
        addRenderableWidget(bindButton);

        browseButton = Button.builder(Component.translatable("screen.valdalor.ha_sensor_screen.browse"),
                        b -> requestBrowse())
                .bounds(centerX + 4, top + 26, 96, 20)
                .build();
        addRenderableWidget(browseButton);

        addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_sensor_screen.settings_button"),
                        b -> openSettings())
                .bounds(centerX - 100, top + 66, 200, 20)
                .build());

        // The add and remove buttons exist only when the screen opened with a main entity already
        // bound.
        if (!initialEntityId.isEmpty()) {
            Button addButton = Button.builder(Component.translatable("screen.valdalor.ha_sensor_screen.add_entity",
                            extraEntityIds.size(), HaSensorScreenBlockEntity.MAX_EXTRA),
                            b -> startAdd())
                    .bounds(centerX - 100, top + 90, 98, 20)
                    .build();
            // Add is disabled once the extras reach MAX_EXTRA; remove is disabled when there are
            // none.
            addButton.active = extraEntityIds.size() < HaSensorScreenBlockEntity.MAX_EXTRA;
            addRenderableWidget(addButton);

            Button removeButton = Button.builder(Component.translatable("screen.valdalor.ha_sensor_screen.remove_entity"),
                            b -> removeLastExtra())
                    .bounds(centerX + 2, top + 90, 98, 20)
                    .build();
            removeButton.active = !extraEntityIds.isEmpty();
            addRenderableWidget(removeButton);
        }

        setInitialFocus(entityIdBox);
    }

    private void rebuildBrowseWidgets() {
        int centerX = width / 2;
        int left = centerX - PANEL_HALF_WIDTH;
        int top = height / 2 - 90;

        backButton = Button.builder(Component.translatable("screen.valdalor.ha_sensor_screen.back"), b -> backToMain())
                .bounds(left, top, 60, 18).build();
        addRenderableWidget(backButton);

        searchBox = new EditBox(font, left, top + 20, 260, 18,
                Component.translatable("screen.valdalor.ha_sensor_screen.browse.search_hint"));
        searchBox.setHint(Component.translatable("screen.valdalor.ha_sensor_screen.browse.search_hint"));
        searchBox.setMaxLength(64);
        // The box is recreated on every rebuild, so its text is restored from browseFilter.
        searchBox.setValue(browseFilter);
        // Each keystroke stores the filter, goes back to page 0 and rebuilds, which recreates this
        // box with the same text.
        searchBox.setResponder(text -> {
            browseFilter = text;
            browsePage = 0;
            rebuildBindWidgets();
        });
        addRenderableWidget(searchBox);

        int rowsTop = top + 42;
        // Row and paging buttons are built only once a non-empty list has loaded; renderBrowse
        // draws the loading, empty and no-match messages.
        if (!browseLoading && !browseEntities.isEmpty()) {
            List<BrowseEntry> shown = filteredBrowseEntities();
            if (!shown.isEmpty()) {
                int maxPage = Math.max(0, (shown.size() - 1) / ROWS_PER_PAGE);
                // Clamps the page because a narrower filter can shrink the list below the current
                // page.
                browsePage = Math.max(0, Math.min(maxPage, browsePage));
                int start = browsePage * ROWS_PER_PAGE;
                int end = Math.min(shown.size(), start + ROWS_PER_PAGE);
                for (int i = start; i < end; i++) {
                    BrowseEntry entry = shown.get(i);
                    int y = rowsTop + (i - start) * ROW_HEIGHT;
                    // Each row gets one button at left + 210, on the same y that renderBrowse uses
                    // for the row's text.
                    addRenderableWidget(Button.builder(
                                    Component.translatable(addMode
                                            ? "screen.valdalor.ha_sensor_screen.add"
                                            : "screen.valdalor.ha_sensor_screen.bind"),
                                    b -> bindFromBrowse(entry.entityId))
                            .bounds(left + 210, y - 2, 50, 18)
                            .build());
                }
                // The paging buttons sit below the space for a full six rows, even when the last
                // page holds fewer.
                int bottomY = rowsTop + ROW_HEIGHT * ROWS_PER_PAGE + 6;
                prevButton = Button.builder(Component.literal("<"), b -> changeBrowsePage(-1))
                        .bounds(left, bottomY, 20, 20).build();
                addRenderableWidget(prevButton);
                nextButton = Button.builder(Component.literal(">"), b -> changeBrowsePage(1))
                        .bounds(left + PANEL_HALF_WIDTH * 2 - 20, bottomY, 20, 20).build();
                addRenderableWidget(nextButton);
                prevButton.active = browsePage > 0;
                nextButton.active = browsePage < maxPage;
            }
        }

        setInitialFocus(searchBox);
    }

    /**
     * Turns the bind button back on whatever the outcome. Success closes the screen; failure shows
     * the error text through HaMsg.resolve, falling back to "unknown error".
     */
    public void applyResult(HaSensorBindResultPacket result) {
        if (bindButton != null) {
            bindButton.active = true;
        }
        if (result.success()) {
            statusLine = Component.translatable("screen.valdalor.ha_sensor_screen.status.bound",
                    result.boundEntityId().orElse(""));
            onClose();
        } else {
            statusLine = Component.translatable("screen.valdalor.ha_sensor_screen.status.error",
                    HaMsg.resolve(result.error().orElse("unknown error")));
        }
    }

    /**
     * The three lists are read in parallel by index, so domains and names must be at least as long
     * as ids. A new list always resets the view to page 0.
     */
    public void applyExposedEntitiesList(ExposedEntitiesListPacket payload) {
        browseLoading = false;
        List<BrowseEntry> list = new ArrayList<>();
        List<String> ids = payload.entityIds();
        List<String> domains = payload.domains();
        List<String> names = payload.friendlyNames();
        for (int i = 0; i < ids.size(); i++) {
            list.add(new BrowseEntry(ids.get(i), domains.get(i), names.get(i)));
        }
        browseEntities = list;
        browsePage = 0;
        rebuildBindWidgets();
    }

    // ============================================================================
    // Rendering
    // ============================================================================

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws a translucent dark backdrop over the whole screen before the widgets.
        graphics.fill(0, 0, width, height, 0xC0101010);
        // Widgets draw first so our text composites on top.
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = width / 2;
        if (browsing) {
            int left = centerX - PANEL_HALF_WIDTH;
            int top = height / 2 - 90;
            renderBrowse(graphics, left, top);
        } else {
            graphics.drawCenteredString(font, title, centerX, height / 2 - 52, 0xFFFFFF);
            int top = height / 2 - 30;
            graphics.drawCenteredString(font, statusLine, centerX, top + 48, 0xAAAAAA);
            // The extra ids are joined with commas and cut down to 250 pixels.
            if (!extraEntityIds.isEmpty()) {
                graphics.drawCenteredString(font, trimToWidth(String.join(", ", extraEntityIds), 250), centerX, top + 86 + 30, 0x808080);
            }
        }
    }

    private void renderBrowse(GuiGraphics graphics, int left, int top) {
        int centerX = width / 2;
        int rowsTop = top + 42;
        graphics.drawCenteredString(font,
                Component.translatable(addMode
                        ? "screen.valdalor.ha_sensor_screen.browse.title_add"
                        : "screen.valdalor.ha_sensor_screen.browse.title"),
                centerX, top + 2, 0xAAAAAA);

        if (browseLoading) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.valdalor.ha_sensor_screen.browse.loading"),
                    centerX, rowsTop + 10, 0xAAAAAA);
        } else if (browseEntities.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.valdalor.ha_sensor_screen.browse.empty"),
                    centerX, rowsTop + 10, 0xAAAAAA);
        } else {
            List<BrowseEntry> shown = filteredBrowseEntities();
            if (shown.isEmpty()) {
                graphics.drawCenteredString(font,
                        Component.translatable("screen.valdalor.ha_sensor_screen.browse.no_matches"),
                        centerX, rowsTop + 10, 0xAAAAAA);
            } else {
                // maxPage is worked out again here only for the label; browsePage was already
                // clamped in rebuildBrowseWidgets. The label is one-based, e.g. "1 / 3".
                int maxPage = Math.max(0, (shown.size() - 1) / ROWS_PER_PAGE);
                int start = browsePage * ROWS_PER_PAGE;
                int end = Math.min(shown.size(), start + ROWS_PER_PAGE);
                for (int i = start; i < end; i++) {
                    BrowseEntry entry = shown.get(i);
                    int y = rowsTop + (i - start) * ROW_HEIGHT;
                    // Row text is "name (id)" cut to 200 pixels, so it ends before the row button
                    // at left + 210.
                    String line = entry.friendlyName + " (" + entry.entityId + ")";
                    graphics.drawString(font, trimToWidth(line, 200), left + 2, y + 4, 0xFFFFFF, false);
                }
                graphics.drawCenteredString(font,
                        Component.literal((browsePage + 1) + " / " + (maxPage + 1)),
                        centerX, rowsTop + ROW_HEIGHT * ROWS_PER_PAGE + 10, 0xAAAAAA);
            }
        }
    }

    /**
     * Removes one character at a time until the text plus "..." fits. If nothing fits, it returns
     * just "...".
     */
    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        while (!text.isEmpty() && font.width(text + ellipsis) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ellipsis;
    }

    /**
     * One browse row, built by applyExposedEntitiesList from the same index in the packet's lists.
     */
    private static final class BrowseEntry {
        final String entityId;
        final String domain;
        final String friendlyName;

        BrowseEntry(String entityId, String domain, String friendlyName) {
            this.entityId = entityId;
            this.domain = domain;
            this.friendlyName = friendlyName;
        }
    }
}
