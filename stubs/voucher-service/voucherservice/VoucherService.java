/*
 * Stand-in for the two servers that the app talks to, the token and balance service and the
 * voucher service, which can't be had here. One loopback HTTP server (the JDK's
 * com.sun.net.httpserver) serves both hosts' paths, keeps its state in memory and computes every
 * answer from it. The SMS and mail gateways are not rebuilt: a message that would be sent is kept
 * in the outbox. It runs inside Robolectric and uses Android's org.json.
 */
package voucherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoucherService {

    /** A message the SMS or mail gateway would have sent. */
    public static class Message {
        public final String channel, recipient, language, voucherCode;

        Message(String channel, String recipient, String language, String voucherCode) {
            this.channel = channel;
            this.recipient = recipient;
            this.language = language;
            this.voucherCode = voucherCode;
        }
    }

    private static final String[] LABEL_KEYS = {"VOUCHER_CODE", "VOUCHER_HOWTO", "VOUCHER_MERCHANT", "VOUCHER_CREATED", "VOUCHER_EXPIRY"};

    public final List<Message> outbox = new CopyOnWriteArrayList<>();

    private final String username, password;
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>(); // jti -> token
    // currency -> {available, minimum sell, maximum sell (-1: no limit)}, in hundredths
    private final Map<String, long[]> balances = new LinkedHashMap<>();
    private final Map<String, JSONObject> vouchers = new HashMap<>();
    private final Map<String, String> languages = new LinkedHashMap<>(); // code -> native name
    private final Map<String, String[]> labels = new HashMap<>(); // code -> values of LABEL_KEYS

    public VoucherService(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        balances.put("PLN", new long[]{1000000, 1000, 500000});
        balances.put("EUR", new long[]{20000, 500, -1});
        languages.put("en", "English");
        languages.put("pl", "Polski");
        labels.put("en", new String[]{"Voucher code", "Redeem the code at any exchange point.", "Merchant", "Created", "Valid until"});
        labels.put("pl", new String[]{"Kod vouchera", "Zrealizuj kod w dowolnym punkcie wymiany.", "Sprzedawca", "Utworzono", "Ważny do"});
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address (scheme, host and port) that both services answer on. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a new token for the right user and password: {token, jti}, else null. */
    public synchronized String[] login(String user, String pass) {
        if (!username.equals(user) || !password.equals(pass)) {
            return null;
        }
        String jti = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(jti, token);
        return new String[]{token, jti};
    }

    /** The available balance of a currency, in hundredths. */
    public synchronized long balance(String currency) {
        return balances.get(currency)[0];
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            if (method.equals("POST") && path.equals("/v1/token")) {
                JSONObject request = new JSONObject(body);
                String[] issued = login(request.optString("username"), request.optString("password"));
                if (issued == null) {
                    send(exchange, 401, fail("Wrong user name or password"));
                } else {
                    send(exchange, 200, success(new JSONObject().put("token", issued[0]).put("jti", issued[1])));
                }
            } else if (method.equals("DELETE") && path.startsWith("/v1/token/jti/")) {
                if (tokens.remove(path.substring("/v1/token/jti/".length())) == null) {
                    send(exchange, 404, fail("Unknown token"));
                } else {
                    send(exchange, 200, new JSONObject().put("status", "SUCCESS").put("message", "Token revoked"));
                }
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, fail("Unauthorized"));
            } else if (method.equals("GET") && path.equals("/v1/user/balances")) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, long[]> entry : balances.entrySet()) {
                    long[] b = entry.getValue();
                    list.put(new JSONObject().put("currency", entry.getKey()).put("availableBalance", b[0])
                            .put("minSellAmount", b[1]).put("maxSellAmount", b[2] < 0 ? JSONObject.NULL : b[2]));
                }
                send(exchange, 200, success(list));
            } else if (method.equals("POST") && path.equals("/v1/voucher")) {
                createVoucher(exchange, new JSONObject(body));
            } else if (method.equals("GET") && path.equals("/v1/voucher/languages")) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> entry : languages.entrySet()) {
                    list.put(new JSONObject().put("code", entry.getKey()).put("nativeName", entry.getValue()));
                }
                send(exchange, 200, success(list));
            } else if (method.equals("GET") && path.startsWith("/v1/voucher/translate/")) {
                String[] values = labels.get(path.substring("/v1/voucher/translate/".length()));
                if (values == null) {
                    send(exchange, 404, fail("Unknown language"));
                } else {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < LABEL_KEYS.length; i++) {
                        list.put(new JSONObject().put("key", LABEL_KEYS[i]).put("value", values[i]));
                    }
                    send(exchange, 200, success(list));
                }
            } else if (method.equals("POST") && path.equals("/v1/voucher/send/sms")) {
                sendVoucher(exchange, new JSONObject(body), "sms", "phoneNumber", "\\+?[0-9]{9,15}");
            } else if (method.equals("POST") && path.equals("/v1/voucher/send/email")) {
                sendVoucher(exchange, new JSONObject(body), "email", "email", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            } else {
                send(exchange, 404, fail("Not found"));
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"status\":\"FAIL\",\"message\":\"Malformed request\"}");
        }
    }

    private boolean authorized(String header) {
        return header != null && header.toLowerCase().startsWith("bearer ")
                && tokens.containsValue(header.substring("bearer ".length()));
    }

    private void createVoucher(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        long[] balance = balances.get(request.optString("currency"));
        long amount = request.optLong("amount", 0);
        String problem = balance == null ? "Unknown currency"
                : amount < balance[1] ? "Amount is below the minimum of " + balance[1]
                : balance[2] >= 0 && amount > balance[2] ? "Amount is above the maximum of " + balance[2]
                : amount > balance[0] ? "Insufficient balance" : null;
        if (problem != null) {
            send(exchange, 400, fail(problem));
            return;
        }
        balance[0] -= amount;
        String id = UUID.randomUUID().toString();
        String code = String.format("%016d", Math.floorMod(UUID.randomUUID().getLeastSignificantBits(), 10000000000000000L));
        long created = System.currentTimeMillis() / 1000;
        JSONObject voucher = new JSONObject().put("id", id).put("qrcode", "voucher:" + code).put("code", code)
                .put("amount", amount).put("currency", request.getString("currency"))
                .put("merchant", new JSONObject().put("name", username).put("mid", "MID-" + Integer.toHexString(username.hashCode())))
                .put("created", created).put("expiry", created + 90L * 24 * 3600);
        vouchers.put(id, voucher);
        send(exchange, 201, success(voucher));
    }

    private void sendVoucher(HttpExchange exchange, JSONObject request, String channel, String field, String pattern)
            throws IOException, JSONException {
        JSONObject voucher = vouchers.get(request.optString("voucherId"));
        String recipient = request.optString(field);
        String language = request.optString("language");
        String problem = voucher == null ? "Unknown voucher"
                : !recipient.matches(pattern) ? "Incorrect " + field
                : !languages.containsKey(language) ? "Unknown language" : null;
        if (problem != null) {
            send(exchange, 400, fail(problem));
            return;
        }
        outbox.add(new Message(channel, recipient, language, voucher.getString("code")));
        send(exchange, 200, new JSONObject().put("status", "SUCCESS").put("message", "Voucher sent to " + recipient));
    }

    private static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("status", "SUCCESS").put("data", data);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", "FAIL").put("message", message);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
