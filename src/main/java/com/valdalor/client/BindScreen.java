/*
 * Lets a player bind the device block at one position to an entity id, either typed into a form or
 * picked from a list the server sends, and sends the choice as a bind packet. State lives in
 * fields rather than widgets: each page switch, mode toggle, search keystroke or page turn calls
 * refresh, which reads the range text back, clears every widget and rebuilds either the form or
 * the browser from those fields. Two server replies come in through public methods:
 * applyExposedEntitiesList fills the browser and ends loading, and applyResult re-enables binding
 * and closes the screen on success. render then draws text that lines up with the widgets built
 * for the current page.
 */
package com.valdalor.client;

import com.valdalor.network.packet.BindDevicePacket;
import com.valdalor.network.packet.BindResultPacket;
import com.valdalor.network.packet.ExposedEntitiesListPacket;
import com.valdalor.network.packet.OpenBindScreenPacket;
import com.valdalor.network.packet.RequestExposedEntitiesPacket;
import com.valdalor.protocol.BindKind;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.HaMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Binding dialogue: pick a Home Assistant entity for a device block.
 *
 * <p>The entity id can be typed in manually or picked from a browsable list the server sends on
 * request. The server's verdict arrives later via {@link #applyResult}.
 */
public class BindScreen extends Screen {
    /**
     * Rows per browser page; the paging maths in changeBrowsePage, rebuildBrowseWidgets and
     * renderBrowse all divide by it, e.g. 13 matches give pages 0 to 2 because (13 - 1) / 6 = 2.
     */
    private static final int ROWS_PER_PAGE = 6;

    private final BlockPos pos;
    /**
     * Decides which form rows exist (mode, range), the language key prefix, and which entity
     * domains the browser lists.
     */
    private final BindKind kind;
    /** Bound id at open time, seeding the manual entry field. */
    private final String initialEntityId;
    /**
     * Fallbacks used when a range field can't be parsed in non-strict mode, as in a one-click bind
     * from the browser.
     */
    private final double initialMin;
    private final double initialMax;

    /** Field text, preserved across rebuilds by reading it back before clearing widgets. */
    private String minText;
    private String maxText;
    /**
     * Flipped by the mode button; for action bindings it also changes the example id shown as the
     * hint.
     */
    private boolean useOwnPresence;

    /** The screen's two pages: the binding form, or the entity browser that replaces it. */
    private boolean browsing;
    /**
     * Set from requestBrowse until applyExposedEntitiesList arrives; while set, no rows or arrows
     * are built and a loading message is drawn instead.
     */
    private boolean browseLoading;
    private List<BrowseEntry> browseEntities = List.of();
    private String browseFilter = "";
    private int browsePage;
    /**
     * Kept across rebuilds so the replacement box can take over its cursor position.
     */
    private EditBox searchBox;

    private EditBox entityIdBox;
    private EditBox minBox;
    private EditBox maxBox;
    private Button bindButton;

    /**
     * Shown under the form or the browser; set by submit, collectOptions, bindFromBrowse,
     * requestBrowse and applyResult.
     */
    private Component statusLine;

    /**
     * An absent current id becomes the empty string, and the range text is preformatted so whole
     * numbers show without ".0".
     */
    public BindScreen(OpenBindScreenPacket initial) {
        super(Component.translatable(initial.kind().langPrefix() + ".title"));
        this.pos = initial.pos();
        this.kind = initial.kind();
        this.initialEntityId = initial.currentEntityId().orElse("");
        this.initialMin = initial.options().min();
        this.initialMax = initial.options().max();
        this.minText = formatNumber(initial.options().min());
        this.maxText = formatNumber(initial.options().max());
        this.useOwnPresence = initial.options().useOwnPresence();
        this.statusLine = key("status.idle");
    }

    /**
     * Lets the caller send a server reply to the screen that is open for that block position.
     */
    public boolean matches(BlockPos otherPos) {
        return pos.equals(otherPos);
    }

    private Component key(String suffix, Object... args) {
        return Component.translatable(kind.langPrefix() + "." + suffix, args);
    }

    /** Whole numbers without a trailing ".0", everything else as a plain double. */
    private static String formatNumber(double value) {
        // For example 5.0 gives "5" and 2.5 gives "2.5"; the cast to long is used only when rint
        // shows the value is whole.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * Surrounding spaces are ignored; text that is not a number yields null rather than an
     * exception, which collectOptions treats as unparsable.
     */
    private static @Nullable Double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Action bindings get a literal example that depends on the mode; every other kind uses its
     * translated hint string.
     */
    private String exampleId() {
        if (kind == BindKind.ACTION) {
            return useOwnPresence ? "input_boolean.alex_playing_minecraft" : "script.movie_night";
        }
        return key("entity_id_hint").getString();
    }

    @Override
    protected void init() {
        // All layout is built by refresh, so width and height are read fresh on every rebuild.
        refresh();
    }

    /**
     * Rebuild the widget set for the current page, carrying in-flight state forward: field text
     * is read back, and the browse list survives a rebuild so paging and narrowing stay instant.
     */
    private void refresh() {
        // Must run before clearWidgets so the rebuilt range boxes are seeded with what was just
        // typed rather than a stale minText or maxText.
        rememberFields();
        clearWidgets();
        if (browsing) {
            rebuildBrowseWidgets();
        } else {
            rebuildMainWidgets();
        }
    }

    /** Read range text back from the live widgets, surviving the next {@code clearWidgets}. */
    private void rememberFields() {
        // Null until a form with range fields has been built; while browsing, the old boxes still
        // hold the last typed text.
        if (minBox != null) minText = minBox.getValue();
        if (maxBox != null) maxText = maxBox.getValue();
    }

    /**
     * The options gathered from the form. Kinds without a range send the default range. In strict
     * mode an unparsable range field sets an error status and yields null; otherwise it falls back
     * to the value the screen was opened with.
     */
    @Nullable
    private BindOptions collectOptions(boolean strict) {
        // Kinds without a range ignore the fields and send the default bounds together with the
        // current mode.
        if (!kind.hasRange()) {
            return new BindOptions(BindOptions.DEFAULT.min(), BindOptions.DEFAULT.max(), useOwnPresence);
        }
        rememberFields();
        Double min = parse(minText);
        Double max = parse(maxText);
        // Strict mode comes from the Bind button: text like "1o" stops the send and shows an
        // error. Non-strict mode keeps the opening value instead, e.g. min "abc" with initialMin 0
        // sends 0.
        if (strict && (min == null || max == null)) {
            statusLine = Component.translatable("screen.valdalor.bind.range_not_numbers");
            return null;
        }
        return new BindOptions(
                min != null ? min : initialMin,
                max != null ? max : initialMax,
                useOwnPresence);
    }

    private void submit() {
        String entityId = entityIdBox.getValue().trim();
        // A full id needs a dot between domain and name; "light" alone is rejected with an example
        // in the message.
        if (entityId.isEmpty() || !entityId.contains(".")) {
            statusLine = Component.translatable("screen.valdalor.bind.enter_full_id", exampleId());
            return;
        }
        BindOptions options = collectOptions(true);
        if (options == null) return;
        // Stays inactive until applyResult turns it back on, so clicks are ignored while a verdict
        // is pending.
        bindButton.active = false;
        PacketDistributor.sendToServer(new BindDevicePacket(pos, entityId, options));
    }

    /** Bind a picked entity in one click, using the current mode and range fields. */
    private void bindFromBrowse(String entityId) {
        statusLine = Component.translatable("screen.valdalor.bind.binding", entityId);
        // Uses non-strict options, so bad range text never blocks this send; the browser stays
        // open showing progress until applyResult.
        PacketDistributor.sendToServer(new BindDevicePacket(pos, entityId, collectOptions(false)));
    }

    private void toggleMode() {
        useOwnPresence = !useOwnPresence;
        refresh();
    }

    /** Open the entity browser and ask the server for the exposed entity list. */
    private void requestBrowse() {
        // Resets the browse state and rebuilds to show the loading page first, then sends the
        // request; the reply arrives through applyExposedEntitiesList.
        browsing = true;
        browseLoading = true;
        browseEntities = List.of();
        browseFilter = "";
        browsePage = 0;
        statusLine = key("status.idle");
        refresh();
        PacketDistributor.sendToServer(new RequestExposedEntitiesPacket(pos));
    }

    private void backToMain() {
        // The form is rebuilt from entityIdBox's last value, because the field still refers to the
        // old box even after its widget was cleared.
        browsing = false;
        refresh();
    }

    private void changeBrowsePage(int delta) {
        // Clamps to existing pages: with 7 matches maxPage is 1, so +1 from page 1 stays at 1;
        // with no matches (0 - 1) / 6 truncates to 0.
        int maxPage = Math.max(0, (filteredBrowseEntities().size() - 1) / ROWS_PER_PAGE);
        browsePage = Math.max(0, Math.min(maxPage, browsePage + delta));
        refresh();
    }

    /** Entities of this binding's domain that also match the search box, name or id. */
    private List<BrowseEntry> filteredBrowseEntities() {
        // Matching is a case-insensitive substring test on either the id or the friendly name; a
        // blank filter keeps every entry of an allowed domain.
        String needle = browseFilter.toLowerCase(Locale.ROOT);
        List<BrowseEntry> filtered = new ArrayList<>();
        for (BrowseEntry entry : browseEntities) {
            // Entries outside this binding's domains never show, even if the server sent them.
            if (!kind.listsDomain(entry.domain)) continue;
            if (!needle.isBlank()
                    && !entry.entityId.toLowerCase(Locale.ROOT).contains(needle)
                    && !entry.friendlyName.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            filtered.add(entry);
        }
        return filtered;
    }

    private int formRows() {
        // Two fixed rows (entity id and buttons) plus the optional mode and range rows, each 26
        // pixels tall in the layout.
        return 2 + (kind.hasMode() ? 1 : 0) + (kind.hasRange() ? 1 : 0);
    }

    private int formTop() {
        // Centres the form vertically: height 240 with 4 rows gives 120 - 52 - 8 = 60.
        return height / 2 - formRows() * 26 / 2 - 8;
    }

    private void rebuildMainWidgets() {
        // Typed text survives mode toggles and returns from browsing; the initial id is used only
        // on the first build.
        String preservedText = entityIdBox != null ? entityIdBox.getValue() : initialEntityId;
        int centerX = width / 2;
        int y = formTop();

        if (kind.hasMode()) {
            addRenderableWidget(Button.builder(modeLabel(), b -> toggleMode())
                    .bounds(centerX - 100, y, 200, 20)
                    .build());
            y += 26;
        }

        entityIdBox = new EditBox(font, centerX - 100, y, 200, 20, key("entity_id"));
        entityIdBox.setHint(kind == BindKind.ACTION ? Component.literal(exampleId()) : key("entity_id_hint"));
        entityIdBox.setMaxLength(256);
        entityIdBox.setValue(preservedText);
        addRenderableWidget(entityIdBox);
        y += 26;

        if (kind.hasRange()) {
            minBox = new EditBox(font, centerX - 100, y, 96, 20, key("min"));
            minBox.setHint(key("min"));
            minBox.setMaxLength(32);
            minBox.setValue(minText);
            addRenderableWidget(minBox);
            maxBox = new EditBox(font, centerX + 4, y, 96, 20, key("max"));
            maxBox.setHint(key("max"));
            maxBox.setMaxLength(32);
            maxBox.setValue(maxText);
            addRenderableWidget(maxBox);
            y += 26;
        }

        bindButton = Button.builder(key("bind"), b -> submit())
                .bounds(centerX - 100, y, 96, 20)
                .build();
        addRenderableWidget(bindButton);
        addRenderableWidget(Button.builder(key("browse"), b -> requestBrowse())
                .bounds(centerX + 4, y, 96, 20)
                .build());
        setInitialFocus(entityIdBox);
    }

    private Component modeLabel() {
        return key(useOwnPresence ? "mode.presence" : "mode.redstone");
    }

    private void rebuildBrowseWidgets() {
        int centerX = width / 2;
        // The panel is twice this half width (260 pixels) centred on the screen; renderBrowse uses
        // the same left and top.
        int left = centerX - BROWSE_PANEL_HALF_WIDTH;
        int top = height / 2 - 90;
        addRenderableWidget(Button.builder(key("back"), b -> backToMain())
                .bounds(left, top, 60, 18)
                .build());

        // The old box's cursor carries over, so typing in the middle of the text goes on there.
        int cursor = searchBox != null ? searchBox.getCursorPosition() : browseFilter.length();
        searchBox = new EditBox(font, left, top + 20, 2 * BROWSE_PANEL_HALF_WIDTH, 18, key("browse.search_hint"));
        searchBox.setHint(key("browse.search_hint"));
        searchBox.setMaxLength(64);
        searchBox.setValue(browseFilter);
        searchBox.setCursorPosition(cursor);
        // Each keystroke rebuilds the page so the rows follow the new filter, and the page goes
        // back to 0 because the old page may no longer exist.
        searchBox.setResponder(text -> {
            browseFilter = text;
            browsePage = 0;
            refresh();
        });
        addRenderableWidget(searchBox);

        int rowsTop = top + 42;
        // No rows or arrows while loading or when nothing matches; renderBrowse draws the matching
        // message in that space.
        if (!browseLoading && !browseEntities.isEmpty()) {
            List<BrowseEntry> shown = filteredBrowseEntities();
            if (!shown.isEmpty()) {
                int maxPage = Math.max(0, (shown.size() - 1) / ROWS_PER_PAGE);
                // Keeps the stored page within the current match count, so the buttons built here
                // and the page label in renderBrowse agree.
                browsePage = Math.max(0, Math.min(maxPage, browsePage));
                int start = browsePage * ROWS_PER_PAGE;
                int end = Math.min(shown.size(), start + ROWS_PER_PAGE);
                for (int i = start; i < end; i++) {
                    BrowseEntry entry = shown.get(i);
                    int y = rowsTop + (i - start) * BROWSE_ROW_HEIGHT;
                    // Each lambda captures its own entry, so every button binds the id of its row;
                    // y - 2 lines the button up with the text renderBrowse draws at y + 4.
                    addRenderableWidget(Button.builder(key("bind"), b -> bindFromBrowse(entry.entityId))
                            .bounds(left + 2 * BROWSE_PANEL_HALF_WIDTH - 50, y - 2, 50, 18)
                            .build());
                }
                // Placed below the sixth row slot whatever the row count on this page, so the
                // arrows stay put when the last page is short.
                int bottomY = rowsTop + ROWS_PER_PAGE * BROWSE_ROW_HEIGHT + 6;
                Button prev = Button.builder(Component.literal("<"), b -> changeBrowsePage(-1))
                        .bounds(left, bottomY, 20, 20)
                        .build();
                Button next = Button.builder(Component.literal(">"), b -> changeBrowsePage(1))
                        .bounds(left + 2 * BROWSE_PANEL_HALF_WIDTH - 20, bottomY, 20, 20)
                        .build();
                prev.active = browsePage > 0;
                next.active = browsePage < maxPage;
                addRenderableWidget(prev);
                addRenderableWidget(next);
            }
        }
        setInitialFocus(searchBox);
    }

    /** Shows the server's verdict on a binding; closes the screen on success. */
    public void applyResult(BindResultPacket result) {
        // Turned back on before checking the verdict, so a failed bind can be retried at once.
        if (bindButton != null) bindButton.active = true;
        if (result.success()) {
            statusLine = key("status.bound", result.boundEntityId().orElse(""));
            onClose();
        } else {
            // A missing error becomes "unknown error" before HaMsg.resolve turns it into display
            // text.
            statusLine = key("status.error", HaMsg.resolve(result.error().orElse("unknown error")));
        }
    }

    /** Fills the entity browser with the list sent by the server. */
    public void applyExposedEntitiesList(ExposedEntitiesListPacket payload) {
        browseLoading = false;
        List<BrowseEntry> list = new ArrayList<>();
        List<String> ids = payload.entityIds();
        List<String> domains = payload.domains();
        List<String> names = payload.friendlyNames();
        // The three lists are read side by side by index and the id list sets the count, so the
        // other two need at least as many elements.
        for (int i = 0; i < ids.size(); i++) {
            list.add(new BrowseEntry(ids.get(i), domains.get(i), names.get(i)));
        }
        browseEntities = list;
        browsePage = 0;
        refresh();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Translucent dark backdrop drawn before super.render so the widgets appear on top of it.
        graphics.fill(0, 0, width, height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        if (browsing) {
            renderBrowse(graphics, centerX - BROWSE_PANEL_HALF_WIDTH, height / 2 - 90);
        } else {
            // Title goes 18 pixels above the first row, status just below the last, using the same
            // row maths as rebuildMainWidgets.
            int top = formTop();
            graphics.drawCenteredString(font, title, centerX, top - 18, 0xFFFFFF);
            graphics.drawCenteredString(font, statusLine, centerX, top + formRows() * 26 + 4, 0xAAAAAA);
        }
    }

    private void renderBrowse(GuiGraphics graphics, int left, int top) {
        int centerX = width / 2;
        // Must match rowsTop in rebuildBrowseWidgets so each text line sits beside its bind
        // button.
        int rowsTop = top + 42;
        graphics.drawCenteredString(font, key("browse.title"), centerX, top + 2, 0xAAAAAA);
        // A row binds from this page, so its status line sits below the page arrows.
        graphics.drawCenteredString(font, statusLine, centerX, rowsTop + ROWS_PER_PAGE * BROWSE_ROW_HEIGHT + 32, 0xAAAAAA);

        // The checks run in order: loading, an empty server list, then no entry passing the domain
        // and search filters, each with its own message.
        if (browseLoading) {
            graphics.drawCenteredString(font, key("browse.loading"), centerX, rowsTop + 10, 0xAAAAAA);
            return;
        }
        if (browseEntities.isEmpty()) {
            graphics.drawCenteredString(font, key("browse.empty"), centerX, rowsTop + 10, 0xAAAAAA);
            return;
        }
        List<BrowseEntry> shown = filteredBrowseEntities();
        if (shown.isEmpty()) {
            graphics.drawCenteredString(font, key("browse.no_matches"), centerX, rowsTop + 10, 0xAAAAAA);
            return;
        }
        int maxPage = Math.max(0, (shown.size() - 1) / ROWS_PER_PAGE);
        int start = browsePage * ROWS_PER_PAGE;
        int end = Math.min(shown.size(), start + ROWS_PER_PAGE);
        for (int i = start; i < end; i++) {
            BrowseEntry entry = shown.get(i);
            int y = rowsTop + (i - start) * BROWSE_ROW_HEIGHT;
            String line = entry.friendlyName + " (" + entry.entityId + ")";
            // The width leaves room for the 50-pixel bind button at the right of the row plus a
            // margin.
            graphics.drawString(font, trimToWidth(line, 2 * BROWSE_PANEL_HALF_WIDTH - 60), left + 2, y + 4, 0xFFFFFF, false);
        }
        graphics.drawCenteredString(font, Component.literal((browsePage + 1) + " / " + (maxPage + 1)),
                centerX, rowsTop + ROWS_PER_PAGE * BROWSE_ROW_HEIGHT + 10, 0xAAAAAA);
    }

    /**
     * Drops one character at a time until the text plus "..." fits; if nothing fits, only "..." is
     * returned.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        while (!text.isEmpty() && font.width(text + ellipsis) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ellipsis;
    }

    /** Not a pause screen: the game keeps running while binding. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Shared by the widget layout and the render code, which must agree on both values.
     */
    private static final int BROWSE_ROW_HEIGHT = 22;
    private static final int BROWSE_PANEL_HALF_WIDTH = 130;

    /**
     * One entry from the server's list; the filter reads its domain, the render reads the name and
     * id.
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
