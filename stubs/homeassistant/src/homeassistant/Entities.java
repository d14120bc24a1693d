// Stand-in of Home Assistant, written for running the ValdaLor mod here; not the real program.
package homeassistant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Every entity in memory. Services change them as Home Assistant would; each change goes to the listeners and the history. */
final class Entities {
    static final String ID_PATTERN = "[a-z0-9_]+\\.[a-z0-9_]+";
    /**
     * Each entity keeps at most 10,000 samples in memory, and the oldest is dropped first, so
     * nothing survives a restart, unlike Home Assistant's recorder, which stores history in a
     * database.
     */
    private static final int MAX_SAMPLES = 10_000;
    private static final Set<String> OFF_STATES = Set.of("off", "unknown", "unavailable");

    static final class HaError extends Exception {
        final String code;

        HaError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private record Sample(long at, Double value) {
    }

    private static final class Entity {
        final String id;
        final String domain;
        String friendlyName;
        String state;
        JsonObject attributes;
        byte[] picture;
        int savedBrightness = 255;
        final ArrayDeque<Sample> history = new ArrayDeque<>();

        Entity(String id, String friendlyName, String state, JsonObject attributes) {
            this.id = id;
            this.domain = id.substring(0, id.indexOf('.'));
            this.friendlyName = friendlyName;
            this.state = state;
            this.attributes = attributes;
        }

        /**
         * Unlike a Home Assistant state object, this JSON puts domain and friendly_name at the top
         * level, not inside attributes, and has no last_changed, last_updated or context fields.
         */
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("entity_id", id);
            o.addProperty("domain", domain);
            o.addProperty("friendly_name", friendlyName);
            o.addProperty("state", state);
            o.add("attributes", attributes.deepCopy());
            return o;
        }
    }

    private final Map<String, Entity> entities = new LinkedHashMap<>();
    private final List<Consumer<JsonObject>> listeners = new CopyOnWriteArrayList<>();

    /** The file is a JSON array of {entity_id, friendly_name, state, attributes}. */
    Entities(Path file) throws IOException {
        for (JsonElement el : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            String id = o.get("entity_id").getAsString();
            if (!id.matches(ID_PATTERN)) throw new IOException("bad entity_id " + id + " in " + file);
            JsonObject attributes = o.has("attributes") ? o.getAsJsonObject("attributes") : new JsonObject();
            String name = o.has("friendly_name") ? o.get("friendly_name").getAsString() : id;
            Entity e = new Entity(id, name, o.has("state") ? o.get("state").getAsString() : "unknown", attributes);
            // Cameras from the file get a generated colour-bar test card, varied by the id's hash,
            // not a live frame as a real Home Assistant camera would serve.
            if (e.domain.equals("camera")) e.picture = testPicture(id.hashCode());
            entities.put(id, e);
            record(e);
        }
    }

    void addListener(Consumer<JsonObject> listener) {
        listeners.add(listener);
    }

    void removeListener(Consumer<JsonObject> listener) {
        listeners.remove(listener);
    }

    synchronized JsonArray list() {
        JsonArray array = new JsonArray();
        entities.values().forEach(e -> array.add(e.json()));
        return array;
    }

    /** The entity as list_entities shows it, or null. */
    synchronized JsonObject json(String id) {
        Entity e = entities.get(id);
        return e == null ? null : e.json();
    }

    synchronized byte[] picture(String id) {
        Entity e = entities.get(id);
        return e == null ? null : e.picture;
    }

    /** A device's report (POST /api/states): creates the entity when new; attributes, when given, replace the old ones. */
    synchronized JsonObject setState(String id, String state, JsonObject attributes) {
        Entity e = entities.computeIfAbsent(id, k -> new Entity(k, k, state, new JsonObject()));
        e.state = state;
        if (attributes != null) {
            JsonElement name = attributes.remove("friendly_name");
            if (name != null && name.isJsonPrimitive()) e.friendlyName = name.getAsString();
            e.attributes = attributes;
        }
        changed(e);
        return e.json();
    }

    synchronized String cameraFrame(String cameraId, String friendlyName, byte[] jpeg) throws HaError {
        String id = "camera.valdalor_" + slug(cameraId);
        Entity e = entities.get(id);
        boolean changed = e == null || !e.friendlyName.equals(friendlyName);
        if (e == null) entities.put(id, e = new Entity(id, friendlyName, "idle", new JsonObject()));
        e.friendlyName = friendlyName;
        e.picture = jpeg;
        if (changed) changed(e);
        return id;
    }

    synchronized void cameraRemoved(String cameraId) throws HaError {
        String id = "camera.valdalor_" + slug(cameraId);
        if (entities.remove(id) == null) throw notFound(id);
    }

    private static String slug(String cameraId) throws HaError {
        String slug = cameraId.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        if (slug.isEmpty()) throw new HaError("invalid_format", "camera_id is empty");
        return slug;
    }

    /** `points` slots over the last `hours`; each slot holds the last value recorded at or before its end. */
    synchronized JsonArray history(String id, double hours, int points) throws HaError {
        Entity e = get(id);
        if (!(hours > 0 && hours <= 24 * 366) || points < 1 || points > 10_000) {
            throw new HaError("invalid_format", "hours must be > 0 and points 1..10000");
        }
        long now = System.currentTimeMillis();
        double span = hours * 3_600_000;
        Sample[] samples = e.history.toArray(new Sample[0]);
        JsonArray values = new JsonArray();
        int j = -1;
        for (int i = 1; i <= points; i++) {
            double end = now - span + span * i / points;
            while (j + 1 < samples.length && samples[j + 1].at() <= end) j++;
            values.add(j < 0 ? null : samples[j].value());
        }
        return values;
    }

    synchronized void callService(String domain, String service, String id, JsonObject data) throws HaError {
        Entity e = get(id);
        if (!e.domain.equals(domain)) throw new HaError("not_found", "Entity " + id + " is not in domain " + domain);
        String now = Instant.now().toString();
        switch (domain) {
            case "light" -> light(e, service, data);
            case "switch", "fan", "input_boolean" -> onOff(e, service, "on");
            case "climate" -> {
                if (service.equals("set_temperature")) {
                    double min = number(e.attributes, "min_temp", 7), max = number(e.attributes, "max_temp", 35);
                    e.attributes.addProperty("temperature", number(data, "temperature", min, max));
                } else {
                    onOff(e, service, "heat");
                }
                // This stub works out hvac_action itself by checking whether the target
                // temperature is above the current one, whereas in Home Assistant the climate
                // integration reports it.
                boolean heating = !e.state.equals("off")
                        && number(e.attributes, "temperature", 0) > number(e.attributes, "current_temperature", 0);
                e.attributes.addProperty("hvac_action", e.state.equals("off") ? "off" : heating ? "heating" : "idle");
            }
            case "cover" -> {
                boolean moving = e.state.equals("opening") || e.state.equals("closing");
                e.state = switch (service) {
                    case "open_cover" -> "open";
                    case "close_cover" -> "closed";
                    case "stop_cover" -> moving ? "open" : e.state;
                    case "toggle" -> moving ? "open" : e.state.equals("closed") ? "open" : "closed";
                    default -> throw unknownService(domain, service);
                };
                if (e.attributes.has("current_position")) {
                    e.attributes.addProperty("current_position", e.state.equals("closed") ? 0 : 100);
                }
            }
            // Only start and return_to_base are handled, and any other vacuum service fails as
            // unknown, although Home Assistant's vacuum domain also offers services such as pause
            // and stop.
            case "vacuum" -> e.state = switch (service) {
                case "start" -> "cleaning";
                case "return_to_base" -> "docked";
                default -> throw unknownService(domain, service);
            };
            case "media_player" -> media(e, service, data);
            case "script" -> {
                if (!service.equals("turn_on") && !service.equals("toggle")) throw unknownService(domain, service);
                // A script call only stamps last_triggered here, while Home Assistant would also
                // run the script's actions.
                e.attributes.addProperty("last_triggered", now);
            }
            case "scene", "button" -> {
                if (!service.equals(domain.equals("scene") ? "turn_on" : "press")) throw unknownService(domain, service);
                e.state = now;
                e.attributes.addProperty("last_triggered", now);
            }
            default -> throw unknownService(domain, service);
        }
        changed(e);
    }

    private static void light(Entity e, String service, JsonObject data) throws HaError {
        JsonObject a = e.attributes;
        JsonArray modes = a.has("supported_color_modes") && a.get("supported_color_modes").isJsonArray()
                ? a.getAsJsonArray("supported_color_modes") : new JsonArray();
        boolean dimmable = modes.isEmpty() || !(modes.size() == 1 && modes.contains(new JsonPrimitive("onoff")));
        if (number(a, "brightness", -1) >= 0) e.savedBrightness = (int) number(a, "brightness", -1);
        boolean on = onOff(e, service, "on");
        if (on && service.equals("turn_on")) {
            if (dimmable && data.has("brightness_pct")) {
                int pct = (int) Math.round(number(data, "brightness_pct", 0, 100));
                if (pct == 0) on = false;
                else e.savedBrightness = Math.round(pct * 255 / 100f);
            }
            if (modes.contains(new JsonPrimitive("rgb")) && data.has("rgb_color")) {
                JsonArray rgb = new JsonArray();
                JsonElement given = data.get("rgb_color");
                if (!given.isJsonArray() || given.getAsJsonArray().size() != 3) throw invalid("rgb_color must be [r, g, b]");
                for (JsonElement c : given.getAsJsonArray()) {
                    int v = c.isJsonPrimitive() && c.getAsJsonPrimitive().isNumber() ? c.getAsInt() : -1;
                    if (v < 0 || v > 255) throw invalid("rgb_color values must be 0..255");
                    rgb.add(v);
                }
                a.add("rgb_color", rgb);
                a.add("color_temp_kelvin", JsonNull.INSTANCE);
                a.addProperty("color_mode", "rgb");
            }
            if (modes.contains(new JsonPrimitive("color_temp")) && data.has("color_temp_kelvin")) {
                double k = number(data, "color_temp_kelvin", 1000, 40000);
                k = Math.max(number(a, "min_color_temp_kelvin", 2000), Math.min(number(a, "max_color_temp_kelvin", 6500), k));
                a.addProperty("color_temp_kelvin", Math.round(k));
                a.add("rgb_color", JsonNull.INSTANCE);
                a.addProperty("color_mode", "color_temp");
            }
        }
        e.state = on ? "on" : "off";
        if (dimmable) a.add("brightness", on ? new JsonPrimitive(e.savedBrightness) : JsonNull.INSTANCE);
    }

    private static void media(Entity e, String service, JsonObject data) throws HaError {
        JsonObject a = e.attributes;
        switch (service) {
            case "media_play_pause" -> e.state = e.state.equals("playing") ? "paused" : "playing";
            case "media_next_track", "media_previous_track" -> {
                JsonArray playlist = a.has("playlist") && a.get("playlist").isJsonArray() ? a.getAsJsonArray("playlist") : new JsonArray();
                if (playlist.isEmpty()) return;
                int index = -1;
                for (int i = 0; i < playlist.size(); i++) {
                    if (a.has("media_title") && playlist.get(i).equals(a.get("media_title"))) index = i;
                }
                int step = service.equals("media_next_track") ? 1 : -1;
                a.add("media_title", playlist.get(index < 0 ? 0 : Math.floorMod(index + step, playlist.size())));
            }
            case "volume_set" -> a.addProperty("volume_level", number(data, "volume_level", 0, 1));
            default -> onOff(e, service, "idle");
        }
    }

    /** turn_on / turn_off / toggle; a device that is already on keeps its state (e.g. "playing"). Returns whether it is on. */
    private static boolean onOff(Entity e, String service, String onState) throws HaError {
        boolean on = switch (service) {
            case "turn_on" -> true;
            case "turn_off" -> false;
            case "toggle" -> OFF_STATES.contains(e.state);
            default -> throw unknownService(e.domain, service);
        };
        e.state = !on ? "off" : OFF_STATES.contains(e.state) ? onState : e.state;
        return on;
    }

    private Entity get(String id) throws HaError {
        Entity e = entities.get(id);
        if (e == null) throw notFound(id);
        return e;
    }

    private void changed(Entity e) {
        record(e);
        JsonObject json = e.json();
        listeners.forEach(l -> l.accept(json));
    }

    private static void record(Entity e) {
        Double value = null;
        try {
            double d = Double.parseDouble(e.state);
            if (Double.isFinite(d)) value = d;
        } catch (NumberFormatException ignored) {
        }
        if (e.history.size() >= MAX_SAMPLES) e.history.removeFirst();
        e.history.addLast(new Sample(System.currentTimeMillis(), value));
    }

    static String string(JsonObject o, String key) throws HaError {
        JsonElement v = o.get(key);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) throw invalid(key + " must be a string");
        return v.getAsString();
    }

    static double number(JsonObject o, String key, double min, double max) throws HaError {
        JsonElement v = o.get(key);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) throw invalid(key + " must be a number");
        double d = v.getAsDouble();
        if (!(d >= min && d <= max)) throw invalid(key + " must be in " + min + ".." + max);
        return d;
    }

    private static double number(JsonObject o, String key, double fallback) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsDouble() : fallback;
    }

    static HaError invalid(String message) {
        return new HaError("invalid_format", message);
    }

    private static HaError notFound(String id) {
        return new HaError("not_found", "Entity " + id + " not found");
    }

    private static HaError unknownService(String domain, String service) {
        return new HaError("not_found", "Service " + domain + "." + service + " not found.");
    }

    /** A small test-card JPEG for the cameras of the entity file. */
    private static byte[] testPicture(int seed) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                int bar = (x / 20 + (seed & 7)) % 8;
                int rgb = ((bar & 1) * 0xC0 << 16) | ((bar >> 1 & 1) * 0xC0 << 8) | ((bar >> 2 & 1) * 0xC0);
                image.setRGB(x, y, y < 90 ? rgb : 0x101010 * (x * 15 / 160));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
