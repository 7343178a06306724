// Stand-in for the AI engines' servers (OpenAI-style chat completions), which can't be reached
// here: a small HTTP server on this machine, started in-process by AppRun and the tests. See README.
// It is no language model: its reply is the request's last user message in upper case.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChatServer {

    private final HttpServer server;
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();

    /** Serves POST /v1/chat/completions on a free loopback port. */
    public ChatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    /** From now on these models answer HTTP 503; no names makes every model answer again. */
    public void refuse(String... models) {
        refused.clear();
        refused.addAll(Arrays.asList(models));
    }

    /** How many requests came in. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            JSONObject request = read(exchange);
            String model = request.getString("model");
            if (refused.contains(model)) {
                send(exchange, 503, "{\"error\":\"model " + model + " is unavailable\"}");
                return;
            }
            JSONArray messages = request.getJSONArray("messages");
            String userText = "";
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if ("user".equals(message.getString("role"))) userText = message.getString("content");
            }
            JSONObject message = new JSONObject().put("role", "assistant").put("content", userText.toUpperCase());
            JSONObject reply = new JSONObject().put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)));
            send(exchange, 200, reply.toString());
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    /** The request's JSON body; a body that is not JSON reads as an empty object. */
    static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
