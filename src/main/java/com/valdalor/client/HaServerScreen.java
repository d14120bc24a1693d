/*
 * Shows the Home Assistant connection and access settings for one block position, starting from
 * the values in an OpenHaServerScreenPacket. Connect and reconnect send a packet to the server and
 * disable both buttons until applyResult receives the reply. The access section flips the access
 * mode and invites or removes named players, and applyAccessResult then overwrites the shown mode
 * and list with the server's copy. init computes the row y coordinates and stores them in fields
 * that render reads, so render depends on init having run. The hint line is recomputed from the
 * typed URL on every frame.
 */
package com.valdalor.client;

import com.valdalor.network.PlayerAccessStore;
import com.valdalor.network.packet.ConfigureHaServerPacket;
import com.valdalor.network.packet.HaAccessResultPacket;
import com.valdalor.network.packet.HaServerConfigureResultPacket;
import com.valdalor.network.packet.OpenHaServerScreenPacket;
import com.valdalor.network.packet.ReconnectHaServerPacket;
import com.valdalor.network.packet.SetHaAccessModePacket;
import com.valdalor.network.packet.SetHaInvitePacket;
import com.valdalor.protocol.HaMsg;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client UI to configure the Home Assistant connection of one {@code ha_server} cube. */
public class HaServerScreen extends Screen {

    /**
     * Sent in every outgoing packet and compared in matches, so replies reach the screen for the
     * same block.
     */
    private final BlockPos pos;
    /**
     * Fixed when the screen is built and never updated. It picks the connect or reconfigure label
     * and decides whether the reconnect button exists.
     */
    private final boolean wasConfigured;

    private EditBox urlBox;
    private EditBox tokenBox;
    private Button connectButton;
    private Button tokenPageButton;
    /**
     * This and the other y fields are set only in init and read in render.
     */
    private int hintY;
    /**
     * Null when the block was not configured at open time, so every use has to check it first.
     */
    @Nullable
    private Button reconnectButton;

    /**
     * Starts from describeInitialStatus and is replaced by submit, reconnect and applyResult.
     */
    private Component statusLine;
    private int statusY;

    private Button accessButton;
    private EditBox inviteNameBox;
    private Button inviteButton;
    private Button uninviteButton;
    private int accessInfoY;

    /**
     * Render draws this line only when its text is non-empty.
     */
    private Component accessMessage = Component.empty();
    /**
     * toggleAccess sets this before the server answers, and applyAccessResult then overwrites it
     * with the server's value.
     */
    private PlayerAccessStore.AccessMode accessMode;
    /**
     * Replaced only by server packets. setInvited does not edit it locally.
     */
    private List<String> invitedNames;

    private int titleY;

    public HaServerScreen(OpenHaServerScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_server.title"));
        this.pos = initial.pos();
        this.wasConfigured = initial.configured();
        this.statusLine = describeInitialStatus(initial);
        this.accessMode = parseMode(initial.accessMode());
        this.invitedNames = initial.invitedNames();
    }

    /**
     * Lets callers check whether an incoming result packet belongs to the block this screen shows.
     */
    public boolean matches(BlockPos otherPos) {
        return this.pos.equals(otherPos);
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // Layout starts 118 px above the centre. Each row then adds its 20 px widget height plus a
        // gap.
        int y = this.height / 2 - 118;
        this.titleY = y;
        y += 22;

        this.urlBox = new EditBox(this.font, centerX - 100, y, 200, 20,
                Component.translatable("screen.valdalor.ha_server.url"));
        this.urlBox.setHint(Component.translatable("screen.valdalor.ha_server.url_hint"));
        this.urlBox.setMaxLength(256);
        // Re-checks the URL on every edit, so the token-page button is enabled only while the text
        // parses to an http(s) address.
        this.urlBox.setResponder(text -> updateTokenPageButton());
        this.addRenderableWidget(this.urlBox);
        y += 26;

        this.tokenBox = new EditBox(this.font, centerX - 100, y, 200, 20,
                Component.translatable("screen.valdalor.ha_server.token"));
        this.tokenBox.setHint(Component.translatable("screen.valdalor.ha_server.token_hint"));
        // Raised well above the EditBox default of 32 characters so that a long token is not cut
        // off.
        this.tokenBox.setMaxLength(4096);
        this.addRenderableWidget(this.tokenBox);
        y += 26;

        Component connectLabel = Component.translatable(this.wasConfigured
                ? "screen.valdalor.ha_server.reconfigure" : "screen.valdalor.ha_server.connect");
        this.connectButton = Button.builder(connectLabel, b -> submit())
                .bounds(centerX - 100, y, 98, 20).build();
        this.addRenderableWidget(this.connectButton);
        this.tokenPageButton = Button.builder(Component.translatable("screen.valdalor.ha_server.token_page"),
                        b -> openTokenPage())
                .bounds(centerX + 2, y, 98, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.valdalor.ha_server.token_page.tooltip")))
                .build();
        this.addRenderableWidget(this.tokenPageButton);
        // Sets the button's first state, because the responder only fires when the text changes.
        // An empty field leaves the button disabled.
        updateTokenPageButton();
        y += 24;

        if (this.wasConfigured) {
            this.reconnectButton = Button.builder(Component.translatable("screen.valdalor.ha_server.reconnect"),
                            b -> reconnect())
                    .bounds(centerX - 50, y, 100, 20).build();
            this.addRenderableWidget(this.reconnectButton);
            y += 24;
        }

        // Status line + token-page hint occupy a fixed band until the access section begins.
        this.statusY = y;
        // Reserves 31 px for the wrapped status text before the hint band, then 24 px for the
        // hint.
        y += 31;
        this.hintY = y;
        y += 24;

        this.accessButton = Button.builder(accessButtonLabel(), b -> toggleAccess())
                .bounds(centerX - 100, y, 200, 20).build();
        this.addRenderableWidget(this.accessButton);
        y += 24;

        this.inviteNameBox = new EditBox(this.font, centerX - 100, y, 200, 20,
                Component.translatable("screen.valdalor.ha_server.player_name"));
        this.inviteNameBox.setHint(Component.translatable("screen.valdalor.ha_server.player_name"));
        this.inviteNameBox.setMaxLength(32);
        this.addRenderableWidget(this.inviteNameBox);
        y += 24;

        this.inviteButton = Button.builder(Component.translatable("screen.valdalor.ha_server.invite"),
                        b -> setInvited(true))
                .bounds(centerX - 100, y, 97, 20).build();
        this.addRenderableWidget(this.inviteButton);
        this.uninviteButton = Button.builder(Component.translatable("screen.valdalor.ha_server.remove_player"),
                        b -> setInvited(false))
                .bounds(centerX + 3, y, 97, 20).build();
        this.addRenderableWidget(this.uninviteButton);
        y += 24;

        this.accessInfoY = y;
        setInitialFocus(this.urlBox);
    }

    /** The URL currently typed, with a missing scheme defaulted to http. */
    @Nullable
    private URI typedAddress() {
        String text = this.urlBox.getValue().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        try {
            URI uri = URI.create(text);
            return (uri.getHost() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https")))
                    ? uri : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void updateTokenPageButton() {
        if (this.tokenPageButton != null) {
            // The null check covers responder calls made before the button has been built, since
            // the responder is attached first.
            this.tokenPageButton.active = typedAddress() != null;
        }
    }

    /** Opens the long-lived-token page of the typed address in the browser, after the standard link confirm dialog. */
    private void openTokenPage() {
        URI address = typedAddress();
        if (address != null) {
            String base = address.getScheme() + "://" + address.getRawAuthority();
            ConfirmLinkScreen.confirmLinkNow(this, base + "/profile/security");
        }
    }

    /** True for loopback, {@code .local}/{@code .lan}/{@code .home.arpa}, and RFC 1918 / link-local IPv4s. */
    private static boolean isPrivateHost(String host) {
        // Lowercased so that mixed-case names such as "LocalHost" or "HA.LAN" still match the
        // suffix checks.
        String h = host.toLowerCase(Locale.ROOT);
        if (h.equals("localhost") || h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home.arpa")) {
            return true;
        }
        if (!h.contains(".")) {
            return true; // bare single-label host (e.g. "homeassistant")
        }
        String[] p = h.split("\\.");
        // Only four-label names go on to the numeric test. Any other dotted name counts as public.
        if (p.length != 4) {
            return false;
        }
        try {
            int a = Integer.parseInt(p[0]);
            int b = Integer.parseInt(p[1]);
            return a == 10 || a == 127 || (a == 192 && b == 168)
                    || (a == 172 && b >= 16 && b <= 31) || (a == 169 && b == 254);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The hint line: a warning when plain http targets a public address, the token hint otherwise. */
    private Component hintLine() {
        URI address = typedAddress();
        // An https address never produces the warning, and neither does an empty or invalid
        // address.
        if (address != null && "http".equals(address.getScheme()) && !isPrivateHost(address.getHost())) {
            return Component.translatable("screen.valdalor.ha_server.warn_http");
        }
        return Component.translatable("screen.valdalor.ha_server.token_hint_line");
    }

    private void submit() {
        // The trimmed text is sent as typed, not the http-defaulted form that typedAddress builds.
        String url = this.urlBox.getValue().trim();
        String token = this.tokenBox.getValue().trim();
        if (url.isEmpty() || token.isEmpty()) {
            this.statusLine = Component.translatable("screen.valdalor.ha_server.need_both");
            return;
        }
        // Connect and reconnect stay disabled until applyResult re-enables them.
        setButtonsActive(false);
        this.statusLine = Component.translatable("screen.valdalor.ha_server.status.connecting");
        PacketDistributor.sendToServer(new ConfigureHaServerPacket(this.pos, url, token));
    }

    private void reconnect() {
        setButtonsActive(false);
        this.statusLine = Component.translatable("screen.valdalor.ha_server.status.connecting");
        PacketDistributor.sendToServer(new ReconnectHaServerPacket(this.pos));
    }

    private void toggleAccess() {
        // OPEN becomes CLOSED, and any other mode becomes OPEN.
        PlayerAccessStore.AccessMode next = this.accessMode == PlayerAccessStore.AccessMode.OPEN
                ? PlayerAccessStore.AccessMode.CLOSED : PlayerAccessStore.AccessMode.OPEN;
        PacketDistributor.sendToServer(new SetHaAccessModePacket(this.pos, next.name()));
        this.accessMode = next;
        // The label follows the local guess right away. A later access result can change it again.
        this.accessButton.setMessage(accessButtonLabel());
    }

    private void setInvited(boolean invited) {
        String name = this.inviteNameBox.getValue().trim();
        // A blank name sends nothing and leaves the message unchanged.
        if (name.isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new SetHaInvitePacket(this.pos, name, invited));
        // Shows a pending message that lasts until applyAccessResult replaces it with an error or
        // with empty text.
        this.accessMessage = Component.translatable(invited ? "screen.valdalor.ha_server.inviting"
                        : "screen.valdalor.ha_server.removing", name);
    }

    private Component accessButtonLabel() {
        return Component.translatable(this.accessMode == PlayerAccessStore.AccessMode.OPEN
                ? "screen.valdalor.ha_server.access_open" : "screen.valdalor.ha_server.access_closed");
    }

    /**
     * Only connect and reconnect are toggled here. The token-page and access widgets stay as they
     * are.
     */
    private void setButtonsActive(boolean active) {
        this.connectButton.active = active;
        if (this.reconnectButton != null) {
            this.reconnectButton.active = active;
        }
    }

    /** Result of the save / reconnect round-trip. */
    public void applyResult(HaServerConfigureResultPacket result) {
        // Re-enabled whatever the outcome, so the user can try again after an error.
        setButtonsActive(true);
        if (result.success()) {
            this.statusLine = Component.translatable("screen.valdalor.ha_server.status.connected", result.entityCount());
            // The token is cleared only on success. After a failure it stays in place for editing.
            this.tokenBox.setValue("");
        } else {
            this.statusLine = Component.translatable("screen.valdalor.ha_server.status.error",
                    HaMsg.resolve(result.error().orElse("unknown error")));
        }
    }

    /** Result of an access change (mode/invite) — refreshes the shown mode and invited names, clears the field on success. */
    public void applyAccessResult(HaAccessResultPacket result) {
        this.accessMode = parseMode(result.accessMode());
        this.invitedNames = result.invitedNames();
        this.accessButton.setMessage(accessButtonLabel());
        this.accessMessage = result.error().map(HaMsg::resolve).orElse(Component.empty());
        // On an error the typed name is kept, so it can be fixed and sent again.
        if (result.error().isEmpty()) {
            this.inviteNameBox.setValue("");
        }
    }

    private static PlayerAccessStore.AccessMode parseMode(String raw) {
        try {
            // valueOf is case-sensitive and needs the exact constant name. Anything else,
            // including null, falls back to CLOSED.
            return PlayerAccessStore.AccessMode.valueOf(raw);
        } catch (IllegalArgumentException | NullPointerException e) {
            return PlayerAccessStore.AccessMode.CLOSED;
        }
    }

    private static Component describeInitialStatus(OpenHaServerScreenPacket p) {
        if (!p.configured()) {
            return Component.translatable("screen.valdalor.ha_server.status.idle");
        }
        // Matches the status name exactly. Any other value shows the idle status.
        return switch (p.statusName()) {
            case "connected" -> Component.translatable("screen.valdalor.ha_server.status.connected", p.entityCount());
            case "reconnecting" -> Component.translatable("screen.valdalor.ha_server.status.reconnecting");
            case "error" -> Component.translatable("screen.valdalor.ha_server.status.error",
                    HaMsg.resolve(p.error().orElse("unknown error")));
            default -> Component.translatable("screen.valdalor.ha_server.status.idle");
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop is filled before super.render so that the widgets are drawn on top of it.
        g.fill(0, 0, this.width, this.height, 0xC0101010);
        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(this.font, this.title, this.width / 2, this.titleY, 0xFFFFFF);
        drawWrapped(g, this.statusLine, this.statusY, 0xAAAAAA);
        Component hint = hintLine();
        // The warning is found by its translation key, which must stay the same as the key
        // returned in hintLine.
        boolean warning = hint.getContents() instanceof TranslatableContents tc
                && tc.getKey().equals("screen.valdalor.ha_server.warn_http");
        drawWrapped(g, hint, this.hintY, warning ? 0xFFAA55 : 0x707070);

        Component invitedLine = this.invitedNames.isEmpty()
                ? Component.translatable("screen.valdalor.ha_server.invited_none")
                : Component.translatable("screen.valdalor.ha_server.invited", String.join(", ", this.invitedNames));
        g.drawCenteredString(this.font, invitedLine, this.width / 2, this.accessInfoY, 0xAAAAAA);
        // The access message sits 14 px below the invited-players line.
        if (!this.accessMessage.getString().isEmpty()) {
            g.drawCenteredString(this.font, this.accessMessage, this.width / 2, this.accessInfoY + 14, 0xFFAA55);
        }
    }

    private void drawWrapped(GuiGraphics g, Component text, int y, int color) {
        // Wraps the text at 280 px and centres each piece on its own line, moving down 10 px per
        // line. Two wrapped lines at y=100 are drawn at y=100 and y=110.
        for (var line : this.font.split(text, 280)) {
            g.drawString(this.font, line, this.width / 2 - this.font.width(line) / 2, y, color);
            y += 10;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
