/*
 * Keeps a client-side copy of a controller's bound entities, keyed by entity id and filled first
 * from the open packet with placeholder rows. Server packets then update it through applyState,
 * applyAddResult and applyExposedEntitiesList. One screen holds two views, the bound list and an
 * exposed-entities browser, chosen by the browsing flag. Any change to which rows or buttons exist
 * goes through rebuildControllerWidgets, which clears every widget and recreates the current
 * view's. render draws the row text each frame from the same state and the same page slicing.
 * Removal changes the local map at once, while adds wait for the server's result packet.
 */
package com.valdalor.client;

import com.valdalor.network.packet.AddControllerEntityPacket;
import com.valdalor.network.packet.ControlEntityPacket;
import com.valdalor.network.packet.ExposedEntitiesListPacket;
import com.valdalor.network.packet.HaControllerAddResultPacket;
import com.valdalor.network.packet.HaControllerStatePacket;
import com.valdalor.network.packet.OpenHaControllerScreenPacket;
import com.valdalor.network.packet.RemoveControllerEntityPacket;
import com.valdalor.network.packet.RequestExposedEntitiesPacket;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client GUI for a controller block entity: a paged list of bound HA
 * entities, each with a toggle button where supported, plus an "add by id"
 * text field and an exposed-entities browser for adding entities from a list.
 * Does not pause the game.
 */
public class HaControllerScreen extends Screen {
    /**
     * Shared by both views for paging, and for the pager position, which is always six row heights
     * below the first row.
     */
    private static final int ROWS_PER_PAGE = 6;
    private static final int ROW_HEIGHT = 22;
    /**
     * The panel is 260 px wide, centred on the screen.
     */
    private static final int PANEL_HALF_WIDTH = 130;

    private final BlockPos pos;
    /** Ordered, insertion-stable; a still-unloaded entity shows a "..." placeholder. */
    private final Map<String, RowState> entities = new LinkedHashMap<>();
    /**
     * Zero-based; clamped on every main-view rebuild because the map can shrink.
     */
    private int page = 0;
    private Component statusLine = Component.empty();

    private EditBox addBox;
    private Button addButton;
    private Button browseButton;
    private Button prevButton;
    private Button nextButton;

    // Exposed-entities browser state: a separate view within the same screen.
    private boolean browsing = false;
    /**
     * True from requestBrowse until applyExposedEntitiesList arrives; while true, no rows or pager
     * are built and render shows a loading line.
     */
    private boolean browseLoading = false;
    private List<BrowseEntry> browseEntities = List.of();
    private String browseFilter = "";
    private int browsePage = 0;
    private Button backButton;
    private EditBox searchBox;

    public HaControllerScreen(OpenHaControllerScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_controller.title"));
        this.pos = initial.pos();
        for (String entityId : initial.boundEntityIds()) {
            // Until a state packet arrives, the friendly name shows the raw id and the state shows
            // "...".
            entities.put(entityId, new RowState(HaEntity.domainOf(entityId), entityId, "..."));
        }
    }

    /** Routes packets to this screen only when they're for the block entity it edits. */
    public boolean matches(BlockPos otherPos) {
        return pos.equals(otherPos);
    }

    @Override
    protected void init() {
        rebuildControllerWidgets();
        if (addBox != null) setInitialFocus(addBox);
    }

    private void submitAdd() {
        String entityId = addBox.getValue().trim();
        // Requires a dot, as in "light.kitchen", so a bare name like "kitchen" is rejected locally
        // without a server round trip.
        if (entityId.isEmpty() || !entityId.contains(".")) {
            statusLine = Component.translatable("screen.valdalor.bind.enter_full_id", "light.kitchen");
            return;
        }
        // Disabling the button keeps a second click from sending a duplicate request while one is
        // pending.
        addButton.active = false; // re-enabled by applyAddResult
        PacketDistributor.sendToServer(new AddControllerEntityPacket(pos, entityId));
    }

    private void changePage(int delta) {
        // Highest page index, using integer division: 13 entities give (13 - 1) / 6 = 2, and 0
        // entities give -1 / 6 = 0 in Java, so an empty list still has page 0.
        int maxPage = Math.max(0, (entities.size() - 1) / ROWS_PER_PAGE);
        page = Math.max(0, Math.min(maxPage, page + delta));
        rebuildControllerWidgets();
    }

    /**
     * Resets all browse state and shows the loading view before sending, so rows from an earlier
     * browse never appear while the new list is pending.
     */
    private void requestBrowse() {
        browsing = true;
        browseLoading = true;
        browseEntities = List.of();
        browseFilter = "";
        browsePage = 0;
        statusLine = Component.empty();
        rebuildControllerWidgets();
        PacketDistributor.sendToServer(new RequestExposedEntitiesPacket(pos));
    }

    /**
     * The browse list and filter are kept, and requestBrowse resets them on the next visit; the
     * add box keeps its text because rebuildMainWidgets copies it from the old box.
     */
    private void backToMain() {
        browsing = false;
        statusLine = Component.empty();
        rebuildControllerWidgets();
    }

    private void changeBrowsePage(int delta) {
        int maxPage = Math.max(0, (filteredBrowseEntities().size() - 1) / ROWS_PER_PAGE);
        browsePage = Math.max(0, Math.min(maxPage, browsePage + delta));
        rebuildControllerWidgets();
    }

    /**
     * No button is disabled here. applyAddResult later puts the id into entities, and the rebuild
     * it triggers turns this row's "+" into an inactive check mark.
     */
    private void addFromBrowse(String entityId) {
        statusLine = Component.translatable("screen.valdalor.bind.adding", entityId);
        PacketDistributor.sendToServer(new AddControllerEntityPacket(pos, entityId));
    }

    /**
     * Case-insensitive substring match on either the id or the friendly name. A blank or all-space
     * filter returns the full list itself, not a copy.
     */
    private List<BrowseEntry> filteredBrowseEntities() {
        if (browseFilter.isBlank()) return browseEntities;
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

    private void rebuildControllerWidgets() {
        // Every widget is removed, so each view's builder must recreate its whole widget set,
        // including the pager.
        clearWidgets();
        if (browsing) {
            rebuildBrowseWidgets();
        } else {
            rebuildMainWidgets();
        }
    }

    private void rebuildMainWidgets() {
        // addBox is replaced on each rebuild, so text typed so far is carried into the new box.
        String preservedAddText = addBox != null ? addBox.getValue() : "";

        int cx = this.width / 2;
        int left = cx - PANEL_HALF_WIDTH;
        int top = this.height / 2 - 90;

        addBox = new EditBox(this.font, left, top, 190, 20,
                Component.translatable("screen.valdalor.ha_controller.add_hint"));
        addBox.setHint(Component.translatable("screen.valdalor.ha_controller.add_hint"));
        addBox.setMaxLength(256);
        addBox.setValue(preservedAddText);
        this.addRenderableWidget(addBox);

        addButton = Button.builder(Component.translatable("screen.valdalor.ha_controller.add"), b -> submitAdd())
                .bounds(left + 196, top, 64, 20).build();
        this.addRenderableWidget(addButton);

        browseButton = Button.builder(Component.translatable("screen.valdalor.ha_controller.browse"), b -> requestBrowse())
                .bounds(left, top + 24, PANEL_HALF_WIDTH * 2, 16).build();
        this.addRenderableWidget(browseButton);

        // The page is clamped here because removals can shrink the map after the page was set. At
        // page 2 with 12 entities the maximum is 1, so the view moves back one page.
        int maxPage = Math.max(0, (entities.size() - 1) / ROWS_PER_PAGE);
        page = Math.max(0, Math.min(maxPage, page));

        List<Map.Entry<String, RowState>> all = new ArrayList<>(entities.entrySet());
        int rowsTop = top + 46;
        int start = page * ROWS_PER_PAGE;
        int end = Math.min(all.size(), start + ROWS_PER_PAGE);

        // Buttons are built only for the current page's slice; each lambda captures its own
        // entityId.
        for (int i = start; i < end; i++) {
            var entry = all.get(i);
            String entityId = entry.getKey();
            RowState rowState = entry.getValue();
            int y = rowsTop + (i - start) * ROW_HEIGHT;

            // Domains without toggle support get only the remove button.
            if (DomainCapability.TOGGLE.supports(rowState.domain)) {
                this.addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_controller.toggle"),
                        b -> PacketDistributor.sendToServer(new ControlEntityPacket(pos, entityId, "toggle")))
                        .bounds(left + 190, y - 2, 50, 18).build());
            }
            // The row is dropped from the local map before the packet is sent, then the view is
            // rebuilt; no server confirmation is awaited.
            this.addRenderableWidget(Button.builder(Component.literal("x"), b -> {
                entities.remove(entityId);
                PacketDistributor.sendToServer(new RemoveControllerEntityPacket(pos, entityId));
                rebuildControllerWidgets();
            }).bounds(left + 244, y - 2, 18, 18).build());
        }

        int bottomY = rowsTop + ROWS_PER_PAGE * ROW_HEIGHT + 6;
        prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(left, bottomY, 20, 20).build();
        this.addRenderableWidget(prevButton);
        nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(left + PANEL_HALF_WIDTH * 2 - 20, bottomY, 20, 20).build();
        this.addRenderableWidget(nextButton);
        // Pager buttons are disabled at the first and last page, so changePage only needs to
        // clamp.
        prevButton.active = page > 0;
        nextButton.active = page < maxPage;

        setInitialFocus(addBox);
    }

    private void rebuildBrowseWidgets() {
        int cx = this.width / 2;
        int left = cx - PANEL_HALF_WIDTH;
        int top = this.height / 2 - 90;

        backButton = Button.builder(Component.translatable("screen.valdalor.ha_controller.back"), b -> backToMain())
                .bounds(left, top, 60, 18).build();
        this.addRenderableWidget(backButton);

        // The filter comes from the field, not from the old box, and the cursor is captured before
        // the box is replaced.
        String preservedFilter = browseFilter;
        // The old box's cursor carries over, so typing in the middle of the text goes on there.
        int cursor = searchBox != null ? searchBox.getCursorPosition() : preservedFilter.length();
        searchBox = new EditBox(this.font, left, top + 20, PANEL_HALF_WIDTH * 2, 18,
                Component.translatable("screen.valdalor.ha_controller.browse.search_hint"));
        searchBox.setHint(Component.translatable("screen.valdalor.ha_controller.browse.search_hint"));
        searchBox.setMaxLength(64);
        // The value is set before the responder is attached, so filling the new box does not fire
        // the responder and start another rebuild.
        searchBox.setValue(preservedFilter);
        searchBox.setCursorPosition(cursor);
        // Each keystroke rebuilds the whole view with a new box. The page resets to 0 so a
        // narrowed list does not open beyond its last page.
        searchBox.setResponder(text -> {
            browseFilter = text;
            browsePage = 0;
            rebuildControllerWidgets();
        });
        this.addRenderableWidget(searchBox);
        setInitialFocus(searchBox);

        int rowsTop = top + 42;
        // The back button and search box stay up while loading or empty; renderBrowse draws the
        // matching message in place of rows.
        if (browseLoading || browseEntities.isEmpty()) return;

        List<BrowseEntry> shown = filteredBrowseEntities();
        if (shown.isEmpty()) return;

        int maxPage = Math.max(0, (shown.size() - 1) / ROWS_PER_PAGE);
        // Clamped because the filter or a new list can leave fewer pages than browsePage assumes.
        browsePage = Math.max(0, Math.min(maxPage, browsePage));
        int start = browsePage * ROWS_PER_PAGE;
        int end = Math.min(shown.size(), start + ROWS_PER_PAGE);

        for (int i = start; i < end; i++) {
            BrowseEntry entry = shown.get(i);
            int y = rowsTop + (i - start) * ROW_HEIGHT;
            // Ids already bound show an inactive check mark instead of "+", so the same id cannot
            // be added twice from here.
            boolean alreadyAdded = entities.containsKey(entry.entityId);
            Button addOne = Button.builder(Component.literal(alreadyAdded ? "\u2713" : "+"),
                    b -> addFromBrowse(entry.entityId))
                    .bounds(left + 244, y - 2, 18, 18).build();
            addOne.active = !alreadyAdded;
            this.addRenderableWidget(addOne);
        }

        int bottomY = rowsTop + ROWS_PER_PAGE * ROW_HEIGHT + 6;
        prevButton = Button.builder(Component.literal("<"), b -> changeBrowsePage(-1))
                .bounds(left, bottomY, 20, 20).build();
        this.addRenderableWidget(prevButton);
        nextButton = Button.builder(Component.literal(">"), b -> changeBrowsePage(1))
                .bounds(left + PANEL_HALF_WIDTH * 2 - 20, bottomY, 20, 20).build();
        this.addRenderableWidget(nextButton);
        prevButton.active = browsePage > 0;
        nextButton.active = browsePage < maxPage;
    }

    /**
     * Called for each state packet. A new id is appended in map order and triggers a rebuild to
     * add its buttons. For a known id only the RowState is replaced, because renderMain reads the
     * text from the map every frame.
     */
    public void applyState(HaControllerStatePacket payload) {
        boolean isNew = !entities.containsKey(payload.entityId());
        entities.put(payload.entityId(), new RowState(payload.domain(), payload.friendlyName(), payload.state()));
        if (isNew) {
            rebuildControllerWidgets(); // layout depends on the set of entities, not their live state
        }
    }

    /**
     * The add button is re-enabled on both outcomes. On success the box is cleared and putIfAbsent
     * keeps any row a state packet already filled in. On failure the error key goes through
     * HaMsg.resolve, with "unknown error" when the packet carries none.
     */
    public void applyAddResult(HaControllerAddResultPacket payload) {
        if (addButton != null) addButton.active = true;
        if (payload.success()) {
            if (addBox != null) addBox.setValue("");
            statusLine = Component.empty();
            entities.putIfAbsent(payload.entityId(), new RowState(HaEntity.domainOf(payload.entityId()), payload.entityId(), "..."));
            rebuildControllerWidgets();
        } else {
            statusLine = Component.translatable("screen.valdalor.ha_controller.status.error",
                    HaMsg.resolve(payload.error().orElse("unknown error")));
        }
    }

    /**
     * The three lists are read in step by index, with the id list setting the count; the page
     * resets to 0 and loading ends before the rebuild.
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
        this.browseEntities = list;
        this.browsePage = 0;
        rebuildControllerWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the screen before the widgets are drawn.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        int left = cx - PANEL_HALF_WIDTH;
        int top = this.height / 2 - 90;

        graphics.drawCenteredString(this.font, this.title, cx, top - 18, 0xFFFFFF);

        if (browsing) {
            renderBrowse(graphics, left, top);
        } else {
            renderMain(graphics, left, top);
        }

        // The status line is drawn in both views, below the pager.
        graphics.drawCenteredString(this.font, statusLine, cx, top + 190, 0xFF8080);
    }

    /**
     * Draws the row text that pairs with the buttons from rebuildMainWidgets. It uses the same
     * rowsTop and page slicing but does not clamp page, relying on the rebuild having done so.
     */
    private void renderMain(GuiGraphics graphics, int left, int top) {
        int cx = this.width / 2;
        int rowsTop = top + 46;

        if (entities.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.translatable("screen.valdalor.ha_controller.empty"),
                    cx, rowsTop + 10, 0xAAAAAA);
            return;
        }

        List<Map.Entry<String, RowState>> all = new ArrayList<>(entities.entrySet());
        int maxPage = Math.max(0, (all.size() - 1) / ROWS_PER_PAGE);
        int start = page * ROWS_PER_PAGE;
        int end = Math.min(all.size(), start + ROWS_PER_PAGE);

        for (int i = start; i < end; i++) {
            RowState rowState = all.get(i).getValue();
            int y = rowsTop + (i - start) * ROW_HEIGHT;
            // Trimmed to 182 px so the text ends before the toggle button at left + 190.
            String line = rowState.friendlyName + " - " + rowState.state;
            graphics.drawString(this.font, trimToWidth(line, 182), left + 2, y + 4, 0xFFFFFF, false);
        }

        int bottomY = rowsTop + ROWS_PER_PAGE * ROW_HEIGHT;
        // The indicator is 1-based: page index 0 of maxPage 2 shows "1 / 3".
        graphics.drawCenteredString(this.font, Component.literal((page + 1) + " / " + (maxPage + 1)),
                cx, bottomY + 10, 0xAAAAAA);
    }

    private void renderBrowse(GuiGraphics graphics, int left, int top) {
        int cx = this.width / 2;
        int rowsTop = top + 42;

        graphics.drawCenteredString(this.font, Component.translatable("screen.valdalor.ha_controller.browse.title"),
                cx, top + 2, 0xAAAAAA);

        // These checks run in the same order as the early returns in rebuildBrowseWidgets, so a
        // message shows exactly when no rows or pager were built.
        if (browseLoading) {
            graphics.drawCenteredString(this.font, Component.translatable("screen.valdalor.ha_controller.browse.loading"),
                    cx, rowsTop + 10, 0xAAAAAA);
            return;
        }
        if (browseEntities.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.translatable("screen.valdalor.ha_controller.browse.empty"),
                    cx, rowsTop + 10, 0xAAAAAA);
            return;
        }

        List<BrowseEntry> shown = filteredBrowseEntities();
        if (shown.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.translatable("screen.valdalor.ha_controller.browse.no_matches"),
                    cx, rowsTop + 10, 0xAAAAAA);
            return;
        }

        int maxPage = Math.max(0, (shown.size() - 1) / ROWS_PER_PAGE);
        int start = browsePage * ROWS_PER_PAGE;
        int end = Math.min(shown.size(), start + ROWS_PER_PAGE);

        for (int i = start; i < end; i++) {
            BrowseEntry entry = shown.get(i);
            int y = rowsTop + (i - start) * ROW_HEIGHT;
            String line = entry.friendlyName + " (" + entry.entityId + ")";
            // 236 px leaves room before the "+" button at left + 244.
            graphics.drawString(this.font, trimToWidth(line, 236), left + 2, y + 4, 0xFFFFFF, false);
        }

        int bottomY = rowsTop + ROWS_PER_PAGE * ROW_HEIGHT;
        graphics.drawCenteredString(this.font, Component.literal((browsePage + 1) + " / " + (maxPage + 1)),
                cx, bottomY + 10, 0xAAAAAA);
    }

    /** Truncates with "..." so a long row still fits its panel instead of overflowing. */
    private String trimToWidth(String s, int maxWidth) {
        if (this.font.width(s) <= maxWidth) return s;
        String ellipsis = "...";
        while (!s.isEmpty() && this.font.width(s + ellipsis) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ellipsis;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * One bound entity's display data. domain decides whether a toggle button is built, and
     * friendlyName and state form the row text.
     */
    private static final class RowState {
        final String domain;
        final String friendlyName;
        final String state;

        RowState(String domain, String friendlyName, String state) {
            this.domain = domain;
            this.friendlyName = friendlyName;
            this.state = state;
        }
    }

    /**
     * One row of the server's exposed-entity list; entityId is what gets sent when the row is
     * added.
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
