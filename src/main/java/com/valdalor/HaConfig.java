package com.valdalor;

import java.util.List;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Common config — the guard rails that keep the Home Assistant bridge honest on
 * shared servers: rate limits, interaction range, allowed hosts and reconnect
 * timing, plus a few visual settings.
 */
public final class HaConfig {

    /**
     * Assigned last in the static block; only values defined on the builder before build() become
     * part of the spec.
     */
    public static final ModConfigSpec SPEC;

    /** Max Home Assistant service calls a single player may trigger per second (short bursts beyond this are still allowed). */
    public static final ModConfigSpec.IntValue SERVICE_CALLS_PER_SECOND;

    /** Max camera snapshots a single Home Camera block forwards per second. */
    public static final ModConfigSpec.IntValue CAMERA_MAX_FRAMES_PER_SECOND;

    /** Reach, in blocks, a player may be from a block while its screens / buttons act on it. */
    public static final ModConfigSpec.IntValue INTERACTION_RANGE_BLOCKS;

    /** If non-empty, a Home Server block may only connect to hosts matching one of these suffixes. Empty = any host. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_HOST_SUFFIXES;

    /** Longest wait, in seconds, between automatic reconnect attempts after Home Assistant disconnects. */
    public static final ModConfigSpec.IntValue RECONNECT_MAX_DELAY_SECONDS;

    /** The roaming vacuum visual sweeps within this many blocks of its dock. */
    public static final ModConfigSpec.DoubleValue VACUUM_ROAM_RADIUS;
    /**
     * In blocks per tick: the default 0.05 at 20 ticks per second is 1 block per second.
     */
    public static final ModConfigSpec.DoubleValue VACUUM_SPEED;

    /**
     * Toggles the spinning record drawn above a playing Home Media Player.
     */
    public static final ModConfigSpec.BooleanValue MEDIA_RECORD_VISUAL;

    /** Seconds between camera picture refreshes of a Home Sensor Screen showing a camera. */
    public static final ModConfigSpec.IntValue CAMERA_SCREEN_REFRESH_SECONDS;

    /** Welcome message for players who have not linked Home Assistant yet. */
    public static final ModConfigSpec.BooleanValue WELCOME_MESSAGE;

    static {
        // Values defined between push and pop go under that section in the config file, so the
        // order of calls sets the file layout.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Safety limits for what players can make the server send to Home Assistant")
                .push("limits");
        // Values outside 1..100 are outside what the spec accepts, so readers can assume at least
        // one call per second.
        SERVICE_CALLS_PER_SECOND = b
                .comment("Max Home Assistant service calls per player per second (bursts of twice this are allowed).",
                         "Stops a modified client from flooding Home Assistant with commands.")
                .defineInRange("serviceCallsPerSecond", 10, 1, 100);
        CAMERA_MAX_FRAMES_PER_SECOND = b
                .comment("Max camera snapshots per Home Camera block per second that the server forwards to Home Assistant.")
                .defineInRange("cameraMaxFramesPerSecond", 5, 1, 30);
        INTERACTION_RANGE_BLOCKS = b
                .comment("How far (in blocks) a player may be from a block while its screens/buttons act on it.")
                .defineInRange("interactionRangeBlocks", 12, 4, 64);
        b.pop();

        b.comment("Which Home Assistant addresses players may connect their Home Server block to")
                .push("network");
        ALLOWED_HOST_SUFFIXES = b
                .comment("If not empty, a Home Server block can only connect to hosts that equal one of these or end with it after a dot",
                         "(for example [\"homeassistant.local\", \"ui.nabu.casa\", \"192.168.1.\"]).",
                         "Empty means any host is allowed. Worth setting on a public server: the server opens the connection,",
                         "so an unrestricted setting lets players probe addresses the server can reach.")
                .defineListAllowEmpty("allowedHostSuffixes", List.of(), () -> "", o -> o instanceof String);
        RECONNECT_MAX_DELAY_SECONDS = b
                .comment("Longest wait between automatic reconnect attempts after Home Assistant goes away.")
                .defineInRange("reconnectMaxDelaySeconds", 60, 5, 600);
        b.pop();

        b.comment("Visual extras").push("visuals");
        VACUUM_ROAM_RADIUS = b
                .comment("How far (in blocks) the roaming vacuum visual sweeps from its dock.")
                .defineInRange("vacuumRoamRadius", 4.0, 1.0, 8.0);
        // The upper bound 0.2 blocks per tick is 4 blocks per second at 20 ticks per second.
        VACUUM_SPEED = b
                .comment("Blocks per tick the roaming vacuum visual moves.")
                .defineInRange("vacuumSpeed", 0.05, 0.01, 0.2);
        MEDIA_RECORD_VISUAL = b
                .comment("Show the small spinning record above a Home Media Player while it is playing.")
                .define("mediaRecordVisual", true);
        b.pop();

        // Defined after the last pop, so this and WELCOME_MESSAGE sit at the top level of the file
        // rather than under "visuals".
        CAMERA_SCREEN_REFRESH_SECONDS = b
                .comment("How often (seconds) a Home Sensor Screen showing a camera fetches a new picture from Home Assistant,",
                         "and only while a player is within 32 blocks of it.")
                .defineInRange("cameraScreenRefreshSeconds", 3, 1, 60);
        WELCOME_MESSAGE = b
                .comment("Tell a player who has not linked Home Assistant yet, once, how to get started (/ha help).")
                .define("welcomeMessage", true);

        SPEC = b.build();
    }

    private HaConfig() {
    }

    /** Whether the given host is permitted by the allow-list (an empty list allows every host). */
    public static boolean isHostAllowed(String host) {
        // Read on every call, so a changed config applies to the next check without a restart.
        List<? extends String> allowed = ALLOWED_HOST_SUFFIXES.get();
        if (allowed.isEmpty()) return true;
        // Both sides are lowered with Locale.ROOT, so "Home.Example.org" matches an entry "
        // example.org " after trimming.
        String h = host.toLowerCase(Locale.ROOT);
        for (String suffix : allowed) {
            String s = suffix.trim().toLowerCase(Locale.ROOT);
            // Blank entries are skipped, so a list holding only blank entries is non-empty yet
            // allows no host. A host matches the entry itself or ends with it at a dot, so
            // "example.org" allows "home.example.org" but not "badexample.org".
            if (!s.isEmpty() && (h.equals(s) || h.endsWith(s.startsWith(".") ? s : "." + s))) return true;
        }
        return false;
    }
}
