// Stand-in of Home Assistant, written for running the ValdaLor mod here; not the real program.
package homeassistant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;

import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Public because Jetty invokes the listener methods reflectively. One websocket client: the auth handshake, then commands answered by id and subscribed changes pushed as events. */
public final class WebSocketSession extends Session.Listener.AbstractAutoDemanding {
    private final String token;
    private final Entities entities;
    private final Map<Integer, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Consumer<JsonObject> listener = this::pushChange;
    private volatile boolean authenticated;

    WebSocketSession(String token, Entities entities) {
        this.token = token;
        this.entities = entities;
    }

    @Override
    public void onWebSocketOpen(Session session) {
        super.onWebSocketOpen(session);
        send(message("auth_required"));
    }

    @Override
    public void onWebSocketText(String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            msg = new JsonObject();
        }
        if (!authenticated) {
            JsonElement given = msg.get("access_token");
            // Only this one configured token is accepted, compared as a plain string, whereas Home
            // Assistant checks the access token against the tokens it has issued.
            if ("auth".equals(type(msg)) && given != null && given.isJsonPrimitive() && token.equals(given.getAsString())) {
                HomeAssistantStandIn.log("auth ok");
                authenticated = true;
                entities.addListener(listener);
                send(message("auth_ok"));
            } else {
                HomeAssistantStandIn.log("auth invalid");
                JsonObject reply = message("auth_invalid");
                reply.addProperty("message", "Invalid access token or password");
                send(reply);
                getSession().close(StatusCode.NORMAL, "auth_invalid", Callback.NOOP);
            }
            return;
        }
        HomeAssistantStandIn.log(describe(msg));
        JsonElement idElement = msg.get("id");
        Integer id = idElement != null && idElement.isJsonPrimitive() && idElement.getAsJsonPrimitive().isNumber()
                ? idElement.getAsInt() : null;
        // One lock for commands and changes, so replies and events leave in the order things happened.
        synchronized (entities) {
            try {
                // Any numeric id is accepted, even one that is reused or smaller than the last,
                // whereas Home Assistant rejects ids that do not increase with the error code
                // id_reuse.
                if (id == null) throw Entities.invalid("Message incorrectly formatted: id missing");
                JsonObject result = new JsonObject();
                String type = type(msg);
                // Only these commands exist in this stub, so core Home Assistant commands such as
                // get_states or subscribe_events fall through to unknown_command here.
                switch (type == null ? "" : type) {
                    case "valdalor/list_entities" -> result.add("entities", entities.list());
                    case "valdalor/subscribe_entities" -> {
                        JsonElement ids = msg.get("entity_ids");
                        if (ids == null || !ids.isJsonArray()) throw Entities.invalid("entity_ids must be a list");
                        Set<String> set = new LinkedHashSet<>();
                        ids.getAsJsonArray().forEach(e -> set.add(e.getAsString()));
                        subscriptions.put(id, set);
                        send(result(id, result));
                        for (String entityId : set) {
                            JsonObject current = entities.json(entityId);
                            if (current != null) send(event(id, current));
                        }
                        return;
                    }
                    case "valdalor/call_service" -> entities.callService(Entities.string(msg, "domain"),
                            Entities.string(msg, "service"), Entities.string(msg, "entity_id"),
                            msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject());
                    case "valdalor/get_history" -> result.add("values", entities.history(Entities.string(msg, "entity_id"),
                            Entities.number(msg, "hours", 0, Double.MAX_VALUE), (int) Entities.number(msg, "points", 1, 10_000)));
                    case "valdalor/camera_frame" -> {
                        byte[] jpeg;
                        try {
                            jpeg = Base64.getDecoder().decode(Entities.string(msg, "image_base64"));
                        } catch (IllegalArgumentException e) {
                            throw Entities.invalid("image_base64 is not base64");
                        }
                        String cameraId = Entities.string(msg, "camera_id");
                        String name = msg.has("friendly_name") ? Entities.string(msg, "friendly_name") : cameraId;
                        result.addProperty("entity_id", entities.cameraFrame(cameraId, name, jpeg));
                    }
                    case "valdalor/camera_removed" -> entities.cameraRemoved(Entities.string(msg, "camera_id"));
                    default -> throw new Entities.HaError("unknown_command", "Unknown command.");
                }
                send(result(id, result));
            } catch (Entities.HaError e) {
                sendError(id, e.code, e.getMessage());
            } catch (RuntimeException e) {
                sendError(id, "invalid_format", "Message incorrectly formatted: " + e.getMessage());
            }
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason, Callback callback) {
        entities.removeListener(listener);
        callback.succeed();
    }

    private void pushChange(JsonObject entity) {
        String entityId = entity.get("entity_id").getAsString();
        subscriptions.forEach((id, ids) -> {
            if (ids.contains(entityId)) send(event(id, entity));
        });
    }

    private void sendError(Integer id, String code, String message) {
        JsonObject reply = result(id, null);
        reply.addProperty("success", false);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        reply.add("error", error);
        send(reply);
    }

    private void send(JsonObject message) {
        Session session = getSession();
        if (session != null && session.isOpen()) session.sendText(message.toString(), Callback.NOOP);
    }

    private static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("ha_version", HomeAssistantStandIn.VERSION);
        return o;
    }

    private static JsonObject result(Integer id, JsonObject result) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", "result");
        o.addProperty("success", true);
        if (result != null) o.add("result", result);
        return o;
    }

    private static JsonObject event(int id, JsonObject entity) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", "event");
        o.add("event", entity);
        return o;
    }

    private static String type(JsonObject msg) {
        JsonElement type = msg.get("type");
        return type != null && type.isJsonPrimitive() ? type.getAsString() : null;
    }

    /** The command as printed: a picture shows as its length only. */
    private static String describe(JsonObject msg) {
        JsonObject copy = msg.deepCopy();
        if (copy.has("image_base64")) copy.addProperty("image_base64", "<" + copy.get("image_base64").getAsString().length() + " chars>");
        return copy.toString();
    }
}
