// Stand-in for the game's server, for tests and the launcher only: a small HTTP server on 127.0.0.1 that
// answers every request slot (GameData.serverPaths) in the format HttpTask and the scenes parse.
// Start: GameServerStub.start().baseUrl() gives the URL (ending in '/') for MyGame.serverUrl.
// Start options (system properties read by start()): stub.version, stub.notice, stub.message,
// stub.multiplier, stub.codes ("CODE:21 ints;..."), stub.posts ("uid:4 ints;..."), stub.coupons ("A,B,...").
package com.melnetix.nakedking1googleF.stub;

import com.melnetix.nakedking1googleF.GameData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServerStub {
    private static final String CONTEXT = "/app/";

    /** Slot 3: char 0, 5 chars of version, char 6, 2-digit revision, then the update text. */
    public volatile String version = "[1.0  ]01";
    /** Slot 4: null means no notice (answered 404, as the splash takes any 200 reply for a notice). */
    public volatile String notice;
    /** Slot 9: null means no message. */
    public volatile String message;
    /** Slot 14: the shop's coin multiplier. */
    public volatile int multiplier = 1;

    private final Map<String, Object[]> ranking = new HashMap<>();   // uid -> {name, score}
    private final Map<String, String> backups = new HashMap<>();     // uid -> 22 ints, comma-joined
    private final Map<String, int[]> codes = new HashMap<>();        // transfer code -> 21 ints
    private final Map<String, List<int[]>> posts = new HashMap<>();  // uid -> posts of 4 ints
    private final Set<String> coupons = new HashSet<>();
    private final Map<String, Set<String>> usedCoupons = new HashMap<>();

    private HttpServer server;

    public static GameServerStub start() throws IOException {
        GameServerStub stub = new GameServerStub();
        stub.version = System.getProperty("stub.version", stub.version);
        stub.notice = System.getProperty("stub.notice");
        stub.message = System.getProperty("stub.message");
        stub.multiplier = Integer.parseInt(System.getProperty("stub.multiplier", "1"));
        for (String[] e : entries(System.getProperty("stub.codes"))) {
            stub.addCode(e[0], ints(e[1]));
        }
        for (String[] e : entries(System.getProperty("stub.posts"))) {
            stub.addPost(e[0], ints(e[1]));
        }
        String c = System.getProperty("stub.coupons");
        if (c != null) {
            for (String code : c.split(",")) {
                stub.addCoupon(code.trim());
            }
        }
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stub.server.createContext(CONTEXT, stub::handle);
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addCode(String code, int... restore) {
        codes.put(code, restore);
    }

    public synchronized void addPost(String uid, int... post) {
        posts.computeIfAbsent(uid, k -> new ArrayList<>()).add(post);
    }

    public synchronized void addCoupon(String code) {
        coupons.add(code);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        p.putAll(form(body.toString(StandardCharsets.UTF_8.name())));
        String reply = null;
        for (int slot = 2; slot < GameData.serverPaths.length; slot++) {
            if (path.equals(GameData.serverPaths[slot])) {
                reply = answer(slot, p);
                break;
            }
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String answer(int slot, Map<String, String> p) {
        String id = p.get("id");
        switch (slot) {
            case 2: {
                List<Object[]> rows = new ArrayList<>(ranking.values());
                rows.sort((a, b) -> Integer.compare((Integer) b[1], (Integer) a[1]));
                if (rows.isEmpty()) {
                    return "0";
                }
                StringBuilder sb = new StringBuilder("{\"rank\":[");
                for (int i = 0; i < rows.size() && i < 50; i++) {
                    sb.append(i == 0 ? "" : ",").append(quote(String.valueOf(i + 1))).append(',')
                            .append(quote((String) rows.get(i)[0])).append(',').append(quote(String.valueOf(rows.get(i)[1])));
                }
                return sb.append("]}").toString();
            }
            case 3:
                return version;
            case 4:
                return notice;
            case 6:
                return nameOwner(p.get("name")) == null ? "1" : "0";
            case 7: {
                String name = p.get("name");
                String owner = nameOwner(name);
                if (id == null || name == null || (owner != null && !owner.equals(id))) {
                    return "0";
                }
                ranking.put(id, new Object[] {name, Integer.parseInt(p.getOrDefault("score", "0").trim())});
                return "1";
            }
            case 8: {
                int[] r = codes.get(p.get("code"));
                return r == null ? "0" : json("restore", r);
            }
            case 9:
                return message == null ? "" : message;
            case 10: {
                List<int[]> list = posts.get(id);
                if (list == null || list.isEmpty()) {
                    return "0";
                }
                List<Integer> all = new ArrayList<>();
                for (int[] post : list) {
                    for (int v : post) {
                        all.add(v);
                    }
                }
                return json("getpost", all.stream().mapToInt(Integer::intValue).toArray());
            }
            case 11: {
                for (int[] post : posts.getOrDefault(id, new ArrayList<>())) {
                    if (String.valueOf(post[0]).equals(p.get("num")) && post[3] == 0) {
                        post[3] = 1;
                        return "1";
                    }
                }
                return "0";
            }
            case 12:
                if (id == null || p.get("data") == null) {
                    return "0";
                }
                backups.put(id, p.get("data"));
                return "1";
            case 13: {
                String data = backups.get(p.get("num"));
                return data == null ? "0" : "{\"load\":[" + data + "]}";
            }
            case 14:
                return String.valueOf(multiplier);
            case 15: {
                String code = p.get("code");
                Set<String> used = usedCoupons.computeIfAbsent(String.valueOf(id), k -> new HashSet<>());
                if (!coupons.contains(code) || !used.add(code)) {
                    return "44";
                }
                return used.size() >= 3 ? "1" : "0";
            }
            default:
                return "1";
        }
    }

    private String nameOwner(String name) {
        for (Map.Entry<String, Object[]> e : ranking.entrySet()) {
            if (e.getValue()[0].equals(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static String json(String key, int[] values) {
        StringBuilder sb = new StringBuilder("{\"" + key + "\":[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return sb.append("]}").toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static List<String[]> entries(String s) {
        List<String[]> list = new ArrayList<>();
        if (s != null) {
            for (String e : s.split(";")) {
                int colon = e.indexOf(':');
                if (colon > 0) {
                    list.add(new String[] {e.substring(0, colon).trim(), e.substring(colon + 1)});
                }
            }
        }
        return list;
    }

    private static int[] ints(String s) {
        String[] parts = s.split(",");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Integer.parseInt(parts[i].trim());
        }
        return v;
    }
}
