/*
 * Stand-in for the app's backend (the PHP service under MAIN_URL + "TAkaPay/"), which is not part of
 * this repository. It serves only the endpoints the app calls, from the data files in data/ beside
 * this file, and keeps every request it records in memory so that tests can read them back.
 * Start it alone from the repository root: java stubs/backend/BackendStub.java [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BackendStub {
    public static final int PORT = 8642;
    static final Path DATA = Paths.get("stubs", "backend", "data");

    static HttpServer server;
    static final Map<String, BigDecimal> balances = new HashMap<>();
    static final Map<String, List<Map<String, String>>> records = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Backend stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server once, with the balances from data/accounts.properties. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        reset();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/TAkaPay/ExchangeRate/", BackendStub::exchangeRate);
        server.createContext("/TAkaPay/accountlist/verifyAccount.php", e -> post(e, BackendStub::verifyAccount));
        server.createContext("/TAkaPay/AddMoney/reqMbaddmon.php", e -> post(e, p -> insert("addMoney", p)));
        server.createContext("/TAkaPay/Calculation/withdraw.php", e -> post(e, BackendStub::withdraw));
        server.createContext("/TAkaPay/Withdraw/insertData.php", e -> post(e, p -> insert("withdraw", p)));
        server.createContext("/TAkaPay/Firebase/firebase.php", e -> post(e, BackendStub::notification));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Forgets every record and reloads the balances from the data file. */
    static synchronized void reset() throws IOException {
        records.clear();
        balances.clear();
        Properties accounts = new Properties();
        try (InputStream in = Files.newInputStream(DATA.resolve("accounts.properties"))) {
            accounts.load(in);
        }
        for (String account : accounts.stringPropertyNames()) {
            balances.put(account, new BigDecimal(accounts.getProperty(account).trim()));
        }
    }

    public static synchronized List<Map<String, String>> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, Collections.emptyList()));
    }

    public static synchronized BigDecimal balance(String account) {
        return balances.get(account);
    }

    interface Handler {
        String handle(Map<String, String> params);
    }

    static void exchangeRate(HttpExchange e) throws IOException {
        String name = e.getRequestURI().getPath().substring("/TAkaPay/ExchangeRate/".length());
        Path file = name.equals("getExchange.php") ? DATA.resolve("exchange.json") : DATA.resolve("flags").resolve(name);
        if (!Files.isRegularFile(file)) {
            reply(e, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(e, 200, name.endsWith(".php") ? "application/json" : "image/png", Files.readAllBytes(file));
    }

    static void post(HttpExchange e, Handler handler) throws IOException {
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        String answer;
        synchronized (BackendStub.class) {
            answer = handler.handle(params);
        }
        reply(e, 200, answer.startsWith("{") ? "application/json" : "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange e, int status, String type, byte[] bytes) throws IOException {
        e.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        e.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void record(String kind, Map<String, String> params) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(params);
    }

    static String verifyAccount(Map<String, String> p) {
        String mobNum = p.getOrDefault("mobNum", "");
        if (mobNum.isEmpty()) return "Mobile number is required";
        Map<String, String> request = new LinkedHashMap<>();
        request.put("mobNum", mobNum);
        request.put("type", p.getOrDefault("variType", ""));
        request.put("status", p.getOrDefault("userStatus", ""));
        request.put("frontImage", String.valueOf(!p.getOrDefault("imgFront", "").isEmpty()));
        record("verify", request);
        return "Verification request recorded for " + mobNum + ": " + request.get("type") + ", "
                + request.get("status") + (request.get("frontImage").equals("true") ? ", front image received" : ", no front image");
    }

    static String insert(String kind, Map<String, String> p) {
        if (!"insert".equals(p.get("type"))) return "Unknown request type";
        record(kind, p);
        return "Recorded " + kind + " request " + p.getOrDefault("trxId", "");
    }

    static String withdraw(Map<String, String> p) {
        String account = p.getOrDefault("user_id", "");
        BigDecimal balance = balances.get(account);
        if (balance == null) return "Account not found";
        BigDecimal amount;
        try {
            amount = new BigDecimal(p.getOrDefault("amount", "").trim());
        } catch (NumberFormatException ex) {
            return "Invalid amount";
        }
        if (amount.signum() <= 0) return "Invalid amount";
        if (balance.compareTo(amount) < 0) return "Insufficient balance";
        balances.put(account, balance.subtract(amount));
        return "Withdraw successful!";
    }

    static String notification(Map<String, String> p) {
        String title = p.getOrDefault("title", "");
        if (title.isEmpty()) return "{\"status\": \"error\", \"message\": \"A title is required\"}";
        record("notification", p);
        return "{\"status\": \"success\", \"message\": \"Notification queued: " + title.replace("\"", "\\\"") + "\"}";
    }
}
