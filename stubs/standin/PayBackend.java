// Stand-in for the pay backend (/alipay/createOrder, /alipay/confirm), which can't be reached
// here: a small HTTP server on this machine, started in-process by AppRun and the tests. See README.
// It signs nothing and takes no money: it only issues order strings and records confirms.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class PayBackend {

    private final HttpServer server;
    private final AtomicLong nextOrder = new AtomicLong(System.currentTimeMillis());
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final List<String> confirmed = new CopyOnWriteArrayList<>();

    /** Serves the two endpoints on a free loopback port. */
    public PayBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/alipay/createOrder", this::createOrder);
        server.createContext("/alipay/confirm", this::confirm);
        server.start();
    }

    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The out_trade_nos confirmed so far, each one that this backend issued. */
    public List<String> confirmed() {
        return new ArrayList<>(confirmed);
    }

    private void createOrder(HttpExchange exchange) throws IOException {
        String tierId = ChatServer.read(exchange).optString("tierId", "");
        if (tierId.isEmpty()) {
            ChatServer.send(exchange, 200, "{\"code\":1,\"msg\":\"tierId is empty\"}");
            return;
        }
        String outTradeNo = "T" + nextOrder.incrementAndGet();
        issued.add(outTradeNo);
        String orderStr = "app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + outTradeNo
                + "&subject=" + URLEncoder.encode(tierId, StandardCharsets.UTF_8);
        ChatServer.send(exchange, 200, "{\"code\":0,\"orderStr\":" + JSONObject.quote(orderStr) + "}");
    }

    private void confirm(HttpExchange exchange) throws IOException {
        String outTradeNo = ChatServer.read(exchange).optString("outTradeNo", "");
        boolean known = issued.contains(outTradeNo);
        if (known) confirmed.add(outTradeNo);
        ChatServer.send(exchange, 200, "{\"code\":" + (known ? 0 : 1) + "}");
    }
}
