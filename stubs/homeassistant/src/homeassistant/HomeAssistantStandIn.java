// Stand-in of Home Assistant, written for running the ValdaLor mod here; not the real program.
package homeassistant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The Home Assistant the mod talks to, on one loopback port: the websocket at /api/websocket, and over HTTP
 * GET /api/camera_proxy/&lt;entity_id&gt; and POST /api/states/&lt;entity_id&gt; (bearer token). All state is in memory.
 * Run: {@code main(port, token, entitiesFile)}; in-process: {@link #start}.
 */
public final class HomeAssistantStandIn {
    static final String VERSION = "stand-in";
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final String token;
    private final Entities entities;

    private HomeAssistantStandIn(int port, String token, Path entitiesFile) throws Exception {
        this.token = token;
        this.entities = new Entities(entitiesFile);
        // This binds only to loopback, whereas Home Assistant by default listens on all
        // interfaces.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketUpgradeHandler websocket = WebSocketUpgradeHandler.from(server, container -> {
            container.setMaxTextMessageSize(4 << 20);
            container.setIdleTimeout(Duration.ZERO);
            container.addMapping("/api/websocket", (request, response, callback) -> new WebSocketSession(token, entities));
        });
        websocket.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                return http(request, response, callback);
            }
        });
        server.setHandler(websocket);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static HomeAssistantStandIn start(int port, String token, Path entitiesFile) throws Exception {
        HomeAssistantStandIn ha = new HomeAssistantStandIn(port, token, entitiesFile);
        ha.server.start();
        log("listening on ws://127.0.0.1:" + ha.port() + "/api/websocket");
        return ha;
    }

    public int port() {
        return connector.getLocalPort();
    }

    /** An entity as list_entities shows it ({entity_id, domain, friendly_name, state, attributes}), or null. */
    public JsonObject entity(String entityId) {
        return entities.json(entityId);
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Args: port, access token, entities file. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: HomeAssistantStandIn <port> <access token> <entities.json>");
            System.exit(2);
        }
        System.setProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", "warn");
        start(Integer.parseInt(args[0]), args[1], Path.of(args[2])).server.join();
    }

    static void log(String line) {
        System.out.println("[home-assistant] " + line);
    }

    private boolean http(Request request, Response response, Callback callback) throws Exception {
        String path = Request.getPathInContext(request);
        boolean camera = path.startsWith("/api/camera_proxy/") && request.getMethod().equals("GET");
        boolean states = path.startsWith("/api/states/") && request.getMethod().equals("POST");
        // Any other path or method is left unhandled, while Home Assistant's REST API also serves
        // routes such as GET /api/states and /api/services.
        if (!camera && !states) return false;
        String entityId = path.substring(path.lastIndexOf('/') + 1);
        String body = states ? Content.Source.asString(request, StandardCharsets.UTF_8) : "";
        int status;
        String contentType = "text/plain";
        byte[] out;
        // Only the Authorization header is checked, whereas Home Assistant's camera proxy also
        // accepts the camera's access token as a token query parameter.
        if (!("Bearer " + token).equals(request.getHeaders().get(HttpHeader.AUTHORIZATION))) {
            status = 401;
            out = "401: Unauthorized".getBytes(StandardCharsets.UTF_8);
        } else if (camera) {
            out = entities.picture(entityId);
            status = out == null ? 404 : 200;
            if (out == null) out = "404: Not Found".getBytes(StandardCharsets.UTF_8);
            else contentType = "image/jpeg";
        } else {
            contentType = "application/json";
            status = 400;
            JsonObject reply = new JsonObject();
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                JsonElement state = json.get("state");
                JsonElement attributes = json.get("attributes");
                if (!entityId.matches(Entities.ID_PATTERN)) reply.addProperty("message", "Invalid entity ID specified.");
                else if (state == null || !state.isJsonPrimitive()) reply.addProperty("message", "No state specified.");
                else if (attributes != null && !attributes.isJsonObject()) reply.addProperty("message", "Attributes must be an object.");
                else {
                    status = entities.json(entityId) == null ? 201 : 200;
                    reply = entities.setState(entityId, state.getAsString(), attributes == null ? null : attributes.getAsJsonObject());
                }
            } catch (RuntimeException e) {
                reply.addProperty("message", "Invalid JSON specified.");
            }
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        log(request.getMethod() + " " + path + (body.isEmpty() ? "" : " " + body) + " -> " + status);
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
        response.write(true, ByteBuffer.wrap(out), callback);
        return true;
    }
}
