// Stand-in for the app's server, for tests and local runs: a small in-memory replacement of its
// endpoints (https://api.example/apps/masjid/app/X.php, same on masjid-server.example).
// Seeded from data.json; everything else is what the app posts. Nothing is written to disk.
package masjidserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.IntStream;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class MasjidServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Address levels in data.json, from the top; entries are {"_id","parent","address_name"}. */
    private static final String[] LEVELS = {"countries", "provinces", "cities", "subdistricts", "villages"};
    private static final String[] INFO_INTS = {"id_event", "id_masjid", "flag_date_expired"};
    private static final String[] INFO_STRINGS = {"title", "event_info", "date_expired", "phone", "sms", "email_contact"};
    private static final Reply NOT_FOUND = new Reply(404, null, new byte[0]);
    private static HttpsServer server;

    private final JsonArray[] address = new JsonArray[LEVELS.length];
    private final Map<Integer, JsonObject> questions = new HashMap<>(), masjids = new TreeMap<>(), infos = new TreeMap<>();
    private final Map<Integer, String> posters = new TreeMap<>(); // id_event -> email of who added it
    private final Map<Integer, Reply> pics = new HashMap<>();     // id_event -> its picture
    private final Map<Score, Integer> scores = new LinkedHashMap<>();
    private int nextMasjid = 1, nextEvent = 1;

    private record Reply(int code, String type, byte[] body) {}

    private record Score(int masjid, int category, String email) {}

    /** Starts the server once; returns quietly if its port is already bound (by another class loader). */
    public static synchronized void start() {
        if (server != null) return;
        try {
            MasjidServer store = new MasjidServer(Path.of(System.getProperty("masjid.data", "stubs/server/data.json")));
            char[] password = System.getProperty("masjid.keystore.password", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("masjid.keystore", "target/server.p12"))) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", store::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
        } catch (BindException e) {
            // already served, e.g. by this class in another class loader
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the masjid server stand-in", e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println(server != null ? "Masjid server stand-in listening on https://127.0.0.1:" + port() + "/apps/masjid/app/"
                : "Port " + port() + " is already in use");
    }

    private static int port() {
        return Integer.getInteger("masjid.server.port", 443);
    }

    private MasjidServer(Path data) throws IOException {
        JsonObject seed = new JsonParser().parse(Files.readString(data)).getAsJsonObject();
        for (int i = 0; i < LEVELS.length; i++) address[i] = seed.getAsJsonArray(LEVELS[i]);
        for (JsonElement e : seed.getAsJsonArray("questions")) questions.put(num(e, "id_question_category"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("masjids")) {
            nextMasjid = Math.max(nextMasjid, num(e, "id_masjid") + 1);
            masjids.put(num(e, "id_masjid"), masjid(e.getAsJsonObject(), num(e, "id_masjid")));
        }
        for (JsonElement e : seed.getAsJsonArray("infos")) {
            nextEvent = Math.max(nextEvent, num(e, "id_event") + 1);
            infos.put(num(e, "id_event"), info(e.getAsJsonObject(), num(e, "id_event")));
            posters.put(num(e, "id_event"), str(e, "email"));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
            JsonObject q = new JsonObject(); // the query parameters, as strings
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.addProperty(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply r;
            try {
                synchronized (this) {
                    r = route(path.substring(path.lastIndexOf('/') + 1), q, body, ex.getRequestHeaders().getFirst("Content-Type"));
                }
            } catch (RuntimeException e) { // a malformed number, JSON body or form
                Reply bad = json(status(0, "Bad request: " + e));
                r = new Reply(400, bad.type(), bad.body());
            }
            if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        }
    }

    private Reply route(String name, JsonObject q, byte[] body, String contentType) {
        String email = str(q, "email");
        return switch (name) {
            case "get.php" -> json(getMasjids(q));
            case "post.php" -> json(postMasjid(num(q, "mode"), parse(body)));
            case "getaddressdetail.php" -> json(addressDetail(num(q, "mode"), (long) dbl(q, "idref")));
            case "geteventinfo_json.php" -> json(eventInfo(num(q, "idmasjid"), num(q, "mode")));
            case "posteventinfo.php" -> json(saveInfo(num(q, "mode"), email, parse(body), null));
            case "posteventinfopic.php" -> json(postInfoPic(contentType, body));
            case "geteventpic.php" -> pics.getOrDefault(num(q, "id_event"), NOT_FOUND);
            case "getnearestevent.php" -> json(nearestEvents(dbl(q, "lat"), dbl(q, "lng"), dbl(q, "radius")));
            case "getquestion.php" -> json(question(num(q, "idmasjid"), num(q, "idquestioncategory"), email));
            case "postscore.php" -> json(postScore(num(q, "idmasjid"), num(q, "idquestioncategory"), email, num(q, "score")));
            case "userreputation.php" -> new Reply(200, "text/html; charset=UTF-8", reputation(email).getBytes(UTF_8));
            default -> NOT_FOUND;
        };
    }

    // ---- masjids and addresses ----

    private JsonObject getMasjids(JsonObject q) {
        double lat = dbl(q, "lat"), lng = dbl(q, "lng");
        String s = str(q, "s").toLowerCase();
        return obj("masjids", array(num(q, "mode") != 2 ? nearby(lat, lng, dbl(q, "radius"))
                : masjids.values().stream().filter(m -> str(m, "name").toLowerCase().contains(s))
                        .map(m -> masjidJson(m, lat, lng)).sorted(BY_DISTANCE).toList()));
    }

    private static final Comparator<JsonObject> BY_DISTANCE = Comparator.comparingDouble(o -> dbl(o, "distance"));

    /** The masjids within radius km of lat,lng as masjid JSON, nearest first. */
    private List<JsonObject> nearby(double lat, double lng, double radius) {
        return masjids.values().stream().map(m -> masjidJson(m, lat, lng))
                .filter(m -> dbl(m, "distance") <= radius).sorted(BY_DISTANCE).toList();
    }

    /** A stored masjid with its address ids (from its village up), distance and score. */
    private JsonObject masjidJson(JsonObject m, double lat, double lng) {
        int sub = parent(4, num(m, "id_village")), district = parent(3, sub), province = parent(2, district);
        return put(copy(m), "id_sub_district", sub, "id_district", district, "id_province", province,
                "id_country", parent(1, province), "distance", km(lat, lng, dbl(m, "lat"), dbl(m, "lng")),
                "score", IntStream.rangeClosed(1, 5).map(c -> total(num(m, "id_masjid"), c)).sum());
    }

    private static JsonObject masjid(JsonObject in, int id) {
        return obj("id_masjid", id, "name", str(in, "name"), "address", str(in, "address"), "lat", dbl(in, "lat"),
                "lng", dbl(in, "lng"), "added_email", str(in, "added_email"), "added_nickname", str(in, "added_nickname"),
                "id_village", num(in, "id_village"));
    }

    /** Modes: 1 add under a new id, 0 update, -1 delete (with its infos and scores). */
    private JsonObject postMasjid(int mode, JsonObject in) {
        int id = mode == 1 ? nextMasjid++ : num(in, "id_masjid");
        JsonObject old = masjids.get(id), m = masjid(in, id);
        if (mode == 1) {
            masjids.put(id, m);
            return put(status(1, "Added " + str(m, "name")), "id_masjid", id);
        }
        if (mode != 0 && mode != -1) return status(0, "Unknown mode " + mode);
        if (old == null) return status(0, "Masjid " + id + " does not exist");
        if (mode == -1) {
            masjids.remove(id);
            new ArrayList<>(infos.values()).stream().filter(i -> num(i, "id_masjid") == id).forEach(i -> removeInfo(num(i, "id_event")));
            scores.keySet().removeIf(k -> k.masjid() == id);
            return status(1, "Deleted " + str(old, "name"));
        }
        masjids.put(id, put(m, "added_email", str(old, "added_email"), "added_nickname", str(old, "added_nickname")));
        return status(1, "Updated " + str(m, "name"));
    }

    /** The parent id of entry id at the given level (0 countries ... 4 villages), or 0. */
    private int parent(int level, long id) {
        for (JsonElement e : address[level]) if (num(e, "_id") == id) return num(e, "parent");
        return 0;
    }

    /** Modes 0..3: the provinces, cities, subdistricts or villages under idref. */
    private JsonObject addressDetail(int mode, long idref) {
        if (mode < 0 || mode > 3) return status(0, "Unknown mode " + mode);
        List<JsonObject> details = new ArrayList<>();
        for (JsonElement e : address[mode + 1]) {
            if (num(e, "parent") == idref) details.add(obj("_id", num(e, "_id"), "address_name", str(e, "address_name")));
        }
        return obj("status", -2, "mode", mode, "details", array(details));
    }

    // ---- infos and pictures ----

    private JsonObject eventInfo(int idMasjid, int mode) {
        JsonObject o = obj("infos", array(infos.values().stream().filter(i -> num(i, "id_masjid") == idMasjid)
                .map(i -> infoJson(i, Double.NaN, 0)).toList()));
        return mode != 1 ? o : put(o, "scores", array(IntStream.rangeClosed(1, 5)
                .mapToObj(c -> obj("id_question_category", c, "total_score", total(idMasjid, c))).toList()));
    }

    /** The infos of the masjids within radius, nearest first, less those expired before today. */
    private JsonObject nearestEvents(double lat, double lng, double radius) {
        return obj("infos", array(nearby(lat, lng, radius).stream().flatMap(m -> infos.values().stream()
                .filter(i -> num(i, "id_masjid") == num(m, "id_masjid") && !expired(i))).map(i -> infoJson(i, lat, lng)).toList()));
    }

    private static boolean expired(JsonObject info) {
        try {
            return num(info, "flag_date_expired") != 0 && LocalDate.parse(str(info, "date_expired").trim()).isBefore(LocalDate.now());
        } catch (RuntimeException e) {
            return false; // no usable date
        }
    }

    /** A stored info with its masjid's name, address, lat, lng and distance (0 when lat is NaN). */
    private JsonObject infoJson(JsonObject info, double lat, double lng) {
        JsonObject m = masjids.getOrDefault(num(info, "id_masjid"), new JsonObject());
        return put(copy(info), "name", str(m, "name"), "address", str(m, "address"), "lat", dbl(m, "lat"), "lng", dbl(m, "lng"),
                "distance", Double.isNaN(lat) ? 0 : km(lat, lng, dbl(m, "lat"), dbl(m, "lng")), "popularity", 0);
    }

    private static JsonObject info(JsonObject in, int id) {
        JsonObject i = new JsonObject();
        for (String k : INFO_INTS) i.addProperty(k, num(in, k));
        for (String k : INFO_STRINGS) i.addProperty(k, str(in, k));
        return put(i, "id_event", id);
    }

    /** Modes: 1 add, 0 update and drop the stored picture, 2 update and keep it, -1 delete. */
    private JsonObject saveInfo(int mode, String email, JsonObject in, Reply pic) {
        int id = mode == 1 ? nextEvent : num(in, "id_event");
        if (mode == 1 && !masjids.containsKey(num(in, "id_masjid"))) return status(-1, "Masjid " + num(in, "id_masjid") + " does not exist");
        if (mode != 1 && mode != 0 && mode != 2 && mode != -1) return status(-1, "Unknown mode " + mode);
        if (mode != 1 && !infos.containsKey(id)) return status(-1, "Info " + id + " does not exist");
        if (mode == -1) {
            JsonObject gone = infos.get(id);
            removeInfo(id);
            return status(1, "Deleted " + str(gone, "title"));
        }
        JsonObject i = info(in, id);
        if (!masjids.containsKey(num(i, "id_masjid"))) i.add("id_masjid", infos.get(id).get("id_masjid"));
        if (mode == 1) posters.put(nextEvent++, email); // the new id
        if (mode == 0) pics.remove(id);
        if (pic != null) pics.put(id, pic);
        infos.put(id, i);
        return put(status(1, (mode == 1 ? "Added " : "Updated ") + str(i, "title")), "id_event", id);
    }

    private void removeInfo(int id) {
        infos.remove(id);
        posters.remove(id);
        pics.remove(id);
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)"), NAME = Pattern.compile("\\bname=\"([^\"]*)\""),
            TYPE = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$");

    /** A multipart/form-data post of the info's fields, mode, email, nickname and an imagefile. */
    private JsonObject postInfoPic(String contentType, byte[] body) {
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new IllegalArgumentException("no multipart boundary");
        JsonObject in = new JsonObject(); // the text parts: Strings come as text, ints as JSON
        Reply pic = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1).trim()))) { // a char per byte
            int blank = part.indexOf("\r\n\r\n");
            String head = blank < 0 ? "" : part.substring(0, blank);
            Matcher name = NAME.matcher(head), type = TYPE.matcher(head);
            if (!name.find()) continue; // the preamble and the closing "--"
            byte[] data = part.substring(blank + 4, Math.max(blank + 4, part.length() - 2)).getBytes(ISO_8859_1); // less CRLF
            if (!name.group(1).equals("imagefile")) in.addProperty(name.group(1), unquote(new String(data, UTF_8)));
            else if (data.length > 0) pic = new Reply(200, type.find() ? type.group(1) : "application/octet-stream", data);
        }
        return saveInfo(num(in, "mode"), str(in, "email"), in, pic);
    }

    private static String unquote(String s) {
        try {
            return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? GSON.fromJson(s, String.class) : s;
        } catch (JsonParseException e) {
            return s;
        }
    }

    // ---- scores and reputation ----

    private int total(int idMasjid, int category) {
        return scores.entrySet().stream().filter(e -> e.getKey().masjid() == idMasjid && e.getKey().category() == category)
                .mapToInt(Map.Entry::getValue).sum();
    }

    private JsonObject question(int idMasjid, int category, String email) {
        JsonObject question = questions.get(category);
        if (question == null) return status(0, "No question for category " + category);
        return obj("question", str(question, "question"), "answer", question.get("answer"), "total_score", total(idMasjid, category),
                "user_score", scores.getOrDefault(new Score(idMasjid, category, email), 0));
    }

    private JsonObject postScore(int idMasjid, int category, String email, int score) {
        if (!masjids.containsKey(idMasjid)) return status(0, "Masjid " + idMasjid + " does not exist");
        if (!questions.containsKey(category)) return status(0, "No question for category " + category);
        scores.put(new Score(idMasjid, category, email), score);
        return put(status(1, "Score saved"), "total_score", total(idMasjid, category));
    }

    /** An HTML page of what this email added, posted and scored: 10 per masjid, 5 per info, 1 per score. */
    private String reputation(String email) {
        Map<String, List<String>> done = new LinkedHashMap<>();
        done.put("Masjids added", masjids.values().stream().filter(m -> str(m, "added_email").equals(email)).map(m -> str(m, "name")).toList());
        done.put("Infos posted", posters.keySet().stream().filter(id -> posters.get(id).equals(email)).map(infos::get)
                .map(i -> str(i, "title") + " (" + str(masjids.get(num(i, "id_masjid")), "name") + ")").toList());
        done.put("Scores given", scores.keySet().stream().filter(k -> k.email().equals(email))
                .map(k -> str(masjids.get(k.masjid()), "name") + ", category " + k.category() + ": " + scores.get(k)).toList());
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Reputation</title></head>\n"
                + "<body>\n<h1>" + esc(email) + "</h1>\n<p>Reputation: <b>"
                + (10 * done.get("Masjids added").size() + 5 * done.get("Infos posted").size() + done.get("Scores given").size())
                + "</b> (10 per masjid added, 5 per info posted, 1 per score given)</p>\n");
        done.forEach((title, items) -> {
            html.append("<h2>").append(title).append(" (").append(items.size()).append(")</h2>\n<ul>\n");
            items.forEach(item -> html.append("<li>").append(esc(item)).append("</li>\n"));
            html.append("</ul>\n");
        });
        return html.append("</body></html>\n").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers ----

    private static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(UTF_8));
    }

    private static JsonObject parse(byte[] body) {
        return new JsonParser().parse(new String(body, UTF_8)).getAsJsonObject();
    }

    private static JsonObject status(int status, String message) {
        return obj("status", status, "message", message);
    }

    private static JsonObject obj(Object... keysAndValues) {
        return put(new JsonObject(), keysAndValues);
    }

    /** Adds key, value pairs; a value is a JsonElement, a Number or else its string. */
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static JsonObject copy(JsonObject o) {
        JsonObject c = new JsonObject();
        o.entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
        return c;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** A member as a string: "" when the object or member is missing or null. */
    private static String str(JsonElement o, String key) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double dbl(JsonElement o, String key) {
        String s = str(o, key).trim();
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    private static int num(JsonElement o, String key) {
        return (int) dbl(o, key);
    }

    /** Great-circle distance in km (haversine). */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
