/*
 * Serves the gateway's form-encoded POST calls on a free loopback port (bound to port 0), decoding
 * each body into a map before choosing a handler by path with any leading "billpay/" dropped. The
 * three create paths store the order under its orderId, replacing an earlier one with the same id,
 * and return its fields without txStatus. Status calls succeed only when the Authorization header
 * is "Bearer " plus the jwtToken of the order named in the form. Unknown paths get a bodiless 404
 * and are left out of requests.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * STAND-IN for the payment gateway, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps the orders it is given. Order endpoints check the bearer token, orderId and a positive
 * orderAmount; status endpoints need the order's jwtToken and answer its fields with txStatus;
 * droppedUserStatus marks the order CANCELLED. An order stays PENDING until settle() is called.
 */
public class StubGateway {
    /** Each request handled, as its path as sent (with any "billpay/"), a space and its form. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StubGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Settles an order, e.g. as SUCCESS or FAILED; false when there is no such order yet. */
    public boolean settle(String orderId, String txStatus) {
        Map<String, String> order = orders.get(orderId);
        if (order != null) {
            order.put("txStatus", txStatus);
        }
        return order != null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String endpoint = path.replaceFirst("^/(billpay/)?", "");
        Map<String, String> order = orders.get(String.valueOf(form.get("orderId")));
        boolean orderToken = order != null && auth.equals("Bearer " + order.get("jwtToken"));
        Map<String, String> answer = new HashMap<>();
        switch (endpoint) {
            case "checkout/post/upi-submit":
            case "amazonpayment/processpayment":
            case "phonepepayment/processpayment":
                answer = createOrder(auth, form);
                break;
            case "upi/checkStatusPayRequest":
            case "amazonpayment/checkstatus":
            case "phonepepayment/checkstatus":
                if (orderToken) {
                    answer.putAll(order);
                    answer.remove("jwtToken");
                } else {
                    answer = error("Invalid token or order");
                }
                break;
            case "upi/droppedUserStatus":
                if (orderToken) {
                    order.put("txStatus", "CANCELLED");
                }
                answer = orderToken ? Collections.singletonMap("status", "OK") : error("Invalid token or order");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        requests.add(path + " " + form);
        byte[] bytes = new JSONObject(answer).toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> createOrder(String auth, Map<String, String> form) {
        String orderId = form.get("orderId");
        if (!auth.matches("Bearer \\S+") || auth.equals("Bearer null")) {
            return error("Missing token");
        }
        if (orderId == null || orderId.isEmpty()) {
            return error("orderId is required");
        }
        try {
            if (!(Double.parseDouble(form.get("orderAmount")) > 0)) {
                return error("orderAmount must be positive");
            }
        } catch (RuntimeException e) {
            return error("orderAmount must be positive");
        }
        Map<String, String> order = new ConcurrentHashMap<>();
        order.put("orderId", orderId);
        order.put("orderAmount", form.get("orderAmount"));
        order.put("transactionId", "T" + (orders.size() + 1));
        order.put("jwtToken", UUID.randomUUID().toString());
        order.put("txStatus", "PENDING");
        orders.put(orderId, order);
        Map<String, String> answer = new HashMap<>(order);
        answer.remove("txStatus");
        answer.put("status", "OK");
        return answer;
    }

    private static Map<String, String> error(String message) {
        Map<String, String> answer = new HashMap<>();
        answer.put("status", "ERROR");
        answer.put("message", message);
        return answer;
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
