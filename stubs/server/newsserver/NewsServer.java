// Stand-in for the news site's server (www.news-site.example), which can't be had here: HTTPS on port 443 of the
// address that the name resolves to, answers computed from the request, the state kept in memory and stubs/server/data.
package newsserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NewsServer {
    static final Path DIR = Path.of("stubs/server");
    static final String API = "/tncms/webservice/v1/";
    static final Gson GSON = new Gson();

    static JsonObject data;
    /** auth token to asset id to seconds, oldest first */
    static final Map<String, LinkedHashMap<String, Long>> markers = new HashMap<>();
    /** push token to its topics */
    static final Map<String, Set<String>> pushTokens = new HashMap<>();
    /** auth token to list name to asset ids */
    public static final Map<String, Map<String, Set<String>>> lists = new HashMap<>();
    /** the path and parameters of the last request, for tests to read */
    public static volatile String lastPath;
    public static volatile Map<String, String> lastParams;
    /** a path ending that is answered with an HTML error page, as while the site is down; for tests to set */
    public static volatile String down;

    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("news server stand-in listening on https://www.news-site.example/");
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = JsonParser.parseString(Files.readString(DIR.resolve("data/data.json"))).getAsJsonObject();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.news-site.example"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", NewsServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        lastPath = path;
        lastParams = params;
        if (down != null && path.endsWith(down)) {
            send(exchange, 503, "text/html", "<html><body>Service unavailable</body></html>".getBytes(UTF_8));
            return;
        }
        Object answer;
        try {
            synchronized (NewsServer.class) {
                answer = answer(path, params);
            }
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] body = answer == null ? "{\"error\":\"not found\"}".getBytes(UTF_8)
                : answer instanceof byte[] bytes ? bytes : GSON.toJson(answer).getBytes(UTF_8);
        send(exchange, answer == null ? 404 : 200, "application/json", body);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return params;
    }

    static Object answer(String path, Map<String, String> p) throws IOException {
        if (path.equals("/tncms/eedition/mergepdf")) {
            JsonObject edition = find("editions", "id", p.get("uuid"));
            return edition == null ? null : Map.of("uuid", p.get("uuid"), "pdf", edition.get("pdf"));
        }
        if (!path.startsWith(API)) {
            Path file = DIR.resolve("data/site" + path);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        String token = p.get("authtoken");
        switch (path.substring(API.length())) {
            case "app/profile": {
                JsonArray versions = data.getAsJsonObject("profiles").getAsJsonArray(p.get("id"));
                if (versions == null || versions.isEmpty()) return null;
                if (!p.containsKey("version")) return versions.get(versions.size() - 1);
                return stream(versions).filter(v -> p.get("version").equals(v.get("version").getAsString())).findFirst().orElse(null);
            }
            case "video/set_marker": {
                LinkedHashMap<String, Long> own = markers.computeIfAbsent(token, t -> new LinkedHashMap<>());
                own.remove(p.get("asset_id"));
                own.put(p.get("asset_id"), Long.parseLong(p.get("seconds")));
                return Map.of("success", true);
            }
            case "video/get_recent_markers": {
                List<Map<String, Object>> recent = new ArrayList<>();
                markers.getOrDefault(token, new LinkedHashMap<>()).forEach((asset, seconds) -> recent.add(0, Map.of("asset_id", asset, "seconds", seconds)));
                return recent;
            }
            case "weather/forecast": {
                JsonObject place = data.getAsJsonObject("weather").getAsJsonObject(p.get("zipcode"));
                if (place == null || !place.has(p.get("type"))) return List.of();
                return stream(place.getAsJsonArray(p.get("type"))).limit(Long.parseLong(p.get("period"))).collect(Collectors.toList());
            }
            case "app/notification":
                return notification(p);
            case "editorial/get":
                return find("assets", "id", p.get("id"));
            case "editorial/search":
                return search(p);
            case "eedition/list_publications":
                return data.get("publications");
            case "eedition/list_editions":
                return filter("editions", "pub_id", p.get("pub_id"));
            case "eedition/list_pages":
                return Map.of("pages", filter("pages", "edition_id", p.get("edition_id")));
            case "eedition/get_page":
                return find("pages", "id", p.get("page_id"));
            case "assetlist/add_asset":
                if (find("assets", "id", p.get("asset")) == null) return null;
                lists.computeIfAbsent(token, t -> new TreeMap<>()).computeIfAbsent(p.get("list"), l -> new LinkedHashSet<>()).add(p.get("asset"));
                return Map.of("success", true);
            case "assetlist/remove_asset": {
                Set<String> list = lists.getOrDefault(token, Map.of()).get(p.get("list"));
                return Map.of("success", list != null && list.remove(p.get("asset")));
            }
            case "assetlist/get_lists":
                return Map.of("results", lists.getOrDefault(token, Map.of()).entrySet().stream()
                        .filter(e -> !e.getValue().isEmpty()).map(Map.Entry::getKey).collect(Collectors.toList()));
            case "assetlist/get_assets":
                return Map.of("results", lists.getOrDefault(token, Map.of()).getOrDefault(p.get("list"), Set.of()).stream()
                        .map(id -> find("assets", "id", id)).collect(Collectors.toList()));
            case "user/get_public_profile":
                return data.getAsJsonObject("users").get(p.get("user"));
            default:
                return null;
        }
    }

    static Object notification(Map<String, String> p) {
        Set<String> topics = pushTokens.get(p.get("token"));
        String topic = p.get("topic");
        switch (p.get("action")) {
            case "register":
                pushTokens.putIfAbsent(p.get("token"), new LinkedHashSet<>());
                return true;
            case "token_refresh":
                Set<String> moved = pushTokens.remove(p.get("old_token"));
                if (moved != null) pushTokens.put(p.get("new_token"), moved);
                return moved != null;
            case "topics":
                return topics == null ? List.of() : topics.stream().map(id -> find("topics", "id", id)).collect(Collectors.toList());
            case "subscribe":
                return topics != null && find("topics", "id", topic) != null && topics.add(topic);
            case "unsubscribe":
                return topics != null && topics.remove(topic);
            default:
                return null;
        }
    }

    /** Assets filtered by text, sections, types, author and a section left out, then paged. */
    static Object search(Map<String, String> p) {
        Stream<JsonObject> assets = stream(data.getAsJsonArray("assets"));
        String q = p.getOrDefault("q", "").toLowerCase();
        assets = assets.filter(a -> (str(a, "title") + " " + str(a, "text")).toLowerCase().contains(q));
        if (!p.getOrDefault("c[]", "").isEmpty())
            assets = assets.filter(a -> List.of(p.get("c[]").split(",")).contains(str(a, "section")));
        if (p.containsKey("t")) assets = assets.filter(a -> List.of(p.get("t").split(",")).contains(str(a, "type")));
        if (p.containsKey("a")) assets = assets.filter(a -> p.get("a").equals(str(a, "author")));
        if (p.containsKey("nsa")) assets = assets.filter(a -> !p.get("nsa").equals(str(a, "section")));
        List<JsonObject> found = assets.collect(Collectors.toList());
        int offset = Integer.parseInt(p.getOrDefault("o", "0"));
        int limit = Integer.parseInt(p.getOrDefault("l", "25"));
        return Map.of("total", found.size(), "rows", found.stream().skip(offset).limit(limit).collect(Collectors.toList()));
    }

    static Stream<JsonObject> stream(JsonArray array) {
        return array.asList().stream().map(JsonElement::getAsJsonObject);
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static List<JsonObject> filter(String table, String key, String value) {
        return stream(data.getAsJsonArray(table)).filter(o -> str(o, key).equals(value)).collect(Collectors.toList());
    }

    static JsonObject find(String table, String key, String value) {
        return filter(table, key, value).stream().findFirst().orElse(null);
    }
}
