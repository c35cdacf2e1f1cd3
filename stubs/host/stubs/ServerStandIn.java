/*
 * Stand-in for the app's server, which can't be had here. It listens on localhost at the port the
 * app's URL strings name and keeps its state in memory: accounts, devices, reset codes, and the
 * profiles and sessions of each account (or of a device that is not signed in). It answers each
 * URL with what the app's callers send and read; the report URL answers with a PDF of the sessions
 * it holds. It can't send mail: a reset code is printed, and codeFor() hands it to a test.
 * start() replaces a stand-in left running by an earlier test, whatever class loader started it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStandIn {
    public static final int PORT = 8765;
    private static final String RUNNING = "stubs.ServerStandIn.running";
    private static final java.util.concurrent.atomic.AtomicInteger ANSWERING = new java.util.concurrent.atomic.AtomicInteger();

    private final HttpServer http;
    private final Map<String, String> passwords = new HashMap<>();      // e-mail -> password
    private final Map<String, String> deviceAccount = new HashMap<>();  // identifier -> e-mail, "" when signed out
    private final Map<String, Integer> deviceIds = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();     // code -> e-mail
    private final Map<String, List<JSONObject>> profiles = new HashMap<>();
    private final Map<String, List<JSONObject>> sessions = new HashMap<>();
    private final Random random = new Random();
    private int nextServerId = 1;
    /** Extra profiles granted to every device; the stand-in grants none unless a test sets it. */
    public int profileAllowed = 0;
    /** How long each answer takes, as over a network. */
    public int latencyMillis = 0;

    public static ServerStandIn start() throws IOException {
        stop();
        ServerStandIn server = new ServerStandIn();
        System.getProperties().put(RUNNING, server.http);
        return server;
    }

    /** Stops the stand-in that is running, so the app finds no server. */
    public static void stop() {
        Object running = System.getProperties().remove(RUNNING);
        if (running != null) ((HttpServer) running).stop(0);
    }

    private ServerStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Whether a request is being answered, so the app is waiting for the server. */
    public static boolean busy() {
        return ANSWERING.get() > 0;
    }

    public synchronized String codeFor(String email) {
        for (Map.Entry<String, String> code : resetCodes.entrySet())
            if (code.getValue().equalsIgnoreCase(email)) return code.getKey();
        return null;
    }

    public synchronized List<JSONObject> profilesOf(String email) {
        return new ArrayList<>(profiles.getOrDefault(email.toLowerCase(), new ArrayList<>()));
    }

    public synchronized List<JSONObject> sessionsOf(String email) {
        return new ArrayList<>(sessions.getOrDefault(email.toLowerCase(), new ArrayList<>()));
    }

    /** What the account's other phone would have uploaded: stored directly for that account. */
    public synchronized JSONObject addProfile(String email, JSONObject profile) throws JSONException {
        profile.put("serverid", nextServerId++);
        profiles.computeIfAbsent(email.toLowerCase(), k -> new ArrayList<>()).add(profile);
        return profile;
    }

    public synchronized JSONObject addSession(String email, JSONObject session) throws JSONException {
        session.put("serverid", nextServerId++);
        sessions.computeIfAbsent(email.toLowerCase(), k -> new ArrayList<>()).add(session);
        return session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ANSWERING.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            ANSWERING.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(latencyMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] answer;
        String type = "application/json";
        try {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/report")) {
                answer = report();
                type = "application/pdf";
            } else {
                JSONObject json;
                synchronized (this) {
                    json = answer(path, form);
                }
                if (json == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                answer = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        String identifier = form.getOrDefault("identifier", "");
        JSONObject out = new JSONObject();
        switch (path) {
            case "/identifier":
                if (!deviceAccount.containsKey(identifier)) identifier = newDevice();
                return out.put("identifier", identifier).put("email", deviceAccount.get(identifier))
                        .put("profileallowed", profileAllowed).put("reset", 0);
            case "/registration": {
                String email = form.getOrDefault("email", "").trim().toLowerCase();
                String password = form.getOrDefault("password", "");
                if (email.isEmpty() || password.isEmpty() || passwords.containsKey(email) || !password.equals(form.get("password1")))
                    return out.put("deviceid", 0);
                passwords.put(email, password);
                return signIn(identifier, email);
            }
            case "/register": {
                String email = form.getOrDefault("email", "").trim().toLowerCase();
                String password = passwords.get(email);
                if (password == null || !password.equals(form.get("password"))) return out.put("deviceid", 0);
                return signIn(identifier, email);
            }
            case "/forgot": {
                String email = form.getOrDefault("email", "").trim().toLowerCase();
                if (!passwords.containsKey(email)) return out.put("done", 0);
                String code = String.format("%06d", random.nextInt(1000000));
                resetCodes.put(code, email);
                System.out.println("[server stand-in] password reset code for " + email + ": " + code);
                return out.put("done", 1);
            }
            case "/newpassword": {
                String email = resetCodes.get(form.getOrDefault("code", "").trim());
                String password = form.getOrDefault("password", "");
                if (email == null || password.isEmpty() || !password.equals(form.get("password1"))) return out.put("done", 0);
                resetCodes.remove(form.get("code").trim());
                passwords.put(email, password);
                return out.put("done", 1);
            }
            case "/newprofile": {
                List<JSONObject> stored = profiles.computeIfAbsent(owner(identifier), k -> new ArrayList<>());
                List<JSONObject> touched = new ArrayList<>();
                JSONArray sent = new JSONArray(form.containsKey("profiles") ? form.get("profiles") : form.getOrDefault("profile", "[]"));
                for (int i = 0; i < sent.length(); i++) touched.add(storeProfile(stored, sent.getJSONObject(i)));
                return out.put("profiles", split(form.containsKey("profiles") ? stored : touched));
            }
            case "/newsession": {
                String owner = owner(identifier);
                List<JSONObject> stored = sessions.computeIfAbsent(owner, k -> new ArrayList<>());
                List<JSONObject> touched = new ArrayList<>();
                JSONArray sent = new JSONArray(form.containsKey("sessions") ? form.get("sessions") : form.getOrDefault("session", "[]"));
                for (int i = 0; i < sent.length(); i++) touched.add(storeSession(owner, stored, sent.getJSONObject(i)));
                return out.put("sessions", split(form.containsKey("sessions") ? stored : touched));
            }
            default:
                return null;
        }
    }

    private String newDevice() {
        String identifier = UUID.randomUUID().toString();
        deviceAccount.put(identifier, "");
        deviceIds.put(identifier, deviceIds.size() + 1);
        return identifier;
    }

    private JSONObject signIn(String identifier, String email) throws JSONException {
        if (!deviceAccount.containsKey(identifier)) identifier = newDevice();
        deviceAccount.put(identifier, email);
        return new JSONObject().put("deviceid", deviceIds.get(identifier)).put("identifier", identifier).put("email", email);
    }

    /** A signed-in device's data belongs to its account, another device's to the device itself. */
    private String owner(String identifier) {
        String email = deviceAccount.get(identifier);
        return email == null || email.isEmpty() ? "device " + identifier : email;
    }

    private JSONObject storeProfile(List<JSONObject> stored, JSONObject sent) throws JSONException {
        int serverId = sent.optInt("serverid", 0);
        JSONObject profile = null;
        for (JSONObject p : stored) {
            boolean sameId = serverId > 0 && p.getInt("serverid") == serverId;
            boolean samePerson = serverId <= 0 && p.getString("first").equalsIgnoreCase(sent.optString("first"))
                    && p.getString("last").equalsIgnoreCase(sent.optString("last"))
                    && p.getString("dob").substring(0, 10).equals(sent.optString("dob", "").substring(0, Math.min(10, sent.optString("dob", "").length())));
            if (sameId || samePerson) profile = p;
        }
        if (profile == null) {
            profile = new JSONObject().put("serverid", serverId > 0 ? serverId : nextServerId++);
            nextServerId = Math.max(nextServerId, profile.getInt("serverid") + 1);
            stored.add(profile);
        }
        // A deletion is kept: a phone that has not heard of it yet can't bring the profile back.
        return profile.put("first", sent.optString("first")).put("last", sent.optString("last"))
                .put("dob", sent.optString("dob")).put("deleted", Math.max(profile.optInt("deleted", 0), sent.optInt("deleted", 0)));
    }

    private JSONObject storeSession(String owner, List<JSONObject> stored, JSONObject sent) throws JSONException {
        int profileServerId = sent.optInt("profileserverid", 0);
        if (profileServerId <= 0 && sent.has("first"))
            profileServerId = storeProfile(profiles.computeIfAbsent(owner, k -> new ArrayList<>()), sent.put("serverid", 0).put("deleted", 0)).getInt("serverid");
        JSONObject session = null;
        for (JSONObject s : stored)
            if (s.getInt("serverid") == sent.optInt("serverid", 0)
                    || s.getInt("profileserverid") == profileServerId && s.getString("date").equals(sent.optString("date"))) session = s;
        if (session == null) {
            session = new JSONObject().put("serverid", nextServerId++);
            stored.add(session);
        }
        return session.put("profileserverid", profileServerId).put("type", sent.optString("type"))
                .put("date", sent.optString("date")).put("day", sent.optString("day"))
                .put("hr", sent.optInt("hr")).put("spo", sent.optInt("spo"))
                .put("aopwv", sent.optDouble("aopwv", 0)).put("internalage", sent.optDouble("internalage", 0))
                .put("update", sent.optInt("updated", 0)).put("delete", Math.max(session.optInt("delete", 0), sent.optInt("deleted", 0)));
    }

    /** {"active":[...],"removed":[...]}: deleted entries are the removed ones. */
    private static JSONObject split(List<JSONObject> entries) throws JSONException {
        JSONArray active = new JSONArray(), removed = new JSONArray();
        for (JSONObject entry : entries)
            (entry.optInt("deleted", entry.optInt("delete", 0)) == 1 ? removed : active).put(entry);
        return new JSONObject().put("active", active).put("removed", removed);
    }

    /** One page listing every session the stand-in holds, with its profile's name. */
    private byte[] report() throws IOException, JSONException {
        List<String> lines = new ArrayList<>();
        lines.add("Internal Age Report - " + new SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()));
        synchronized (this) {
            for (Map.Entry<String, List<JSONObject>> owner : sessions.entrySet()) {
                for (JSONObject s : owner.getValue()) {
                    String name = "";
                    for (JSONObject p : profiles.getOrDefault(owner.getKey(), new ArrayList<>()))
                        if (p.getInt("serverid") == s.getInt("profileserverid")) name = p.getString("first") + " " + p.getString("last");
                    lines.add(String.format("%s  %s  internal age %.0f  HR %d  SpO2 %d%%  AoPWV %.2f m/s", s.getString("date"), name,
                            s.getDouble("internalage"), s.getInt("hr"), s.getInt("spo"), s.getDouble("aopwv")));
                }
            }
        }
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                text.setLeading(16);
                text.newLineAtOffset(40, 740);
                for (String line : lines) {
                    text.showText(line);
                    text.newLine();
                }
                text.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
