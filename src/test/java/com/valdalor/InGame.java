package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import homeassistant.HomeAssistantStandIn;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import com.valdalor.block.HaServerBlock;
import com.valdalor.client.BindScreen;
import com.valdalor.client.HaServerScreen;
import com.valdalor.network.HaConnection;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.registry.ModBlocks;
import standin.Launcher;

/**
 * Starts the program as the README does, in a fresh run folder: the Home Assistant stand-in and the game through
 * its launcher. Player actions the game takes from mouse and keyboard go through the host's entry points.
 */
public abstract class InGame {
    protected static final String TOKEN = "test-token";
    protected static Path runDir;
    protected static HomeAssistantStandIn ha;
    protected static Launcher game;

    @BeforeAll
    static void startGame() throws Exception {
        runDir = Files.createTempDirectory("valdalor-run");
        ha = HomeAssistantStandIn.start(0, TOKEN, Path.of("stubs/homeassistant/entities.json"));
        game = Launcher.boot(runDir, "Dev");
    }

    @AfterAll
    static void stopGame() {
        if (game != null) game.stop();
        if (ha != null) ha.stop();
    }

    /** Quits and starts the game again on the same run folder. */
    protected static void restart() {
        game.stop();
        game = Launcher.boot(runDir, "Dev");
    }

    protected static String url() {
        return "http://127.0.0.1:" + ha.port();
    }

    protected static <T> T call(Callable<T> task) {
        return game.call(task);
    }

    protected static void await(String what, BooleanSupplier condition) {
        assertTrue(game.await(condition, 15_000), "timed out waiting for " + what);
    }

    protected static ServerLevel level() {
        return game.server().overworld();
    }

    protected static ServerPlayer player() {
        return game.player();
    }

    protected static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** Places the block as the player does: on a stone floor with a wall behind, clicking the floor's top from two blocks north. */
    protected static BlockPos place(Block block, BlockPos pos) {
        return place(player(), block, pos);
    }

    protected static BlockPos place(ServerPlayer who, Block block, BlockPos pos) {
        InteractionResult result = call(() -> {
            level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level().setBlock(pos.south(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            who.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
            who.setYRot(0);
            who.setXRot(30);
            ItemStack stack = new ItemStack(block);
            who.setItemInHand(InteractionHand.MAIN_HAND, stack);
            return who.gameMode.useItemOn(who, level(), stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos.below()).add(0, 0.5, 0), Direction.UP, pos.below(), false));
        });
        assertTrue(result.consumesAction(), "placing " + block + " was refused");
        return pos;
    }

    /** Right-clicks the block's north face with an empty hand (sneaking or not). */
    protected static InteractionResult use(ServerPlayer who, BlockPos pos, boolean sneak) {
        return call(() -> {
            who.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            who.setShiftKeyDown(sneak);
            InteractionResult result = who.gameMode.useItemOn(who, level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            who.setShiftKeyDown(false);
            return result;
        });
    }

    protected static InteractionResult use(BlockPos pos) {
        return use(player(), pos, false);
    }

    /** Waits for the client to show a screen of this type. */
    protected static <T extends Screen> T screen(Class<T> type) {
        await(type.getSimpleName(), () -> type.isInstance(mc().screen));
        return type.cast(mc().screen);
    }

    protected static List<AbstractWidget> widgets() {
        return call(() -> mc().screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).toList());
    }

    /** The open screen's button whose label is the translation of this key. */
    protected static Button button(String key, Object... args) {
        String label = Component.translatable(key, args).getString();
        Button found = (Button) widgets().stream().filter(w -> w instanceof Button && w.getMessage().getString().equals(label))
                .findFirst().orElse(null);
        assertNotNull(found, "no button " + label + " on " + mc().screen);
        return found;
    }

    protected static void press(String key, Object... args) {
        Button b = button(key, args);
        game.run(b::onPress);
    }

    protected static void type(int boxIndex, String text) {
        EditBox box = (EditBox) widgets().stream().filter(EditBox.class::isInstance).toList().get(boxIndex);
        game.run(() -> box.setValue(text));
    }

    /** Whether this player's Home Assistant connection is up. */
    protected static boolean connected(UUID id) {
        return HaConnectionManager.getConnection(id).map(c -> c.status() == HaConnection.Status.CONNECTED).orElse(false);
    }

    /** The text the client drew in its last frame. */
    protected static String drawn() {
        return call(() -> String.join("\n", mc().font.drawnText()));
    }

    /** Everything the player was told (chat, system and action bar), translated. */
    protected static List<String> told(ServerPlayer who) {
        return who.received.stream().map(Component::getString).toList();
    }

    protected static String t(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** Links Home Assistant the way a new player does: a Home Server block, its screen, URL and token, Connect. */
    protected static BlockPos linkHomeServer(BlockPos pos) {
        place(ModBlocks.HA_SERVER.get(), pos);
        use(pos);
        screen(HaServerScreen.class);
        type(0, url());
        type(1, TOKEN);
        press("screen.valdalor.ha_server.connect");
        await("the Home Server to connect", () -> level().getBlockState(pos).getValue(HaServerBlock.STATUS) == HaServerBlock.Status.CONNECTED);
        return pos;
    }

    /** Binds an unbound device block from its bind screen: right-click, type the entity id, Bind. */
    protected static void bind(BlockPos pos, String prefix, String entityId) {
        use(pos);
        screen(BindScreen.class);
        type(0, entityId);
        press(prefix + ".bind");
        await("the bind screen to close", () -> mc().screen == null);
    }

    /** A device reports a state to Home Assistant: POST /api/states/<id> with the token; no attributes keeps the entity's. */
    protected static void report(String entityId, String state) {
        report(entityId, state, null);
    }

    protected static void report(String entityId, String state, @Nullable String attributesJson) {
        JsonObject body = new JsonObject();
        body.addProperty("state", state);
        if (attributesJson != null) body.add("attributes", JsonParser.parseString(attributesJson));
        try {
            HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url() + "/api/states/" + entityId))
                    .header("Authorization", "Bearer " + TOKEN).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(reply.statusCode() < 300, reply.body());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity's state in Home Assistant. */
    protected static String state(String entityId) {
        return ha.entity(entityId).get("state").getAsString();
    }
}
