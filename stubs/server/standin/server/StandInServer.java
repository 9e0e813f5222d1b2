/*
 * Stand-in for the app's outside servers, which cannot be had here: its coupon web service (search,
 * hot list, descriptions, images, city-info forums, users, feedback, coupon wishes, releases, the
 * recommended app), the map service's coordinate correction and the cell-location service. It
 * answers from the data folder it loads (stubs/data by default) and keeps what is posted in memory.
 *
 *   StandInServer [port [data folder]]     (port 18080 by default, on 127.0.0.1)
 *
 * Requests are routed by path alone, so it also serves as the HTTP proxy for the fixed addresses
 * the app names.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18080;
    /** The site's own pages, which the app's WebViewActivity knows by this base. */
    static final String SITE_BASE = "http://coupon.example/";

    private final File dataDir;
    private final List<JsonObject> coupons = new ArrayList<JsonObject>();
    private final CouponSearch search;
    private final JsonObject site;
    private final List<JsonObject> posted = new ArrayList<JsonObject>();
    private HttpServer server;
    private int nextId = 1000;

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (JsonElement e : JsonParser.parseString(read("coupons.json")).getAsJsonArray()) {
            coupons.add(e.getAsJsonObject());
        }
        search = new CouponSearch(coupons);
        site = JsonParser.parseString(read("site.json")).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        new StandInServer(data).start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ with data from " + data);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = parse(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if ("POST".equals(ex.getRequestMethod()) && !body.startsWith("{")) {
                q.putAll(parse(body));
            }
            if (path.endsWith("/select")) {
                send(ex, 200, "application/json", search.select(q).toString());
            } else if (path.equals("/coupon/hot")) {
                send(ex, 200, "application/json", hot(one(q, "city")));
            } else if (path.startsWith("/coupon/desc/")) {
                JsonObject c = coupon(path.substring("/coupon/desc/".length()));
                send(ex, 200, "text/html", c == null ? "" : c.get("description").getAsString());
            } else if (path.startsWith("/coupon/view/")) {
                JsonObject c = coupon(path.substring("/coupon/view/".length()));
                send(ex, c == null ? 404 : 200, "text/html", c == null ? "" : "<html><body><h3>"
                        + c.get("name").getAsString() + "</h3>" + c.get("description").getAsString()
                        + "</body></html>");
            } else if (path.startsWith("/img/")) {
                File f = new File(new File(dataDir, "images"), new File(path).getName());
                if (f.isFile()) {
                    send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "");
                }
            } else if (path.equals("/info/list")) {
                send(ex, 200, "application/json", threads(one(q, "fid"), one(q, "start")));
            } else if (path.equals("/thread")) {
                send(ex, 200, "text/html", threadPage(one(q, "tid"), one(q, "uid")));
            } else if (path.equals("/info/reply")) {
                send(ex, 200, "text/plain", reply(q));
            } else if (path.equals("/favor")) {
                send(ex, 200, "text/plain", keep("favor", q));
            } else if (path.equals("/user/register")) {
                send(ex, 200, "text/plain", register(one(q, "username"), one(q, "password"), one(q, "email")));
            } else if (path.equals("/user/login")) {
                send(ex, 200, "text/plain", login(one(q, "username"), one(q, "password")));
            } else if (path.equals("/feedback")) {
                send(ex, 200, "text/plain", keep("feedback", q));
            } else if (path.equals("/iwant")) {
                String shop = one(q, "shopname");
                send(ex, 200, "text/plain", shop == null || shop.trim().isEmpty() ? "-1" : keep("iwant", q));
            } else if (path.equals("/version")) {
                send(ex, 200, "application/json", version(one(q, "version")));
            } else if (path.equals("/app/link")) {
                JsonElement link = site.getAsJsonObject("apps").get(String.valueOf(one(q, "app")));
                send(ex, 200, "text/plain", link == null ? "-1" : link.getAsString());
            } else if (path.equals("/interface/map/correct")) {
                send(ex, 200, "application/json", correct(one(q, "latitude"), one(q, "longitude")));
            } else if (path.equals("/loc/json")) {
                send(ex, 200, "application/json", locate(JsonParser.parseString(body).getAsJsonObject()));
            } else {
                send(ex, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The ids of the city's most viewed coupons. */
    private String hot(String city) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject c : coupons) {
            if (c.get("city").getAsString().equals(city)) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("views").getAsInt() - a.get("views").getAsInt();
            }
        });
        JsonArray ids = new JsonArray();
        for (int i = 0; i < list.size() && i < 5; i++) {
            ids.add(list.get(i).get("id"));
        }
        return ids.toString();
    }

    private JsonObject coupon(String idSuffix) {
        for (JsonObject c : coupons) {
            if (c.get("id").getAsString().substring(8).equals(idSuffix)) {
                return c;
            }
        }
        return null;
    }

    /** Up to 10 threads of the forum, newest first, from the offset. */
    private String threads(String fid, String start) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : site.getAsJsonArray("threads")) {
            if (e.getAsJsonObject().get("fid").getAsString().equals(fid)) {
                list.add(e.getAsJsonObject());
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("ptime").getAsString().compareTo(a.get("ptime").getAsString());
            }
        });
        int from = start == null ? 0 : Integer.parseInt(start);
        JsonArray page = new JsonArray();
        for (int i = from; i < list.size() && i < from + 10; i++) {
            JsonObject t = new JsonObject();
            for (String f : new String[] {"pid", "pauthor", "pzy", "pfrom", "pstatus", "pimg", "ptime",
                    "ptitle", "pcolor"}) {
                t.add(f, list.get(i).get(f));
            }
            page.add(t);
        }
        JsonObject reply = new JsonObject();
        reply.add("c", page);
        return reply.toString();
    }

    private JsonObject thread(String tid) {
        for (JsonElement e : site.getAsJsonArray("threads")) {
            if (e.getAsJsonObject().get("pid").getAsString().equals(tid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The thread with its replies, and the reply, quote and favourite links the app intercepts. */
    private String threadPage(String tid, String uid) {
        JsonObject t = thread(tid);
        if (t == null) {
            return "<html><body>帖子不存在</body></html>";
        }
        String title = t.get("ptitle").getAsString();
        StringBuilder html = new StringBuilder("<html><head><title>").append(title)
                .append("</title><script>function favorthread(tid, uid) {"
                        + " new Image().src = '/favor?tid=' + tid + '&uid=' + uid; }</script></head><body>");
        html.append("<h3>").append(title).append("</h3><p>").append(t.get("pauthor").getAsString())
                .append(' ').append(t.get("ptime").getAsString()).append("</p><div>")
                .append(t.get("content").getAsString()).append("</div>");
        html.append("<a href=\"").append(link("b_h", tid, "", title)).append("\">回复</a> ");
        html.append("<a href=\"").append(SITE_BASE).append("b_s&amp;^").append(tid).append("\">收藏</a>");
        for (JsonObject r : posted) {
            if ("reply".equals(r.get("kind").getAsString()) && tid.equals(r.get("tid").getAsString())) {
                String content = r.get("content").getAsString();
                html.append("<div><b>").append(r.get("title").getAsString()).append("</b><p>")
                        .append(content).append("</p><a href=\"")
                        .append(link("b_y", r.get("id").getAsString(), "[quote]" + content + "[/quote]", title))
                        .append("\">引用</a></div>");
            }
        }
        if (uid != null) {
            html.append("<p>uid=").append(uid).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    /** BASE + kind&^post&^quote&^title; ? and # in the quote travel as &&& and &&. */
    private static String link(String kind, String pid, String quote, String title) {
        return SITE_BASE + kind + "&amp;^" + enc(pid) + "&amp;^"
                + enc(quote.replace("?", "&&&").replace("#", "&&")) + "&amp;^" + enc(title);
    }

    private String reply(Map<String, List<String>> q) {
        boolean forum = false;
        for (JsonElement f : site.getAsJsonArray("forums")) {
            forum |= f.getAsJsonObject().get("fid").getAsString().equals(one(q, "fid"));
        }
        if (!forum) {
            return "-1";
        }
        JsonObject t = thread(String.valueOf(one(q, "tid")));
        if (t == null || !t.get("fid").getAsString().equals(one(q, "fid"))) {
            return "-2";
        }
        if (t.has("locked") && t.get("locked").getAsBoolean()) {
            return "-3";
        }
        keep("reply", q);
        return "thread?tid=" + one(q, "tid");
    }

    private String register(String name, String password, String email) {
        if (name == null || !name.matches("[A-Za-z0-9_\\u4e00-\\u9fa5]+")) {
            return "-3";
        }
        for (JsonElement e : site.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(name)) {
                return "-1";
            }
            if (u.get("email").getAsString().equalsIgnoreCase(email)) {
                return "-2";
            }
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", String.valueOf(++nextId));
        u.addProperty("username", name);
        // kept as the app sends it at login: the lowercase hex MD5 of the password
        u.addProperty("password", md5(password));
        u.addProperty("email", email);
        site.getAsJsonArray("users").add(u);
        return u.get("id").getAsString();
    }

    private String login(String name, String password) {
        for (JsonElement e : site.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(name)) {
                return u.get("password").getAsString().equals(password) ? u.get("id").getAsString() : "-2";
            }
        }
        return "-1";
    }

    /** Keeps a post, with its kind and a new id; "0". */
    private String keep(String kind, Map<String, List<String>> q) {
        JsonObject p = new JsonObject();
        p.addProperty("kind", kind);
        p.addProperty("id", String.valueOf(++nextId));
        for (Map.Entry<String, List<String>> e : q.entrySet()) {
            p.addProperty(e.getKey(), e.getValue().get(0));
        }
        posted.add(p);
        return "0";
    }

    /** The posts kept so far, of one kind. */
    public synchronized List<JsonObject> posted(String kind) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject p : posted) {
            if (p.get("kind").getAsString().equals(kind)) {
                list.add(p);
            }
        }
        return list;
    }

    /** The newest release when it is newer than the given version, else "0". */
    private String version(String current) {
        JsonObject newest = null;
        for (JsonElement e : site.getAsJsonArray("releases")) {
            JsonObject r = e.getAsJsonObject();
            if (newest == null || compareVersions(r.get("version").getAsString(),
                    newest.get("version").getAsString()) > 0) {
                newest = r;
            }
        }
        if (newest == null || compareVersions(newest.get("version").getAsString(),
                current == null ? "" : current) <= 0) {
            return "0";
        }
        return newest.toString();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int number(String s) {
        return s.matches("\\d+") ? Integer.parseInt(s) : 0;
    }

    /**
     * The correction protocol sends E(x) = sqrt(x*x + 188x + 1888) for each coordinate; decoded, the
     * WGS-84 point comes back on the GCJ-02 datum.
     */
    private String correct(String encodedLat, String encodedLng) {
        JsonObject reply = new JsonObject();
        try {
            double lat = decode(Double.parseDouble(encodedLat));
            double lng = decode(Double.parseDouble(encodedLng));
            double[] gcj = Gcj02.fromWgs84(lat, lng);
            JsonObject result = new JsonObject();
            result.addProperty("lat", gcj[0]);
            result.addProperty("lng", gcj[1]);
            reply.addProperty("status", 0);
            reply.add("result", result);
        } catch (RuntimeException e) {
            reply.addProperty("status", 1);
        }
        return reply.toString();
    }

    /** Inverse of E for x &gt; -94: x = sqrt(E*E + 6948) - 94. */
    private static double decode(double e) {
        if (Double.isNaN(e) || e < 0) {
            throw new IllegalArgumentException("not an encoded coordinate: " + e);
        }
        return Math.sqrt(e * e + 94 * 94 - 1888) - 94;
    }

    /** Gears-style cell lookup: the cell's location when the data lists it, else none. */
    private String locate(JsonObject request) {
        JsonObject reply = new JsonObject();
        // Only the first entry of cell_towers is matched here, and any wifi_towers or
        // request_address in the request are ignored, unlike the Gears location protocol, which
        // weighs every listed tower and wifi point and can add an address. An empty cell_towers
        // array throws here, which handle turns into a 500 reply. When several cells in the data
        // match, the last one wins.
        JsonObject tower = request.getAsJsonArray("cell_towers").get(0).getAsJsonObject();
        for (JsonElement e : site.getAsJsonArray("cells")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("mcc").getAsInt() == tower.get("mobile_country_code").getAsInt()
                    && c.get("mnc").getAsInt() == tower.get("mobile_network_code").getAsInt()
                    && c.get("lac").getAsInt() == tower.get("location_area_code").getAsInt()
                    && c.get("cid").getAsInt() == tower.get("cell_id").getAsInt()) {
                JsonObject location = new JsonObject();
                location.add("latitude", c.get("latitude"));
                location.add("longitude", c.get("longitude"));
                location.add("accuracy", c.get("accuracy"));
                reply.add("location", location);
            }
        }
        return reply.toString();
    }

    private static Map<String, List<String>> parse(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(k)) {
                params.put(k, new ArrayList<String>());
            }
            params.get(k).add(v);
        }
        return params;
    }

    private static String one(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null ? null : v.get(0);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
