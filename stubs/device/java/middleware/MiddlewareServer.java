/*
 * Stand-in for the TV service's middleware, which cannot be had here: a plain HTTP server on
 * 127.0.0.1 that answers the calls of ApiService.UrlBinder from its own data file
 * (stubs/middleware.json): accounts with password, PIN and subscription, sessions, channels,
 * categories, a programme guide generated on fixed slots from each channel's titles, stream
 * addresses, and favourites that last while the server runs. Every answer is HTTP 200 with the
 * JSON names of the apimeta classes; a failure is {"error": {code, message}} with the codes of
 * ErrorMeta.Reason. Times are milliseconds since the epoch.
 *
 * It also stands in for the crash-report server (ODTVApp's formUri, set by odtv.reports): /logs/
 * keeps and prints each JSON report that ACRA posts, and answers the kept reports.
 *
 * Run alone: java -cp <test class path> middleware.MiddlewareServer PORT [DATA_FILE]
 */
package middleware;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request through handle: /logs/ and /api/v1/auth are answered without a session,
 * while any other path needs an oms-client header equal to a sid that auth put in sessions, or
 * else it gets error code 4. Auth matches login and password from a multipart form and stores a
 * random UUID sid only when the subscription end is not yet past. Programme ids built by
 * programmes as channel id, dash and slot start are what catchup splits at the last dash and
 * checks against the slot grid. Favourites are kept per login, seeded from each account's fav
 * list, and change only in memory.
 */
public class MiddlewareServer {

    static final int WRONG_AUTH = 2;
    static final int EXPIRED_SUBSCRIPTION = 3;
    static final int AUTH_REQUIRED = 4;
    static final int PIN_REQUIRED = 5;
    static final int NOT_FOUND = 404;

    private static final Pattern EPG = Pattern.compile("/api/v1/epg/([^/]+)/(-?\\d+)/(-?\\d+)/?");
    private static final Pattern CHANNEL_URL = Pattern.compile("/api/v1/channel_url/([^/]+)");
    private static final Pattern CATCHUP_URL = Pattern.compile("/api/v1/catchup_url/([^/]+)");
    private static final Pattern FAV_CHANGE = Pattern.compile("/api/v1/channel_fav/(add|remove)/([^/]+)");
    private static final Pattern FORM_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** The data file's shape. */
    static class Data {
        List<Account> accounts;
        List<Map<String, Object>> categories;
        List<Channel> channels;
    }

    static class Account {
        String login;
        String password;
        String pin;
        List<String> fav;
        Map<String, Object> subscription;
    }

    static class Channel {
        String id;
        String name;
        String category;
        String icon;
        int position;
        int lcn;
        boolean archive;
        boolean isProtected;
        /** Minutes of every programme. */
        int length;
        List<String> titles;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> favorites = new ConcurrentHashMap<>();
    private final List<Object> reports = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public MiddlewareServer(String dataFile) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), Data.class);
        for (Account account : data.accounts) {
            favorites.put(account.login, new LinkedHashSet<>(account.fav));
        }
    }

    public static void main(String[] args) throws IOException {
        MiddlewareServer server = new MiddlewareServer(args.length > 1 ? args[1] : "stubs/middleware.json");
        server.start(Integer.parseInt(args[0]));
        System.out.println("middleware stand-in on " + server.baseUrl());
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and starts answering. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object answer;
        if (path.startsWith("/stream/") || path.startsWith("/icons/")) {
            // Nothing here renders video or art: the address is all that the app needs.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (path.equals("/logs/")) {
            answer = report(exchange);
        } else if (path.equals("/api/v1/auth")) {
            answer = auth(readForm(exchange));
        } else {
            Account account = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("oms-client")));
            answer = account == null ? error(AUTH_REQUIRED, "Not authorized") : route(account, exchange, path);
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A posted crash report is kept and printed; every answer is the reports kept so far. */
    private Object report(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("crash report: " + report);
            reports.add(gson.fromJson(report, Object.class));
        }
        return reports;
    }

    private Object route(Account account, HttpExchange exchange, String path) {
        String pin = query(exchange).get("pin");
        Matcher m;
        if (path.equals("/api/v1/channels_with_epg")) {
            return channels();
        } else if ((m = EPG.matcher(path)).matches()) {
            Channel channel = channel(m.group(1));
            if (channel == null) return error(NOT_FOUND, "No such channel");
            return answer("epg", programmes(channel, Long.parseLong(m.group(2)), Long.parseLong(m.group(3))));
        } else if ((m = CHANNEL_URL.matcher(path)).matches()) {
            Channel channel = channel(m.group(1));
            if (channel == null) return error(NOT_FOUND, "No such channel");
            if (channel.isProtected && !account.pin.equals(pin)) return error(PIN_REQUIRED, "Wrong pin");
            return answer("url", baseUrl() + "/stream/live/" + channel.id + ".ts");
        } else if ((m = CATCHUP_URL.matcher(path)).matches()) {
            return catchup(account, m.group(1), pin);
        } else if (path.equals("/api/v1/channel_fav")) {
            return answer("fav", new ArrayList<>(favorites.get(account.login)));
        } else if ((m = FAV_CHANGE.matcher(path)).matches()) {
            if (channel(m.group(2)) == null) return error(NOT_FOUND, "No such channel");
            Set<String> fav = favorites.get(account.login);
            if (m.group(1).equals("add")) fav.add(m.group(2)); else fav.remove(m.group(2));
            return answer("fav", new ArrayList<>(fav));
        }
        return error(NOT_FOUND, "Not found");
    }

    private Object auth(Map<String, String> form) {
        for (Account account : data.accounts) {
            if (account.login.equals(form.get("login")) && account.password.equals(form.get("password"))) {
                if (((Number) account.subscription.get("end")).longValue() < System.currentTimeMillis()) {
                    return login(error(EXPIRED_SUBSCRIPTION, "Subscription has ended"), account.login, "", account);
                }
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, account);
                return login(new LinkedHashMap<>(), account.login, sid, account);
            }
        }
        return login(error(WRONG_AUTH, "Wrong login or password"), "", "", null);
    }

    private static Map<String, Object> login(Map<String, Object> answer, String login, String sid, Account account) {
        answer.put("login", login);
        answer.put("sid", sid);
        if (account != null) answer.put("subscription", account.subscription);
        return answer;
    }

    private Object channels() {
        long now = System.currentTimeMillis();
        List<Map<String, Object>> channels = new ArrayList<>();
        for (Channel channel : data.channels) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", channel.id);
            c.put("name", channel.name);
            c.put("category", channel.category);
            c.put("icon", baseUrl() + "/" + channel.icon);
            c.put("position", channel.position);
            c.put("lcn", channel.lcn);
            c.put("archive", channel.archive);
            c.put("isProtected", channel.isProtected);
            // the programme on air now and the next one
            c.put("epg", programmes(channel, now, now + TimeUnit.MINUTES.toMillis(channel.length) + 1));
            channels.add(c);
        }
        Map<String, Object> answer = answer("channels", channels);
        answer.put("categories", data.categories);
        return answer;
    }

    /** The channel's programmes overlapping [from, to), on slots of its length from the epoch. */
    static List<Map<String, Object>> programmes(Channel channel, long from, long to) {
        long length = TimeUnit.MINUTES.toMillis(channel.length);
        List<Map<String, Object>> epg = new ArrayList<>();
        for (long slot = Math.floorDiv(from, length); slot * length < to; slot++) {
            String title = channel.titles.get((int) Math.floorMod(slot, (long) channel.titles.size()));
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", channel.id + "-" + slot * length);
            p.put("title", title);
            p.put("description", title + " on " + channel.name);
            p.put("start", slot * length);
            p.put("end", (slot + 1) * length);
            epg.add(p);
        }
        return epg;
    }

    private Object catchup(Account account, String programme, String pin) {
        int dash = programme.lastIndexOf('-');
        Channel channel = dash > 0 ? channel(programme.substring(0, dash)) : null;
        if (channel == null) return error(NOT_FOUND, "No such programme");
        long start;
        try {
            start = Long.parseLong(programme.substring(dash + 1));
        } catch (NumberFormatException e) {
            return error(NOT_FOUND, "No such programme");
        }
        long length = TimeUnit.MINUTES.toMillis(channel.length);
        if (Math.floorMod(start, length) != 0) return error(NOT_FOUND, "No such programme");
        if (channel.isProtected && !account.pin.equals(pin)) return error(PIN_REQUIRED, "Wrong pin");
        if (!channel.archive || start + length > System.currentTimeMillis()) {
            return error(NOT_FOUND, "No recording of this programme");
        }
        return answer("url", baseUrl() + "/stream/catchup/" + programme + ".ts");
    }

    private Channel channel(String id) {
        for (Channel channel : data.channels) {
            if (channel.id.equals(id)) return channel;
        }
        return null;
    }

    private static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(key, value);
        return answer;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return answer("error", error);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return form;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split("--" + type.substring(b + "boundary=".length()))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = FORM_NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4);
            form.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }
}
