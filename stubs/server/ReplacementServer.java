// Stands in for the transit servers the app calls (TfL APIs, the app's backend hosts): answers them on 127.0.0.1:80/443 from a data file.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every host of tools/server-hosts on 127.0.0.1 ports 80 (http) and 443 (https, with a
 * self-signed certificate that {@link #start(File)} makes beside the run's trust store). Every answer
 * is computed from the data file, a JSON object (stubs/server/sample-data.json is a complete example):
 * <ul>
 * <li>stops: {id (NaPTAN), code (stop code), code2, name, lat, lon, bearing ("N".."NW"), indicator,
 * towards, mode ("bus" when absent), src, a, tid (TrackerNet station), crs (rail station)}</li>
 * <li>routes: {id, name, mode, colour, textColour, trackerCode, fare (pence), runs: [{direction,
 * name (the run's own, if any), startn, destn, platform, stops: [stop ids in order]}]}</li>
 * <li>schedule: {route, run (index), first "HH:mm", last "HH:mm", every (minutes), stopMinutes,
 * vehicles: [registrations], delay (minutes late, on rail boards)}: trips leave the run's first stop at first + k * every (London time) and
 * reach its i-th stop i * stopMinutes later; arrivals, vehicle journeys, timetables, rail boards and
 * journeys are all worked out from these trips and the clock</li>
 * <li>lines: {id, name, mode, status, reason, description, planned: {days: [SATURDAY, ...], status,
 * reason} (what a date range with one of those days shows)}; stopMessages: {stop, priority, text};
 * disruptions: {stop, type, appearance, mode, description, fromDate, toDate}; routeMessages: {a,
 * route, text, start, end (epoch millis)}</li>
 * <li>docks: {id, name, lat, lon, bikes, empty, docks}; cameras: {cam_id, location, corridor, lat,
 * lng, available, currentView, image, video} with cameraImageBase; shops: {id, name, address,
 * postcode, lat, lon}; regions: the region objects the app reads (r, minlt, maxlt, minlg, maxlg,
 * a: [agencies]); places: {title, category, vicinity, lat, lon}; postcodes: {postcode, district,
 * lat, lon}; offers: {title, img, vendor_img, stop (listed only to users who saw that stop lately), added (epoch
 * seconds, what the offers check reports as the newest)}</li>
 * <li>tweets: {screen_name, id, text}</li>
 * <li>reportOptions, serviceMessages: sent as they stand</li>
 * <li>remoteConfig: {key: value}, Firebase Remote Config's values for the app (its defaults stand for the rest)</li>
 * </ul>
 * Paths that a service doesn't have answer 404; unknown ids answer as that service does (TfL's 404
 * error object, an empty list, or an empty object).
 */
public class ReplacementServer {

    /** The trust store that the run names with -Djavax.net.ssl.trustStore; the server's key is kept beside it. */
    public static final File TRUSTSTORE = new File(System.getProperty("javax.net.ssl.trustStore", "target/server/truststore.p12"));
    public static final File KEYSTORE = new File(TRUSTSTORE.getAbsoluteFile().getParentFile(), "server.p12");
    /** The hosts file that the run names with -Djdk.net.hosts.file. */
    public static final File HOSTS = new File(System.getProperty("jdk.net.hosts.file", "tools/server-hosts"));
    public static final char[] PASSWORD = "changeit".toCharArray();
    static final ZoneId LONDON = ZoneId.of("Europe/London");

    private static HttpServer http;
    private static HttpsServer https;
    static volatile JsonObject data;
    /** Photos received by the upload, by file name. */
    static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public static synchronized void start(File dataFile) throws Exception {
        stop();
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        int httpPort = Integer.getInteger("server.httpPort", 80);
        int httpsPort = Integer.getInteger("server.httpsPort", 443);
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        http.createContext("/", ReplacementServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(ReplacementServer::daemon));
        http.start();
        makeKeys();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes set themselves up once per JVM, from the providers in force then; a
        // test host may have put its own provider first, whose curves they can't take.
        java.security.Provider first = java.security.Security.getProviders()[0];
        boolean foreign = !first.getName().startsWith("SUN");
        if (foreign) java.security.Security.removeProvider(first.getName());
        try {
            ssl.createSSLEngine();
        } finally {
            if (foreign) java.security.Security.insertProviderAt(first, 1);
        }
        https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ReplacementServer::handle);
        https.setExecutor(Executors.newCachedThreadPool(ReplacementServer::daemon));
        https.start();
    }

    /**
     * Makes the self-signed certificate once, naming every host of the hosts file, and a trust store
     * holding it alone: the run's javax.net.ssl.trustStore, read when the first TLS connection opens.
     */
    static void makeKeys() throws Exception {
        if (KEYSTORE.isFile() && TRUSTSTORE.isFile() && KEYSTORE.lastModified() >= HOSTS.lastModified()) return;
        KEYSTORE.getParentFile().mkdirs();
        KEYSTORE.delete();
        TRUSTSTORE.delete();
        StringBuilder san = new StringBuilder("san=ip:127.0.0.1");
        for (String line : Files.readAllLines(HOSTS.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && !f[0].startsWith("#")) san.append(",dns:").append(f[1]);
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File cert = new File(KEYSTORE.getParentFile(), "server.crt");
        String pw = new String(PASSWORD);
        run(keytool, "-genkeypair", "-noprompt", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=replacement server", "-ext", san.toString(),
                "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", pw, "-keypass", pw);
        run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", KEYSTORE.getPath(), "-storepass", pw,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                "-keystore", TRUSTSTORE.getPath(), "-storetype", "PKCS12", "-storepass", pw);
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + out);
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
        uploads.clear();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/server/sample-data.json"));
        System.out.println("replacement server on 127.0.0.1:" + Integer.getInteger("server.httpPort", 80)
                + " and :" + Integer.getInteger("server.httpsPort", 443));
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Answer a = route(ex, host, path, q);
            byte[] body = a.bytes != null ? a.bytes : a.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", a.type);
            ex.sendResponseHeaders(a.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                } catch (IOException clientGone) {
                    // The client closed the connection before reading the answer.
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static final class Answer {
        int status;
        String type = "application/json; charset=utf-8";
        String body;
        byte[] bytes;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static Answer ok(JsonElement e) {
        return new Answer(200, new Gson().toJson(e));
    }

    static Answer text(String type, String body) {
        Answer a = new Answer(200, body);
        a.type = type;
        return a;
    }

    static Answer notFound() {
        return new Answer(404, "");
    }

    static Answer route(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        switch (host) {
            case "5.ridetracker.example":
                return appBackend(path, q);
            case "c.ridetracker.example":
                return appContent(path, q);
            case "api.tfl.gov.uk":
                return tfl(path, q);
            case "countdown.api.tfl.gov.uk":
                return path.equals("/interfaces/ura/instant_V1") ? countdown(q) : notFound();
            case "cloud.tfl.gov.uk":
                return path.startsWith("/TrackerNet/PredictionDetailed/") ? trackerNet(path.substring(31)) : notFound();
            case "tfl.gov.uk":
            case "www.tfl.gov.uk":
                return tflPages(path, q);
            case "stopfeed.example":
                if (path.equals("/ru/index.php") && ex.getRequestMethod().equals("POST")) {
                    return upload(ex, host);
                }
                if (path.startsWith("/ru/uploads/") && uploads.containsKey(path.substring(12))) {
                    Answer a = text("image/jpeg", "");
                    a.bytes = uploads.get(path.substring(12));
                    return a;
                }
                return notFound();
            case "api.stopfeed.example":
                if (!path.equals("/bus/othertimes")) return notFound();
                JsonObject stop = find("stops", "id", q.get("id"));
                if (stop == null) stop = find("stops", "code", q.get("i"));
                return ok(stop == null ? new JsonArray() : tflArrivals(stop));
            case "fb.ridetracker.example":
                return path.equals("/") ? raw("reportOptions") : notFound();
            case "msg.stopnotes.example":
                return path.equals("/") ? raw("serviceMessages") : notFound();
            case "ridetracker.example":
                if (path.equals("/offers/offers.php")) return ok(wrap("offers", offers(q)));
                return path.equals("/offers/check.php") ? ok(offersSection(offers(q))) : notFound();
            case "pc.ridetracker.example":
                return path.equals("/") ? postcode(q) : notFound();
            case "places.api.here.com":
                return path.equals("/places/v1/autosuggest") ? places(q) : notFound();
            case "railfeed.example":
                return rail(path);
            case "retro.umoiq.com":
                return path.equals("/service/publicJSONFeed") ? umoiq(q) : notFound();
            case "api.tfwm.org.uk":
                return tfwm(path);
            case "data.smartdublin.ie":
                return path.equals("/cgi-bin/rtpi/realtimebusinformation") ? dublin(q) : notFound();
            case "ws.mybustracker.co.uk":
                return path.equals("/") ? myBusTracker(q) : notFound();
            case "rtl2.ods-live.co.uk":
                return ods(path, q);
            case "firebaseremoteconfig.googleapis.com":
                return path.matches("/v1/projects/[^/]+/namespaces/firebase:fetch") && ex.getRequestMethod().equals("POST")
                        ? remoteConfig() : notFound();
            case "api.twitter.com":
                return path.equals("/1.1/statuses/user_timeline.json") ? tweets(q) : notFound();
            case "transportapi.com":
                return path.startsWith("/v3/uk/bus/stop/") && path.endsWith("/live.json")
                        ? transportApi(path.substring(16, path.length() - 10)) : notFound();
            case "transitbackend.example":
                return path.equals("/bapi/transit/times-non.php") ? transitBackend(q) : notFound();
            default:
                return notFound();
        }
    }

    /** A value of the data file sent as it stands (report options, service messages, the offers section). */
    static Answer raw(String key) {
        JsonObject d = data;
        return d != null && d.has(key) ? ok(d.get(key)) : notFound();
    }

    /** Remote Config's fetch: the data's remoteConfig values as text in "entries", or no template without them. */
    static Answer remoteConfig() {
        JsonObject d = data, o = new JsonObject(), entries = new JsonObject();
        if (d == null || !d.has("remoteConfig")) {
            o.addProperty("state", "NO_TEMPLATE");
            return ok(o);
        }
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("remoteConfig").entrySet()) {
            entries.addProperty(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        o.add("entries", entries);
        o.addProperty("state", "UPDATE");
        return ok(o);
    }

    /** Offers without a stop, and those whose stop is among the recent or favourite ids ("id.seconds,..."). */
    static JsonArray offers(Map<String, String> q) {
        String visited = "," + q.getOrDefault("rec", "") + "," + q.getOrDefault("fav", "");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr("offers")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("stop") || visited.contains("," + str(o, "stop") + ".")) list.add(o);
        }
        return list;
    }

    /** Whether the user has offers, and when the newest was added ("added", epoch seconds), so the app can badge a new one. */
    static JsonObject offersSection(JsonArray offers) {
        long last = 0;
        for (JsonElement e : offers) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("added")) last = Math.max(last, o.get("added").getAsLong());
        }
        JsonObject o = new JsonObject();
        o.addProperty("show_offers_section", offers.size() > 0 ? 1 : 0);
        o.addProperty("last_offer", last);
        return o;
    }

    // ---------------------------------------------------------------- 5.ridetracker.example

    static Answer appBackend(String path, Map<String, String> q) {
        switch (path) {
            case "/stops-v2/nearest": {
                List<JsonObject> stops = byDistance(arr("stops"), d(q.get("lt")), d(q.get("lg")), "lat", "lon");
                JsonArray m = new JsonArray();
                for (int i = 0; i < stops.size() && i < 20; i++) m.add(stopJson(stops.get(i)));
                return ok(wrap("m", m));
            }
            case "/stops-v2/search": {
                List<JsonObject> found = filter(arr("stops"), q.getOrDefault("q", ""), "name", "code", "id");
                found.removeIf(o -> !ofAgencies(o, q.get("a")));
                if (q.containsKey("lt") && q.containsKey("lg")) {
                    found = byDistance(toArray(found), d(q.get("lt")), d(q.get("lg")), "lat", "lon");
                }
                JsonArray m = new JsonArray();
                for (JsonObject o : found) m.add(stopJson(o));
                return ok(wrap("m", m));
            }
            case "/stops-v2/getid": {
                JsonArray m = new JsonArray();
                JsonObject stop = find("stops", "code", q.get("stopcode"));
                if (stop != null) m.add(stopJson(stop));
                return ok(wrap("m", m));
            }
            case "/route-v2/search": {
                String s = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JsonArray r = new JsonArray();
                for (JsonElement e : arr("routes")) {
                    JsonObject o = e.getAsJsonObject();
                    if (s.isEmpty() || !str(o, "name").toLowerCase(Locale.ROOT).startsWith(s) || !ofAgencies(o, q.get("a"))) continue;
                    JsonObject x = new JsonObject();
                    x.addProperty("rid", str(o, "id"));
                    x.addProperty("a", agency(o));
                    x.addProperty("aid", str(o, "id"));
                    x.addProperty("src", o.has("src") ? str(o, "src") : "tfl");
                    x.add("run", runsJson(o));
                    r.add(x);
                }
                return ok(wrap("r", r));
            }
            case "/route-v2/routedata": {
                JsonObject route = find("routes", "id", q.get("id"));
                if (route == null) return ok(new JsonObject());
                JsonObject r = new JsonObject();
                r.addProperty("c0", str(route, "colour"));
                r.addProperty("c1", str(route, "textColour"));
                JsonArray groups = new JsonArray();
                for (JsonElement run : route.getAsJsonArray("runs")) {
                    groups.add(wrap("stops", stopsOf(run.getAsJsonObject())));
                }
                r.add("stops", groups);
                r.add("run", runsJson(route));
                return ok(wrap("r", r));
            }
            case "/route-v2/route-nb": {
                JsonObject route = find("routes", "id", q.get("rid"));
                JsonArray r = new JsonArray();
                if (route != null) r.add(directionsJson(route, null));
                return ok(wrap("r", r));
            }
            case "/route-v2/routelines": {
                // The routes calling at the stop, each direction with its stops (TflApi.parseAllRoutes).
                JsonArray r = new JsonArray();
                for (JsonObject route : routesAt(q.get("id"))) r.add(directionsJson(route, q.get("id")));
                return ok(wrap("r", r));
            }
            case "/cams/nearest":
            case "/cams/search": {
                List<JsonObject> cams = path.endsWith("nearest")
                        ? byDistance(arr("cameras"), d(q.get("lt")), d(q.get("lg")), "lat", "lng")
                        : filter(arr("cameras"), q.getOrDefault("q", ""), "location", "corridor");
                JsonObject o = wrap("m", toArray(cams));
                o.addProperty("url", data.has("cameraImageBase") ? data.get("cameraImageBase").getAsString() : "");
                return ok(o);
            }
            case "/oyster/locations":
            case "/oyster/search": {
                List<JsonObject> shops = path.endsWith("locations")
                        ? byDistance(arr("shops"), d(q.get("lt")), d(q.get("lg")), "lat", "lon")
                        : filter(arr("shops"), q.getOrDefault("q", ""), "name", "address", "postcode");
                JsonArray otl = new JsonArray();
                for (JsonObject s : shops) {
                    JsonObject o = new JsonObject();
                    o.addProperty("i", str(s, "id"));
                    o.add("lt", s.get("lat"));
                    o.add("lg", s.get("lon"));
                    o.addProperty("n", str(s, "name"));
                    o.addProperty("a", str(s, "address"));
                    o.addProperty("p", str(s, "postcode"));
                    otl.add(o);
                }
                return ok(wrap("otl", otl));
            }
            case "/places/regions": {
                if (!q.containsKey("lt") || !q.containsKey("lg")) return ok(arr("regions"));
                double lt = d(q.get("lt")), lg = d(q.get("lg"));
                JsonArray in = new JsonArray();
                for (JsonElement e : arr("regions")) {
                    JsonObject r = e.getAsJsonObject();
                    if (lt >= r.get("minlt").getAsDouble() && lt <= r.get("maxlt").getAsDouble()
                            && lg >= r.get("minlg").getAsDouble() && lg <= r.get("maxlg").getAsDouble()) in.add(r);
                }
                return ok(in);
            }
            default:
                if (path.startsWith("/cams/img/")) {
                    JsonObject cam = find("cameras", "image", path.substring(10));
                    return cam == null ? notFound() : cameraImage(cam);
                }
                return notFound();
        }
    }

    /** A camera's still: a plain JPEG in a colour of its own, for the app to load as it would a real one. */
    static Answer cameraImage(JsonObject cam) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(352, 288, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (str(cam, "cam_id").hashCode() & 0x3F3F3F);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Answer a = text("image/jpeg", "");
        a.bytes = out.toByteArray();
        return a;
    }

    /** A stop in the backend's short keys, as TflApi.parseNearestResponse and getTflLocation read them. */
    static JsonObject stopJson(JsonObject s) {
        JsonObject o = new JsonObject();
        // A station's code (TrackerNet's, or a rail station's CRS) goes where a stop's code goes.
        o.addProperty("i", str(s, s.has("tid") ? "tid" : s.has("crs") ? "crs" : "code"));
        o.addProperty("id", str(s, "id"));
        o.addProperty("n", str(s, "name"));
        o.addProperty("lt", s.get("lat").getAsString());
        o.addProperty("lg", s.get("lon").getAsString());
        o.addProperty("b", str(s, "bearing"));
        o.addProperty("t", str(s, "towards"));
        o.addProperty("s", str(s, "indicator"));
        o.addProperty("src", s.has("src") ? str(s, "src") : "tfl");
        o.addProperty("a", s.has("a") ? str(s, "a") : "tfl");
        o.addProperty("m", mode(s));
        JsonArray r = new JsonArray();
        for (JsonObject route : routesAt(str(s, "id"))) {
            JsonObject x = new JsonObject();
            x.addProperty("id", str(route, "id"));
            x.addProperty("n", str(route, "name"));
            if (route.has("colour")) x.addProperty("c0", str(route, "colour"));
            if (route.has("textColour")) x.addProperty("c1", str(route, "textColour"));
            r.add(x);
        }
        // The route list travels as text holding a JSON array (TransitUtils.parseRoutes).
        o.addProperty("r", r.toString());
        return o;
    }

    static JsonArray runsJson(JsonObject route) {
        JsonArray runs = new JsonArray();
        JsonArray rs = route.getAsJsonArray("runs");
        for (int i = 0; i < rs.size(); i++) {
            JsonObject run = rs.get(i).getAsJsonObject();
            JsonObject o = new JsonObject();
            if (run.has("name")) o.addProperty("n", str(run, "name"));
            o.addProperty("dir", direction(run, i));
            o.addProperty("startn", str(run, "startn"));
            o.addProperty("destn", str(run, "destn"));
            runs.add(o);
        }
        return runs;
    }

    /** {rid, aid, a, src, direction: [{tag, stop: [...]}], run: [...]} for one route. */
    static JsonObject directionsJson(JsonObject route, String onlyWithStop) {
        JsonObject x = new JsonObject();
        x.addProperty("rid", str(route, "id"));
        x.addProperty("aid", agency(route));
        x.addProperty("a", agency(route));
        x.addProperty("src", route.has("src") ? str(route, "src") : "tfl");
        JsonArray dirs = new JsonArray();
        JsonArray rs = route.getAsJsonArray("runs");
        for (int i = 0; i < rs.size(); i++) {
            JsonObject run = rs.get(i).getAsJsonObject();
            if (onlyWithStop != null && indexOf(run, onlyWithStop) < 0) continue;
            JsonObject dir = new JsonObject();
            dir.addProperty("tag", str(route, "id") + "_" + i);
            dir.add("stop", stopsOf(run));
            dirs.add(dir);
        }
        x.add("direction", dirs);
        x.add("run", runsJson(route));
        return x;
    }

    static JsonArray stopsOf(JsonObject run) {
        JsonArray stops = new JsonArray();
        for (JsonElement id : run.getAsJsonArray("stops")) {
            JsonObject stop = find("stops", "id", id.getAsString());
            if (stop != null) stops.add(stopJson(stop));
        }
        return stops;
    }

    static String direction(JsonObject run, int index) {
        return run.has("direction") ? str(run, "direction") : index == 0 ? "outbound" : "inbound";
    }

    static String agency(JsonObject route) {
        return route.has("a") ? str(route, "a") : "tfl";
    }

    /** A stop or route of one of the agencies asked for (a: "tfl,lbsl"); any, when none is named. */
    static boolean ofAgencies(JsonObject o, String agencies) {
        return agencies == null || agencies.isEmpty()
                || List.of(agencies.toLowerCase(Locale.ROOT).split(",")).contains(agency(o).toLowerCase(Locale.ROOT));
    }

    static String mode(JsonObject stop) {
        return stop.has("mode") ? str(stop, "mode") : "bus";
    }

    static List<JsonObject> routesAt(String stopId) {
        List<JsonObject> out = new ArrayList<>();
        if (stopId == null) return out;
        for (JsonElement e : arr("routes")) {
            for (JsonElement run : e.getAsJsonObject().getAsJsonArray("runs")) {
                if (indexOf(run.getAsJsonObject(), stopId) >= 0) {
                    out.add(e.getAsJsonObject());
                    break;
                }
            }
        }
        return out;
    }

    static int indexOf(JsonObject run, String stopId) {
        JsonArray stops = run.getAsJsonArray("stops");
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).getAsString().equalsIgnoreCase(stopId)) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- c.ridetracker.example

    static Answer appContent(String path, Map<String, String> q) {
        switch (path) {
            case "/su/":
                return ok(lineStatuses(q.getOrDefault("line", ""), null, null));
            case "/disruption": {
                JsonArray out = new JsonArray();
                for (JsonElement e : arr("disruptions")) {
                    JsonObject o = e.getAsJsonObject();
                    if (!o.has("stop") || str(o, "stop").equals(q.get("stop"))) out.add(o);
                }
                return ok(wrap("disruptions", out));
            }
            case "/routeseq/": {
                JsonObject route = find("routes", "id", q.get("line"));
                return route == null ? notFound() : ok(routeSequence(route));
            }
            case "/tt/":
                return timetable(q.get("line"), q.get("stop"));
            case "/stoproutes/": {
                // RouteLine objects for the routes at a stop (TflApi.loadRouteLines reads them with Gson).
                JsonArray out = new JsonArray();
                for (JsonObject route : routesAt(q.get("stop"))) {
                    JsonArray rs = route.getAsJsonArray("runs");
                    for (int i = 0; i < rs.size(); i++) {
                        JsonObject run = rs.get(i).getAsJsonObject();
                        JsonObject line = new JsonObject();
                        line.addProperty("lineId", str(route, "id"));
                        line.addProperty("tag", str(route, "id") + "_" + i);
                        JsonArray points = new JsonArray();
                        JsonArray stops = new JsonArray();
                        for (JsonElement id : run.getAsJsonArray("stops")) {
                            JsonObject stop = find("stops", "id", id.getAsString());
                            if (stop == null) continue;
                            JsonObject ll = new JsonObject();
                            ll.add("latitude", stop.get("lat"));
                            ll.add("longitude", stop.get("lon"));
                            points.add(ll);
                            stops.add(busStopJson(stop, route));
                        }
                        line.add("arRouteLine", points);
                        line.add("arStops", stops);
                        out.add(line);
                    }
                }
                return ok(out);
            }
            default:
                return notFound();
        }
    }

    static JsonObject busStopJson(JsonObject stop, JsonObject route) {
        JsonObject b = new JsonObject();
        b.addProperty("naptanId", str(stop, "id"));
        b.addProperty("StopPointName", str(stop, "name"));
        b.addProperty("StopCode1", str(stop, "code"));
        b.addProperty("StopPointIndicator", str(stop, "indicator"));
        b.addProperty("Bearing", degrees(str(stop, "bearing")));
        b.add("Latitude", stop.get("lat"));
        b.add("Longitude", stop.get("lon"));
        b.addProperty("LineName", str(route, "name"));
        b.addProperty("direction", str(stop, "towards"));
        return b;
    }

    /** The line's shape and stop order, as TflApi.getLineDetails and DorteNexFetcher.applyStopSequences read them. */
    static JsonObject routeSequence(JsonObject route) {
        JsonObject o = new JsonObject();
        o.addProperty("lineId", str(route, "id"));
        o.addProperty("lineName", str(route, "name"));
        JsonArray lineStrings = new JsonArray();
        JsonArray sequences = new JsonArray();
        JsonArray ordered = new JsonArray();
        JsonArray rs = route.getAsJsonArray("runs");
        for (int i = 0; i < rs.size(); i++) {
            JsonObject run = rs.get(i).getAsJsonObject();
            JsonArray line = new JsonArray();
            JsonArray points = new JsonArray();
            JsonArray naptanIds = new JsonArray();
            for (JsonElement id : run.getAsJsonArray("stops")) {
                JsonObject stop = find("stops", "id", id.getAsString());
                if (stop == null) continue;
                JsonArray lonLat = new JsonArray();
                lonLat.add(stop.get("lon"));
                lonLat.add(stop.get("lat"));
                line.add(lonLat);
                JsonObject sp = new JsonObject();
                sp.addProperty("id", str(stop, "id"));
                sp.addProperty("name", str(stop, "name"));
                sp.add("lat", stop.get("lat"));
                sp.add("lon", stop.get("lon"));
                points.add(sp);
                naptanIds.add(str(stop, "id"));
            }
            JsonArray wrapped = new JsonArray();
            wrapped.add(line);
            lineStrings.add(wrapped.toString());
            JsonObject seq = new JsonObject();
            seq.addProperty("direction", direction(run, i));
            seq.add("stopPoint", points);
            sequences.add(seq);
            JsonObject or = new JsonObject();
            or.addProperty("name", str(run, "startn") + " - " + str(run, "destn"));
            or.add("naptanIds", naptanIds);
            ordered.add(or);
        }
        o.add("lineStrings", lineStrings);
        o.add("stopPointSequences", sequences);
        o.add("orderedLineRoutes", ordered);
        return o;
    }

    /** The day's departures of a route (by name or id) from a stop, one schedule per schedule entry. */
    static Answer timetable(String line, String stopId) {
        JsonObject route = find("routes", "name", line);
        if (route == null) route = find("routes", "id", line);
        if (route == null || find("stops", "id", stopId) == null) return notFound();
        JsonArray schedules = new JsonArray();
        for (JsonElement e : arr("schedule")) {
            JsonObject s = e.getAsJsonObject();
            if (!str(s, "route").equalsIgnoreCase(str(route, "id"))) continue;
            JsonObject run = runOf(s);
            int idx = run == null ? -1 : indexOf(run, stopId);
            if (idx < 0) continue;
            JsonArray known = new JsonArray();
            long first = minutes(str(s, "first")), last = lastMinutes(s), every = every(s);
            for (long t = first; t <= last; t += every) known.add(hourMinute(t + idx * stopMinutes(s)));
            if (known.size() == 0) continue;
            JsonObject sc = new JsonObject();
            sc.addProperty("name", s.has("name") ? str(s, "name") : "Monday - Sunday");
            sc.add("knownJourneys", known);
            sc.add("firstJourney", known.get(0));
            sc.add("lastJourney", known.get(known.size() - 1));
            schedules.add(sc);
        }
        JsonObject routes = wrap("schedules", schedules);
        JsonArray routeArray = new JsonArray();
        routeArray.add(routes);
        JsonObject o = new JsonObject();
        o.addProperty("lineId", str(route, "id"));
        o.add("timetable", wrap("routes", routeArray));
        return ok(o);
    }

    static JsonObject hourMinute(long minuteOfDay) {
        JsonObject o = new JsonObject();
        o.addProperty("hour", minuteOfDay / 60);
        o.addProperty("minute", minuteOfDay % 60);
        return o;
    }

    // ---------------------------------------------------------------- api.tfl.gov.uk

    static Answer tfl(String path, Map<String, String> q) {
        String[] p = path.substring(1).split("/");
        if (p[0].equals("StopPoint") && p.length == 3 && p[2].equals("Arrivals")) {
            JsonObject stop = find("stops", "id", p[1]);
            if (stop == null) return tflNotFound("The following stop point is not recognised: " + p[1]);
            return ok(tflArrivals(stop));
        }
        if (p[0].equals("StopPoint") && p.length == 2) {
            JsonObject stop = find("stops", "id", p[1]);
            if (stop == null) return tflNotFound("The following stop point is not recognised: " + p[1]);
            // Only names, position and line group are filled in here, while TfL's StopPoint answer
            // also carries fields such as modes, stopType and children.
            JsonObject o = new JsonObject();
            o.addProperty("$type", "Tfl.Api.Presentation.Entities.StopPoint, Tfl.Api.Presentation.Entities");
            o.addProperty("naptanId", str(stop, "id"));
            o.addProperty("commonName", str(stop, "name"));
            o.addProperty("indicator", str(stop, "indicator"));
            o.addProperty("stopLetter", str(stop, "indicator"));
            o.add("lat", stop.get("lat"));
            o.add("lon", stop.get("lon"));
            JsonArray ids = new JsonArray();
            JsonArray lines = new JsonArray();
            for (JsonObject route : routesAt(str(stop, "id"))) {
                ids.add(str(route, "id"));
                JsonObject l = new JsonObject();
                l.addProperty("id", str(route, "id"));
                l.addProperty("name", str(route, "name"));
                lines.add(l);
            }
            JsonObject group = new JsonObject();
            group.addProperty("naptanIdReference", str(stop, "id"));
            group.add("lineIdentifier", ids);
            JsonArray groups = new JsonArray();
            groups.add(group);
            o.add("lineGroup", groups);
            o.add("lines", lines);
            return ok(o);
        }
        if (p[0].equals("Vehicle") && p.length == 3 && p[2].equals("Arrivals")) {
            JsonArray out = new JsonArray();
            for (String v : p[1].split(",")) {
                Trip trip = tripOf(v);
                if (trip == null) continue;
                for (int i = trip.nextStop(); i < trip.stops.size(); i++) out.add(trip.arrivalAt(i).tflJson());
            }
            return ok(out);
        }
        if (p[0].equals("BikePoint") && p.length == 1) {
            double lat = d(q.get("lat")), lon = d(q.get("lon"));
            double radius = q.containsKey("radius") ? d(q.get("radius")) : 500;
            JsonArray places = new JsonArray();
            for (JsonObject dock : byDistance(arr("docks"), lat, lon, "lat", "lon")) {
                double dist = metres(lat, lon, dock.get("lat").getAsDouble(), dock.get("lon").getAsDouble());
                if (dist <= radius) places.add(dockJson(dock, dist));
            }
            JsonObject o = new JsonObject();
            o.addProperty("$type", "Tfl.Api.Presentation.Entities.PlacesResponse, Tfl.Api.Presentation.Entities");
            JsonArray centre = new JsonArray();
            centre.add(lat);
            centre.add(lon);
            o.add("centrePoint", centre);
            o.add("places", places);
            return ok(o);
        }
        if (p[0].equals("BikePoint") && p.length == 2 && p[1].equals("Search")) {
            JsonArray out = new JsonArray();
            for (JsonObject dock : filter(arr("docks"), q.getOrDefault("query", ""), "name")) out.add(dockJson(dock, -1));
            return ok(out);
        }
        if ((p[0].equals("BikePoint") || p[0].equals("Place")) && p.length == 2) {
            JsonObject dock = find("docks", "id", p[1]);
            return dock == null ? tflNotFound("Could not find " + p[0] + " " + p[1]) : ok(dockJson(dock, -1));
        }
        if (p[0].equalsIgnoreCase("line") && p.length >= 3) {
            // line/{ids}/status[?startDate=&endDate=], line/mode/{modes}/status[?...], line/{ids}/Status/{from}/to/{to}
            boolean inPath = p.length == 6 && p[4].equals("to");
            return ok(lineStatuses(p[1].equals("mode") ? p[1] + "/" + p[2] : p[1],
                    inPath ? p[3] : q.get("startDate"), inPath ? p[5] : q.get("endDate")));
        }
        if (p[0].equals("Journey") && p.length == 5 && p[1].equals("JourneyResults") && p[3].equals("to")) {
            return journey(p[2], p[4], q);
        }
        return notFound();
    }

    static Answer tflNotFound(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("$type", "Tfl.Api.Presentation.Entities.ApiError, Tfl.Api.Presentation.Entities");
        o.addProperty("timestampUtc", Instant.now().toString());
        o.addProperty("exceptionType", "EntityNotFoundException");
        o.addProperty("httpStatusCode", 404);
        o.addProperty("httpStatus", "NotFound");
        o.addProperty("message", message);
        Answer a = ok(o);
        a.status = 404;
        return a;
    }

    static JsonArray tflArrivals(JsonObject stop) {
        JsonArray out = new JsonArray();
        for (Arrival a : arrivals(str(stop, "id"), 30 * 60)) out.add(a.tflJson());
        return out;
    }

    static JsonObject dockJson(JsonObject dock, double dist) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(dock, "id"));
        o.addProperty("url", "/Place/" + str(dock, "id"));
        o.addProperty("commonName", str(dock, "name"));
        o.addProperty("placeType", "BikePoint");
        if (dist >= 0) o.addProperty("distance", String.valueOf(dist));
        o.add("lat", dock.get("lat"));
        o.add("lon", dock.get("lon"));
        JsonArray props = new JsonArray();
        String modified = Instant.now().toString();
        // Only three additional properties are sent, and each is stamped modified now. TfL's
        // BikePoint sends more, such as TerminalName, Installed and Locked, each with the time the
        // dock last reported.
        for (String[] kv : new String[][]{{"NbBikes", "bikes"}, {"NbEmptyDocks", "empty"}, {"NbDocks", "docks"}}) {
            JsonObject pr = new JsonObject();
            pr.addProperty("category", "Description");
            pr.addProperty("key", kv[0]);
            pr.addProperty("sourceSystemKey", "BikePoints");
            pr.addProperty("value", dock.has(kv[1]) ? dock.get(kv[1]).getAsString() : "0");
            pr.addProperty("modified", modified);
            props.add(pr);
        }
        o.add("additionalProperties", props);
        return o;
    }

    /**
     * The lines named ("mode/tube,dlr" or "victoria,central") in the array form that TflApi.getStatusUpdates reads.
     * With a date range a line shows its planned works ("planned": days of the week, status, reason) on any day
     * of the range, else Good Service; without one, its status now.
     */
    static JsonArray lineStatuses(String which, String from, String to) {
        boolean byMode = which.startsWith("mode/");
        List<String> wanted = List.of((byMode ? which.substring(5) : which).toLowerCase(Locale.ROOT).split(","));
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("lines")) {
            JsonObject l = e.getAsJsonObject();
            String key = byMode ? str(l, "mode") : str(l, "id");
            if (!wanted.contains(key.toLowerCase(Locale.ROOT))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", str(l, "id"));
            o.addProperty("name", str(l, "name"));
            o.addProperty("modeName", str(l, "mode"));
            JsonObject st = new JsonObject();
            if (from != null && to != null) l = plannedStatus(l, LocalDateTime.parse(from), LocalDateTime.parse(to));
            // Each line gets one status, with only the severity text. TfL's line status also
            // carries a numeric statusSeverity (10 for Good Service) and validityPeriods, and can
            // list several statuses for one line.
            st.addProperty("statusSeverityDescription", l.has("status") ? str(l, "status") : "Good Service");
            if (l.has("reason")) st.addProperty("reason", str(l, "reason"));
            if (l.has("description")) st.add("disruption", wrap("description", l.get("description")));
            JsonArray sts = new JsonArray();
            sts.add(st);
            o.add("lineStatuses", sts);
            out.add(o);
        }
        return out;
    }

    static JsonObject plannedStatus(JsonObject line, LocalDateTime from, LocalDateTime to) {
        JsonObject planned = line.has("planned") ? line.getAsJsonObject("planned") : new JsonObject();
        for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            for (JsonElement d : planned.has("days") ? planned.getAsJsonArray("days") : new JsonArray()) {
                if (d.getAsString().equalsIgnoreCase(day.getDayOfWeek().name())) return planned;
            }
        }
        return new JsonObject();
    }

    /**
     * Journeys between two points: for each route whose run passes a stop near the start and then a
     * stop near the end, a walk to the first stop, the ride on the next trip and a walk on; always also
     * the walk alone. Times from the clock or from time=HHmm and date=yyyyMMdd (timeIs=Arriving ends
     * the journey then); mode=bus,tube,... keeps to the routes of those modes.
     */
    static Answer journey(String from, String to, Map<String, String> q) {
        // Only "lat,lon" endpoints are taken here; anything else gets the 404 error object. TfL's
        // Journey Planner also takes NaPTAN ids, ICS codes, postcodes and free text.
        double[] a = latLon(from), b = latLon(to);
        if (a == null || b == null) return tflNotFound("Journey endpoints must be latitude,longitude");
        long when = System.currentTimeMillis();
        if (q.containsKey("time") && q.containsKey("date")) {
            try {
                when = java.time.LocalDateTime.parse(q.get("date") + q.get("time"), DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
                        .atZone(LONDON).toInstant().toEpochMilli();
            } catch (Exception ignored) {
            }
        }
        boolean arriving = "Arriving".equalsIgnoreCase(q.get("timeIs"));
        double walkSpeed = 80; // metres a minute
        JsonArray journeys = new JsonArray();
        for (JsonElement e : arr("schedule")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject route = find("routes", "id", str(s, "route"));
            JsonObject run = runOf(s);
            if (route == null || run == null) continue;
            if (q.containsKey("mode") && !List.of(q.get("mode").split(",")).contains(mode(route))) continue;
            JsonArray ids = run.getAsJsonArray("stops");
            int best1 = -1, best2 = -1;
            double d1 = 1200, d2 = 1200;
            for (int i = 0; i < ids.size(); i++) {
                JsonObject st = find("stops", "id", ids.get(i).getAsString());
                if (st == null) continue;
                double x = metres(a[0], a[1], st.get("lat").getAsDouble(), st.get("lon").getAsDouble());
                double y = metres(b[0], b[1], st.get("lat").getAsDouble(), st.get("lon").getAsDouble());
                if (x < d1) { d1 = x; best1 = i; }
                if (y < d2 && i > 0) { d2 = y; best2 = i; }
            }
            if (best1 < 0 || best2 <= best1) continue;
            long walk1 = Math.round(d1 / walkSpeed) * 60_000L, walk2 = Math.round(d2 / walkSpeed) * 60_000L;
            Trip trip = arriving ? Trip.arrivingBy(s, best2, when - walk2) : Trip.departingAfter(s, best1, when + walk1);
            if (trip == null) continue;
            JsonObject st1 = find("stops", "id", ids.get(best1).getAsString());
            JsonObject st2 = find("stops", "id", ids.get(best2).getAsString());
            long board = trip.time(best1), alight = trip.time(best2);
            JsonArray legs = new JsonArray();
            legs.add(walkLeg(a, st1, true, board - walk1, board, d1));
            JsonObject ride = new JsonObject();
            ride.addProperty("duration", (alight - board) / 60_000);
            ride.addProperty("departureTime", local(board));
            ride.addProperty("arrivalTime", local(alight));
            ride.add("instruction", instruction(str(route, "name") + " to " + str(run, "destn"),
                    str(route, "name") + " towards " + str(run, "destn")));
            ride.add("departurePoint", point(st1));
            ride.add("arrivalPoint", point(st2));
            JsonArray path = new JsonArray();
            JsonArray stopPoints = new JsonArray();
            for (int i = best1; i <= best2; i++) {
                JsonObject st = find("stops", "id", ids.get(i).getAsString());
                if (st == null) continue;
                JsonArray ll = new JsonArray();
                ll.add(st.get("lat"));
                ll.add(st.get("lon"));
                path.add(ll);
                if (i > best1) {
                    JsonObject sp = new JsonObject();
                    sp.addProperty("id", str(st, "id"));
                    sp.addProperty("name", str(st, "name"));
                    stopPoints.add(sp);
                }
            }
            JsonObject pathO = new JsonObject();
            pathO.addProperty("lineString", path.toString());
            pathO.add("stopPoints", stopPoints);
            ride.add("path", pathO);
            ride.add("mode", modeJson(route.has("mode") ? str(route, "mode") : "bus"));
            JsonObject option = new JsonObject();
            option.addProperty("name", str(route, "name"));
            JsonArray dirs = new JsonArray();
            dirs.add(str(run, "destn"));
            option.add("directions", dirs);
            JsonObject li = new JsonObject();
            li.addProperty("id", str(route, "id"));
            li.addProperty("name", str(route, "name"));
            option.add("lineIdentifier", li);
            JsonArray options = new JsonArray();
            options.add(option);
            ride.add("routeOptions", options);
            ride.add("disruptions", new JsonArray());
            legs.add(ride);
            legs.add(walkLeg(b, st2, false, alight, alight + walk2, d2));
            JsonObject j = new JsonObject();
            j.addProperty("startDateTime", local(board - walk1));
            j.addProperty("arrivalDateTime", local(alight + walk2));
            j.addProperty("duration", (alight + walk2 - board + walk1) / 60_000);
            j.add("legs", legs);
            if (route.has("fare")) {
                JsonObject fare = new JsonObject();
                fare.addProperty("totalCost", route.get("fare").getAsInt());
                JsonObject f = new JsonObject();
                f.addProperty("cost", route.get("fare").getAsInt());
                // The zones are always 1 to 1, and peak and off-peak are both the route's one
                // fare, whereas TfL's fares give each journey's own zones and prices.
                f.addProperty("lowZone", 1);
                f.addProperty("highZone", 1);
                f.addProperty("peak", route.get("fare").getAsInt());
                f.addProperty("offPeak", route.get("fare").getAsInt());
                JsonArray taps = new JsonArray();
                taps.add(wrap("atcoCode", new com.google.gson.JsonPrimitive(str(st1, "id"))));
                f.add("taps", taps);
                JsonArray fares = new JsonArray();
                fares.add(f);
                fare.add("fares", fares);
                JsonArray caveats = new JsonArray();
                caveats.add(wrap("text", new com.google.gson.JsonPrimitive("Pay as you go fare")));
                fare.add("caveats", caveats);
                j.add("fare", fare);
            }
            journeys.add(j);
        }
        double direct = metres(a[0], a[1], b[0], b[1]);
        long walk = Math.max(1, Math.round(direct / walkSpeed)) * 60_000L;
        long start = arriving ? when - walk : when;
        JsonArray legs = new JsonArray();
        JsonObject end = new JsonObject();
        end.addProperty("commonName", "Destination");
        end.addProperty("lat", b[0]);
        end.addProperty("lon", b[1]);
        JsonObject leg = walkLeg(a, null, true, start, start + walk, direct);
        leg.add("arrivalPoint", end);
        legs.add(leg);
        JsonObject j = new JsonObject();
        j.addProperty("startDateTime", local(start));
        j.addProperty("arrivalDateTime", local(start + walk));
        j.addProperty("duration", walk / 60_000);
        j.add("legs", legs);
        journeys.add(j);
        JsonObject o = new JsonObject();
        o.addProperty("$type", "Tfl.Api.Presentation.Entities.JourneyPlanner.ItineraryResult, Tfl.Api.Presentation.Entities");
        o.add("journeys", journeys);
        return ok(o);
    }

    /** A walk between a place and a stop, towards the stop when toStop. */
    static JsonObject walkLeg(double[] place, JsonObject stop, boolean toStop, long from, long to, double metres) {
        JsonObject leg = new JsonObject();
        leg.addProperty("duration", Math.max(0, (to - from) / 60_000));
        leg.addProperty("departureTime", local(from));
        leg.addProperty("arrivalTime", local(to));
        leg.addProperty("distance", (int) Math.round(metres));
        String name = stop == null || !toStop ? "Destination" : str(stop, "name");
        leg.add("instruction", instruction("Walk to " + name, "Walk to " + name));
        JsonObject here = new JsonObject();
        here.addProperty("commonName", toStop ? "Start" : "Destination");
        here.addProperty("lat", place[0]);
        here.addProperty("lon", place[1]);
        leg.add("departurePoint", toStop ? here : point(stop));
        leg.add("arrivalPoint", toStop ? point(stop) : here);
        JsonArray line = new JsonArray();
        JsonArray p1 = new JsonArray();
        p1.add(place[0]);
        p1.add(place[1]);
        line.add(p1);
        if (stop != null) {
            JsonArray p2 = new JsonArray();
            p2.add(stop.get("lat"));
            p2.add(stop.get("lon"));
            if (toStop) line.add(p2);
            else line.set(0, p2);
            if (!toStop) line.add(p1);
        }
        leg.add("path", wrap("lineString", new com.google.gson.JsonPrimitive(line.toString())));
        leg.add("mode", modeJson("walking"));
        return leg;
    }

    static JsonObject point(JsonObject stop) {
        JsonObject o = new JsonObject();
        if (stop == null) return o;
        o.addProperty("commonName", str(stop, "name"));
        o.addProperty("naptanId", str(stop, "id"));
        o.addProperty("icsCode", str(stop, "code"));
        o.addProperty("stopLetter", str(stop, "indicator"));
        o.addProperty("platformName", "");
        o.add("lat", stop.get("lat"));
        o.add("lon", stop.get("lon"));
        return o;
    }

    static JsonObject modeJson(String mode) {
        JsonObject o = new JsonObject();
        o.addProperty("id", mode);
        o.addProperty("name", mode);
        o.addProperty("type", "Mode");
        return o;
    }

    static JsonObject instruction(String summary, String detailed) {
        JsonObject o = new JsonObject();
        o.addProperty("summary", summary);
        o.addProperty("detailed", detailed);
        return o;
    }

    static String local(long millis) {
        return Instant.ofEpochMilli(millis).atZone(LONDON).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    static double[] latLon(String s) {
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- tfl.gov.uk pages

    /** The stop and timetable pages that the app opens in a browser, written from the data. */
    static Answer tflPages(String path, Map<String, String> q) {
        String[] p = path.substring(1).split("/");
        if (p.length >= 3 && p[1].equals("stop")) {
            JsonObject stop = find("stops", "code", p[2]);
            if (stop == null) stop = find("stops", "id", p[2]);
            if (stop == null) return notFound();
            StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(str(stop, "name")))
                    .append("</title></head><body><h1>").append(esc(str(stop, "name"))).append("</h1><ul>");
            for (Arrival a : arrivals(str(stop, "id"), 30 * 60)) {
                sb.append("<li>").append(esc(a.line)).append(" to ").append(esc(a.destination)).append(": ")
                        .append(Math.max(0, (a.millis - System.currentTimeMillis()) / 60_000)).append(" min</li>");
            }
            return text("text/html; charset=utf-8", sb.append("</ul></body></html>").toString());
        }
        if (p.length >= 3 && p[0].equals("bus") && p[1].equals("timetable")) {
            Answer t = timetable(p[2], q.get("fromId"));
            if (t.status != 200) return t;
            JsonObject o = JsonParser.parseString(t.body).getAsJsonObject();
            StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(p[2])).append("</title></head><body>");
            for (JsonElement sc : o.getAsJsonObject("timetable").getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("schedules")) {
                sb.append("<h2>").append(esc(str(sc.getAsJsonObject(), "name"))).append("</h2><p>");
                for (JsonElement k : sc.getAsJsonObject().getAsJsonArray("knownJourneys")) {
                    sb.append(String.format(Locale.UK, "%02d:%02d ", k.getAsJsonObject().get("hour").getAsInt(),
                            k.getAsJsonObject().get("minute").getAsInt()));
                }
                sb.append("</p>");
            }
            return text("text/html; charset=utf-8", sb.append("</body></html>").toString());
        }
        return notFound();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- countdown.api.tfl.gov.uk

    /**
     * Line-per-array text. First [4,version,now]; for a stop [1,line,destination,registration,estimatedMillis]
     * and its messages [2,priority,text,start,expire]; for a vehicle (RegistrationNumber)
     * [1,stopName,stopCode,bearing,indicator,lat,lon,line,estimatedMillis] for each stop still ahead.
     */
    static Answer countdown(Map<String, String> q) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        // Every line here has a fixed set of fields, and predictions appear only when ReturnList
        // mentions LineName. Countdown's instant_V1 sends just the fields that ReturnList names,
        // in its own set order.
        sb.append(json(4, "1.0", now)).append("\r\n");
        if (q.containsKey("RegistrationNumber")) {
            Trip trip = tripOf(q.get("RegistrationNumber"));
            for (int i = trip == null ? 0 : trip.nextStop(); trip != null && i < trip.stops.size(); i++) {
                JsonObject stop = trip.stops.get(i);
                sb.append(json(1, str(stop, "name"), str(stop, "code"), degrees(str(stop, "bearing")), str(stop, "indicator"),
                        stop.get("lat").getAsDouble(), stop.get("lon").getAsDouble(), str(trip.route, "name"), trip.time(i))).append("\r\n");
            }
            return text("application/json; charset=utf-8", sb.toString());
        }
        JsonObject stop = null;
        if (q.containsKey("StopCode1")) stop = find("stops", "code", q.get("StopCode1"));
        if (q.containsKey("StopCode2")) stop = find("stops", "code2", q.get("StopCode2"));
        if (stop != null) {
            String returnList = q.getOrDefault("ReturnList", "");
            if (returnList.contains("LineName")) {
                for (Arrival a : arrivals(str(stop, "id"), 30 * 60)) {
                    sb.append(json(1, a.line, a.destination, a.vehicle, a.millis)).append("\r\n");
                }
            }
            for (JsonElement e : arr("stopMessages")) {
                JsonObject m = e.getAsJsonObject();
                if (!str(m, "stop").equals(str(stop, "id"))) continue;
                // The start is always an hour ago and the expiry always a day ahead, whereas
                // Countdown sends each message's own start and expire times.
                sb.append(json(2, m.has("priority") ? m.get("priority").getAsInt() : 1, str(m, "text"),
                        now - 3600_000L, now + 86_400_000L)).append("\r\n");
            }
        }
        return text("application/json; charset=utf-8", sb.toString());
    }

    static String json(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof Number) a.add((Number) v);
            else a.add(String.valueOf(v));
        }
        return a.toString();
    }

    /** Compass letters to degrees ("NE" gives 45); empty for none. */
    static int degrees(String bearing) {
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(bearing)) return i * 45;
        try {
            return Integer.parseInt(bearing);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- cloud.tfl.gov.uk TrackerNet

    /** {lineCode}/{stationCode}: the trains due at a station on a line, by platform, as XML. */
    static Answer trackerNet(String rest) {
        String[] p = rest.split("/");
        if (p.length != 2) return notFound();
        JsonObject stop = find("stops", "tid", p[1]);
        if (stop == null) return notFound();
        long now = System.currentTimeMillis();
        Map<String, StringBuilder> platforms = new LinkedHashMap<>();
        for (Arrival a : arrivals(str(stop, "id"), 30 * 60)) {
            String code = a.route.has("trackerCode") ? str(a.route, "trackerCode") : str(a.route, "name").substring(0, 1);
            if (!code.equalsIgnoreCase(p[0])) continue;
            // TimeTo is whole minutes with ":00" appended, so its seconds always read zero.
            // TrackerNet's TimeTo carries minutes and seconds, and its train elements have more
            // attributes, such as TripNo and DestCode.
            platforms.computeIfAbsent(a.platform, k -> new StringBuilder())
                    .append("<T SetNo=\"").append(esc(a.vehicle)).append("\" SecondsTo=\"").append(Math.max(0, (a.millis - now) / 1000))
                    .append("\" TimeTo=\"").append(Math.max(0, (a.millis - now) / 60_000)).append(":00\" Location=\"")
                    .append(esc(a.location)).append("\" Destination=\"").append(esc(a.destination)).append("\"/>");
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ROOT><WhenCreated>")
                .append(local(now)).append("</WhenCreated><Line>").append(esc(p[0])).append("</Line><S Code=\"")
                .append(esc(p[1])).append("\" N=\"").append(esc(str(stop, "name"))).append("\">");
        for (Map.Entry<String, StringBuilder> e : platforms.entrySet()) {
            sb.append("<P N=\"").append(esc(e.getKey())).append("\">").append(e.getValue()).append("</P>");
        }
        return text("text/xml; charset=utf-8", sb.append("</S></ROOT>").toString());
    }

    // ---------------------------------------------------------------- other feeds

    /** Postcodes nearest first: {"result": [{postcode, outcode, admin_district, latitude, longitude}]}. */
    static Answer postcode(Map<String, String> q) {
        JsonArray result = new JsonArray();
        for (JsonObject pc : byDistance(arr("postcodes"), d(q.get("lat")), d(q.get("lon")), "lat", "lon")) {
            JsonObject o = new JsonObject();
            o.addProperty("postcode", str(pc, "postcode"));
            o.addProperty("outcode", str(pc, "postcode").split(" ")[0]);
            o.addProperty("admin_district", str(pc, "district"));
            o.add("latitude", pc.get("lat"));
            o.add("longitude", pc.get("lon"));
            result.add(o);
        }
        return ok(wrap("result", result));
    }

    /** Places whose title or category holds q, nearest to at= first (TflApi.getAddresses). */
    static Answer places(Map<String, String> q) {
        double[] at = latLon(q.getOrDefault("at", ""));
        if (at == null) at = new double[]{0, 0};
        JsonArray results = new JsonArray();
        for (JsonObject p : byDistance(toArray(filter(arr("places"), q.getOrDefault("q", ""), "title", "category", "vicinity")),
                at[0], at[1], "lat", "lon")) {
            JsonObject o = new JsonObject();
            o.addProperty("title", str(p, "title"));
            o.addProperty("category", str(p, "category"));
            o.addProperty("vicinity", str(p, "vicinity"));
            JsonArray pos = new JsonArray();
            pos.add(p.get("lat"));
            pos.add(p.get("lon"));
            o.add("position", pos);
            o.addProperty("distance", Math.round(metres(at[0], at[1], p.get("lat").getAsDouble(), p.get("lon").getAsDouble())));
            results.add(o);
        }
        return ok(wrap("results", results));
    }

    /**
     * Rail boards: all/{crs} gives {"trainServices": [...]} for the trains calling there; service/{id}
     * gives that train with its calling points before and after the station.
     */
    static Answer rail(String path) {
        String[] p = path.substring(1).split("/");
        if (p.length != 2) return notFound();
        if (p[0].equals("all")) {
            JsonObject stop = find("stops", "crs", p[1]);
            if (stop == null) return notFound();
            JsonArray services = new JsonArray();
            for (Arrival a : arrivals(str(stop, "id"), 120 * 60)) {
                JsonObject o = new JsonObject();
                o.addProperty("serviceID", a.trip.id(a.stopIndex));
                o.addProperty("operator", str(a.route, "name"));
                o.addProperty("operatorCode", str(a.route, "id"));
                o.addProperty("platform", a.platform);
                o.addProperty("sta", hhmm(a.millis));
                o.addProperty("eta", expected(a.trip, a.millis));
                if (a.stopIndex < a.trip.stops.size() - 1) {
                    o.addProperty("std", hhmm(a.millis));
                    o.addProperty("etd", expected(a.trip, a.millis));
                }
                // origin and destination are lists of locations, as RailDepartures reads them.
                o.add("destination", railLocations(a.trip.stops.get(a.trip.stops.size() - 1)));
                o.add("origin", railLocations(a.trip.stops.get(0)));
                services.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("generatedAt", local(System.currentTimeMillis()));
            o.addProperty("locationName", str(stop, "name"));
            o.addProperty("crs", p[1]);
            o.add("trainServices", services);
            return ok(o);
        }
        if (p[0].equals("service")) {
            Trip trip = Trip.ofId(p[1]);
            if (trip == null) return notFound();
            int at = Integer.parseInt(p[1].split("_")[3]);
            JsonObject o = new JsonObject();
            o.addProperty("generatedAt", local(System.currentTimeMillis()));
            o.addProperty("locationName", str(trip.stops.get(at), "name"));
            o.addProperty("crs", str(trip.stops.get(at), "crs"));
            o.addProperty("operator", str(trip.route, "name"));
            o.addProperty("operatorCode", str(trip.route, "id"));
            o.addProperty("std", hhmm(trip.time(at)));
            o.addProperty("etd", expected(trip, trip.time(at)));
            JsonArray before = new JsonArray(), after = new JsonArray();
            for (int i = 0; i < trip.stops.size(); i++) {
                if (i == at) continue;
                JsonObject cp = new JsonObject();
                cp.addProperty("locationName", str(trip.stops.get(i), "name"));
                cp.addProperty("crs", str(trip.stops.get(i), "crs"));
                cp.addProperty("st", hhmm(trip.time(i)));
                cp.addProperty("et", expected(trip, trip.time(i)));
                cp.add("lat", trip.stops.get(i).get("lat"));
                cp.add("lng", trip.stops.get(i).get("lon"));
                (i < at ? before : after).add(cp);
            }
            JsonArray prev = new JsonArray(), next = new JsonArray();
            prev.add(wrap("callingPoint", before));
            next.add(wrap("callingPoint", after));
            o.add("previousCallingPoints", before.size() > 0 ? prev : null);
            o.add("subsequentCallingPoints", after.size() > 0 ? next : null);
            return ok(o);
        }
        return notFound();
    }

    /** "On time", or the scheduled time plus the schedule's delay (minutes) when it has one. */
    static String expected(Trip trip, long scheduled) {
        long delay = trip.schedule.has("delay") ? trip.schedule.get("delay").getAsLong() : 0;
        return delay > 0 ? hhmm(scheduled + delay * 60_000L) : "On time";
    }

    static JsonArray railLocations(JsonObject stop) {
        JsonObject o = new JsonObject();
        o.addProperty("locationName", str(stop, "name"));
        o.addProperty("crs", str(stop, "crs"));
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    static String hhmm(long millis) {
        return Instant.ofEpochMilli(millis).atZone(LONDON).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /** NextBus-style feed: predictions (stopId, or r and s), messages (a, r) and vehicleLocation (a, v). */
    static Answer umoiq(Map<String, String> q) {
        String command = q.getOrDefault("command", "");
        long now = System.currentTimeMillis();
        if (command.equals("predictions")) {
            JsonObject stop = q.containsKey("stopId") ? find("stops", "id", q.get("stopId")) : find("stops", "code", q.get("s"));
            // Predictions and their directions are always arrays, even with one element, and
            // routes with nothing due are left out. The NextBus JSON feed gives a lone element as
            // an object and lists a route with nothing due under dirTitleBecauseNoPredictions.
            JsonArray predictions = new JsonArray();
            if (stop != null) {
                Map<String, JsonObject> byRoute = new LinkedHashMap<>();
                for (Arrival a : arrivals(str(stop, "id"), 60 * 60)) {
                    if (q.containsKey("r") && !str(a.route, "id").equalsIgnoreCase(q.get("r"))) continue;
                    JsonObject pr = byRoute.computeIfAbsent(str(a.route, "id") + "|" + a.destination, k -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("routeTag", str(a.route, "id"));
                        o.addProperty("routeTitle", str(a.route, "name"));
                        o.addProperty("stopTitle", str(stop, "name"));
                        JsonObject dir = new JsonObject();
                        dir.addProperty("title", a.destination);
                        dir.add("prediction", new JsonArray());
                        JsonArray dirs = new JsonArray();
                        dirs.add(dir);
                        o.add("direction", dirs);
                        return o;
                    });
                    JsonObject p = new JsonObject();
                    p.addProperty("seconds", Math.max(0, (a.millis - now) / 1000));
                    p.addProperty("minutes", Math.max(0, (a.millis - now) / 60_000));
                    p.addProperty("epochTime", a.millis);
                    p.addProperty("vehicle", a.vehicle);
                    p.addProperty("dirTag", str(a.trip.route, "id") + "_" + a.trip.runIndex);
                    pr.getAsJsonArray("direction").get(0).getAsJsonObject().getAsJsonArray("prediction").add(p);
                }
                for (JsonObject o : byRoute.values()) predictions.add(o);
            }
            return ok(wrap("predictions", predictions));
        }
        if (command.equals("messages")) {
            SimpleDateFormatHolder f = new SimpleDateFormatHolder();
            Map<String, JsonArray> byRoute = new LinkedHashMap<>();
            for (JsonElement e : arr("routeMessages")) {
                JsonObject m = e.getAsJsonObject();
                if (q.containsKey("a") && m.has("a") && !str(m, "a").equalsIgnoreCase(q.get("a"))) continue;
                if (q.containsKey("r") && !List.of(q.get("r").split(",")).contains(str(m, "route"))) continue;
                JsonObject msg = new JsonObject();
                msg.addProperty("text", str(m, "text"));
                msg.addProperty("startBoundaryStr", f.format(m.has("start") ? m.get("start").getAsLong() : now - 3600_000L));
                msg.addProperty("endBoundaryStr", f.format(m.has("end") ? m.get("end").getAsLong() : now + 86_400_000L));
                byRoute.computeIfAbsent(str(m, "route"), k -> new JsonArray()).add(msg);
            }
            JsonArray routes = new JsonArray();
            for (Map.Entry<String, JsonArray> e : byRoute.entrySet()) {
                JsonObject r = new JsonObject();
                r.addProperty("tag", e.getKey());
                r.add("message", e.getValue());
                routes.add(r);
            }
            return ok(wrap("route", routes));
        }
        if (command.equals("vehicleLocation")) {
            Trip trip = tripOf(q.get("v"));
            if (trip == null) return ok(new JsonObject());
            int next = trip.nextStop();
            JsonObject at = trip.stops.get(Math.max(0, next - 1));
            JsonObject v = new JsonObject();
            v.addProperty("id", q.get("v"));
            v.addProperty("routeTag", str(trip.route, "id"));
            v.addProperty("dirTag", str(trip.route, "id") + "_" + trip.runIndex);
            v.add("lat", at.get("lat"));
            v.add("lon", at.get("lon"));
            v.addProperty("heading", degrees(str(at, "bearing")));
            return ok(wrap("vehicle", v));
        }
        return notFound();
    }

    /** The feed's own date text, "EEE, MMM dd HH:mm:ss zzz yyyy" in London time. */
    static final class SimpleDateFormatHolder {
        final java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE, MMM dd HH:mm:ss zzz yyyy", Locale.US);

        SimpleDateFormatHolder() {
            f.setTimeZone(java.util.TimeZone.getTimeZone(LONDON));
        }

        String format(long millis) {
            return f.format(new java.util.Date(millis));
        }
    }

    /** West Midlands: StopPoint/{id}/Arrivals as {"Predictions": {"Prediction": [...]}}. */
    static Answer tfwm(String path) {
        String[] p = path.substring(1).split("/");
        if (p.length != 3 || !p[0].equals("StopPoint") || !p[2].equals("Arrivals")) return notFound();
        JsonObject stop = find("stops", "id", p[1]);
        if (stop == null) return notFound();
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Arrival a : arrivals(str(stop, "id"), 60 * 60)) {
            JsonObject o = new JsonObject();
            o.addProperty("LineId", str(a.route, "id"));
            o.addProperty("LineName", str(a.route, "name"));
            o.addProperty("DestinationName", a.destination);
            o.addProperty("ExpectedArrival", Instant.ofEpochMilli(a.millis).toString());
            o.addProperty("PlatformName", a.platform);
            o.addProperty("TimeToStation", Math.max(0, (a.millis - now) / 1000));
            o.addProperty("Towards", a.towards);
            o.addProperty("VehicleId", a.vehicle);
            o.addProperty("currentLocation", a.location);
            list.add(o);
        }
        return ok(wrap("Predictions", wrap("Prediction", list)));
    }

    /** Dublin: {"results": [{route, destination, duetime}]}, duetime in whole minutes or "Due". */
    static Answer dublin(Map<String, String> q) {
        JsonObject stop = find("stops", "code", q.get("stopid"));
        JsonArray results = new JsonArray();
        long now = System.currentTimeMillis();
        if (stop != null) {
            for (Arrival a : arrivals(str(stop, "id"), 60 * 60)) {
                long min = Math.max(0, (a.millis - now) / 60_000);
                JsonObject o = new JsonObject();
                o.addProperty("route", str(a.route, "name"));
                o.addProperty("destination", a.destination);
                o.addProperty("duetime", min < 1 ? "Due" : String.valueOf(min));
                results.add(o);
            }
        }
        JsonObject o = new JsonObject();
        // The answer carries only errorcode, stopid and results, with three fields per result. The
        // RTPI answer also has errormessage, numberofresults and timestamp, and its results have
        // more fields, such as arrivaldatetime.
        o.addProperty("errorcode", stop == null ? "1" : "0");
        o.addProperty("stopid", q.getOrDefault("stopid", ""));
        o.add("results", results);
        return ok(o);
    }

    /** A user's tweets newest first ([{id, text}]), after since_id when given; an unknown user is Twitter's 404. */
    static Answer tweets(Map<String, String> q) {
        String user = q.getOrDefault("screen_name", "");
        long since = q.containsKey("since_id") ? Long.parseLong(q.get("since_id")) : 0;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr("tweets")) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "screen_name").equalsIgnoreCase(user)) found.add(t);
        }
        if (found.isEmpty()) {
            // An unknown user gets an empty errors list, whereas Twitter's 404 carries an error
            // object (code 34, "Sorry, that page does not exist.").
            Answer a = ok(wrap("errors", new JsonArray()));
            a.status = 404;
            return a;
        }
        // Every matching tweet is sent, with only id and text. Twitter's user_timeline returns 20
        // by default (count raises it) as full tweet objects, and it checks the request's
        // authentication, which is ignored here.
        found.sort(Comparator.comparingLong((JsonObject t) -> t.get("id").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject t : found) {
            if (t.get("id").getAsLong() <= since) continue;
            JsonObject o = new JsonObject();
            o.add("id", t.get("id"));
            o.add("text", t.get("text"));
            out.add(o);
        }
        return ok(out);
    }

    /** A stop's next buses by route: {"departures": {line: [{line, line_name, direction, expected_departure_date, best_departure_estimate}]}}, London time. */
    static Answer transportApi(String stopId) {
        JsonObject stop = find("stops", "id", stopId);
        if (stop == null) return notFound();
        JsonObject departures = new JsonObject();
        for (Arrival a : arrivals(str(stop, "id"), 60 * 60)) {
            ZonedDateTime at = Instant.ofEpochMilli(a.millis).atZone(LONDON);
            JsonObject o = new JsonObject();
            o.addProperty("line", str(a.route, "id"));
            o.addProperty("line_name", str(a.route, "name"));
            o.addProperty("direction", a.destination);
            o.addProperty("expected_departure_date", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            o.addProperty("best_departure_estimate", at.format(DateTimeFormatter.ofPattern("HH:mm")));
            if (!departures.has(str(a.route, "id"))) departures.add(str(a.route, "id"), new JsonArray());
            departures.getAsJsonArray(str(a.route, "id")).add(o);
        }
        // Only departures is sent, while TransportAPI's live answer also carries the stop's
        // atcocode, name and request_time.
        return ok(wrap("departures", departures));
    }

    /** A stop's next departures: Res.MultiNextDepartures.MultiNextDeparture[0].NextDepartures.Dep[{Transport{name, dir}, time}], local time. */
    static Answer transitBackend(Map<String, String> q) {
        JsonObject stop = find("stops", "id", q.get("id"));
        if (stop == null) return notFound();
        JsonArray deps = new JsonArray();
        for (Arrival a : arrivals(str(stop, "id"), 60 * 60)) {
            JsonObject transport = new JsonObject();
            transport.addProperty("name", str(a.route, "name"));
            transport.addProperty("dir", a.destination);
            JsonObject dep = new JsonObject();
            dep.add("Transport", transport);
            dep.addProperty("time", Instant.ofEpochMilli(a.millis).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            deps.add(dep);
        }
        JsonArray groups = new JsonArray();
        groups.add(wrap("NextDepartures", wrap("Dep", deps)));
        return ok(wrap("Res", wrap("MultiNextDepartures", wrap("MultiNextDeparture", groups))));
    }

    /** Edinburgh: function=getDorteNex (stopId1) and getJourneyTimes (busId, journeyId, stopId). */
    static Answer myBusTracker(Map<String, String> q) {
        long now = System.currentTimeMillis();
        if ("getDorteNex".equals(q.get("function"))) {
            JsonObject stop = find("stops", "id", q.get("stopId1"));
            Map<String, JsonObject> services = new LinkedHashMap<>();
            if (stop != null) {
                for (Arrival a : arrivals(str(stop, "id"), 120 * 60)) {
                    JsonObject service = services.computeIfAbsent(str(a.route, "id"), k -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("mnemoService", str(a.route, "name"));
                        o.addProperty("stopId", str(stop, "id"));
                        o.addProperty("serviceDisruption", false);
                        o.addProperty("busStopDisruption", false);
                        o.addProperty("serviceDiversion", false);
                        o.addProperty("globalDisruption", false);
                        o.add("timeDatas", new JsonArray());
                        return o;
                    });
                    JsonObject t = new JsonObject();
                    t.addProperty("journeyId", a.trip.id(a.stopIndex));
                    t.addProperty("busId", a.vehicle);
                    t.addProperty("nameDest", a.destination);
                    t.addProperty("minutes", Math.max(0, (a.millis - now) / 60_000));
                    t.addProperty("reliability", "T");
                    service.getAsJsonArray("timeDatas").add(t);
                }
            }
            JsonArray list = new JsonArray();
            for (JsonObject o : services.values()) list.add(o);
            return ok(wrap("dorteNex", list));
        }
        if ("getJourneyTimes".equals(q.get("function"))) {
            Trip trip = Trip.ofId(q.get("journeyId"));
            if (trip == null) trip = tripOf(q.get("busId"));
            JsonArray datas = new JsonArray();
            for (int i = trip == null ? 0 : trip.nextStop(); trip != null && i < trip.stops.size(); i++) {
                JsonObject t = new JsonObject();
                t.addProperty("stopId", str(trip.stops.get(i), "id"));
                t.addProperty("stopName", str(trip.stops.get(i), "name"));
                t.addProperty("reliability", "T");
                t.addProperty("time", hhmm(trip.time(i)));
                datas.add(t);
            }
            JsonArray jt = new JsonArray();
            jt.add(wrap("journeyTimeDatas", datas));
            return ok(wrap("journeyTimes", jt));
        }
        return notFound();
    }

    /** Reading's SIRI stop monitoring (api/siri/sm, location) as XML and live journeys (vehicle, route) as JSON. */
    static Answer ods(String path, Map<String, String> q) {
        if (path.equals("/api/siri/sm")) {
            JsonObject stop = find("stops", "id", q.get("location"));
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Siri version=\"1.3\"><ServiceDelivery>")
                    .append("<StopMonitoringDelivery version=\"1.3\">");
            for (Arrival a : stop == null ? new ArrayList<Arrival>() : arrivals(str(stop, "id"), 60 * 60)) {
                sb.append("<MonitoredStopVisit><ItemIdentifier>").append(esc(a.trip.id(a.stopIndex)))
                        .append("</ItemIdentifier><MonitoredVehicleJourney><LineRef>").append(esc(str(a.route, "id")))
                        .append("</LineRef><PublishedLineName>").append(esc(str(a.route, "name")))
                        .append("</PublishedLineName><DestinationName>").append(esc(a.destination))
                        .append("</DestinationName><Monitored>true</Monitored><VehicleRef>RB-").append(esc(a.vehicle))
                        .append("</VehicleRef><MonitoredCall><AimedArrivalTime>").append(f.format(new java.util.Date(a.millis)))
                        .append("</AimedArrivalTime></MonitoredCall></MonitoredVehicleJourney></MonitoredStopVisit>");
            }
            return text("text/xml; charset=utf-8", sb.append("</StopMonitoringDelivery></ServiceDelivery></Siri>").toString());
        }
        if (path.equals("/api/liveJourneys")) {
            Trip trip = tripOf(q.get("vehicle"));
            JsonArray rows = new JsonArray();
            if (trip != null && (!q.containsKey("route") || str(trip.route, "id").equalsIgnoreCase(q.get("route"))
                    || str(trip.route, "name").equalsIgnoreCase(q.get("route")))) {
                JsonArray visits = new JsonArray();
                for (int i = trip.nextStop(); i < trip.stops.size(); i++) {
                    JsonObject v = new JsonObject();
                    v.addProperty("Location", str(trip.stops.get(i), "id"));
                    v.addProperty("LocationName", str(trip.stops.get(i), "name"));
                    v.addProperty("ArrivalTime", Instant.ofEpochMilli(trip.time(i)).atZone(LONDON).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    visits.add(v);
                }
                JsonObject row = new JsonObject();
                row.addProperty("vehicle", q.get("vehicle"));
                row.addProperty("route", str(trip.route, "name"));
                row.add("visits", visits);
                rows.add(row);
            }
            return ok(rows);
        }
        return notFound();
    }

    // ---------------------------------------------------------------- schedule

    /**
     * One trip of a schedule entry {route, run, first "HH:mm", last "HH:mm", every minutes,
     * stopMinutes, vehicles}: it leaves the run's first stop at first + k * every on London time and
     * reaches stop i stopMinutes * i later.
     */
    static final class Trip {
        final int scheduleIndex, runIndex;
        final long start;
        final int k;
        final JsonObject schedule, route, run;
        final List<JsonObject> stops = new ArrayList<>();

        Trip(int scheduleIndex, long dayStart, int k) {
            this.scheduleIndex = scheduleIndex;
            this.schedule = arr("schedule").get(scheduleIndex).getAsJsonObject();
            this.route = find("routes", "id", str(schedule, "route"));
            this.runIndex = schedule.has("run") ? schedule.get("run").getAsInt() : 0;
            this.run = runOf(schedule);
            this.k = k;
            this.start = dayStart + (minutes(str(schedule, "first")) + (long) k * every(schedule)) * 60_000L;
            for (JsonElement id : run.getAsJsonArray("stops")) {
                JsonObject stop = find("stops", "id", id.getAsString());
                if (stop != null) stops.add(stop);
            }
        }

        long time(int stopIndex) {
            return start + stopIndex * stopMinutes(schedule) * 60_000L;
        }

        String vehicle() {
            JsonArray v = schedule.getAsJsonArray("vehicles");
            return v != null && v.size() > 0 ? v.get(k % v.size()).getAsString() : str(route, "id") + "-" + scheduleIndex + "-" + k;
        }

        /** The first stop not yet reached. */
        int nextStop() {
            long now = System.currentTimeMillis();
            for (int i = 0; i < stops.size(); i++) if (time(i) >= now) return i;
            return stops.size();
        }

        String id(int stopIndex) {
            return scheduleIndex + "_" + (start - (long) k * every(schedule) * 60_000L - minutes(str(schedule, "first")) * 60_000L)
                    + "_" + k + "_" + stopIndex;
        }

        static Trip ofId(String id) {
            try {
                String[] p = id.split("_");
                int s = Integer.parseInt(p[0]);
                if (s < 0 || s >= arr("schedule").size()) return null;
                Trip t = new Trip(s, Long.parseLong(p[1]), Integer.parseInt(p[2]));
                return Integer.parseInt(p[3]) < t.stops.size() && t.k <= trips(t.schedule) ? t : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        Arrival arrivalAt(int i) {
            Arrival a = new Arrival();
            a.trip = this;
            a.route = route;
            a.stop = stops.get(i);
            a.stopIndex = i;
            a.line = str(route, "name");
            a.destination = str(run, "destn");
            a.towards = i + 1 < stops.size() ? str(stops.get(i + 1), "name") : "";
            a.platform = run.has("platform") ? str(run, "platform") : "";
            a.vehicle = vehicle();
            a.millis = time(i);
            int next = nextStop();
            a.location = next == 0 ? "At " + str(run, "startn") : next > i ? "At " + str(a.stop, "name")
                    : "Between " + str(stops.get(next - 1), "name") + " and " + str(stops.get(next), "name");
            return a;
        }

        /** The trip of a schedule entry leaving the given stop at or after a time. */
        static Trip departingAfter(JsonObject s, int stopIndex, long when) {
            int si = indexOfSchedule(s);
            for (long day : days(when)) {
                long base = day + (minutes(str(s, "first")) + stopIndex * stopMinutes(s)) * 60_000L;
                long k = Math.max(0, (when - base + every(s) * 60_000L - 1) / (every(s) * 60_000L));
                if (k <= trips(s)) return new Trip(si, day, (int) k);
            }
            return null;
        }

        /** The last trip of a schedule entry reaching the given stop by a time. */
        static Trip arrivingBy(JsonObject s, int stopIndex, long when) {
            int si = indexOfSchedule(s);
            long[] ds = days(when);
            for (int i = ds.length - 1; i >= 0; i--) {
                long base = ds[i] + (minutes(str(s, "first")) + stopIndex * stopMinutes(s)) * 60_000L;
                if (when < base) continue;
                long k = Math.min(trips(s), (when - base) / (every(s) * 60_000L));
                return new Trip(si, ds[i], (int) k);
            }
            return null;
        }
    }

    static final class Arrival {
        Trip trip;
        JsonObject route, stop;
        int stopIndex;
        String line, destination, vehicle, platform, towards, location;
        long millis;

        JsonObject tflJson() {
            long now = System.currentTimeMillis();
            JsonObject o = new JsonObject();
            o.addProperty("$type", "Tfl.Api.Presentation.Entities.Prediction, Tfl.Api.Presentation.Entities");
            o.addProperty("id", trip.id(stopIndex));
            o.addProperty("operationType", 1);
            o.addProperty("vehicleId", vehicle);
            o.addProperty("naptanId", str(stop, "id"));
            o.addProperty("stationName", str(stop, "name"));
            o.addProperty("lineId", str(route, "id").toLowerCase(Locale.ROOT));
            o.addProperty("lineName", line);
            o.addProperty("platformName", platform.isEmpty() ? str(stop, "indicator") : platform);
            o.addProperty("direction", direction(trip.run, trip.runIndex));
            o.addProperty("bearing", degrees(str(stop, "bearing")));
            o.addProperty("destinationNaptanId", trip.stops.isEmpty() ? "" : str(trip.stops.get(trip.stops.size() - 1), "id"));
            o.addProperty("destinationName", destination);
            o.addProperty("timestamp", Instant.ofEpochMilli(now).toString());
            o.addProperty("timeToStation", Math.max(0, (millis - now) / 1000));
            o.addProperty("currentLocation", location);
            o.addProperty("towards", towards);
            o.addProperty("expectedArrival", Instant.ofEpochMilli(millis).toString());
            o.addProperty("modeName", route.has("mode") ? str(route, "mode") : "bus");
            return o;
        }
    }

    /** Arrivals at a stop within the next `window` seconds, soonest first. */
    static List<Arrival> arrivals(String stopId, long window) {
        long now = System.currentTimeMillis();
        List<Arrival> out = new ArrayList<>();
        JsonArray schedule = arr("schedule");
        for (int si = 0; si < schedule.size(); si++) {
            JsonObject s = schedule.get(si).getAsJsonObject();
            JsonObject run = runOf(s);
            int idx = run == null ? -1 : indexOf(run, stopId);
            if (idx < 0) continue;
            long every = every(s) * 60_000L;
            for (long day : days()) {
                long base = day + (minutes(str(s, "first")) + idx * stopMinutes(s)) * 60_000L;
                long k0 = Math.max(0, (now - base + every - 1) / every);
                for (long k = k0; k <= trips(s) && base + k * every <= now + window * 1000; k++) {
                    Trip trip = new Trip(si, day, (int) k);
                    out.add(trip.arrivalAt(trip.stops.indexOf(find("stops", "id", stopId))));
                }
            }
        }
        out.sort(Comparator.comparingLong(a -> a.millis));
        return out;
    }

    /** The trip a vehicle is on now, or its next one within the hour. */
    static Trip tripOf(String vehicle) {
        if (vehicle == null) return null;
        long now = System.currentTimeMillis();
        Trip best = null;
        JsonArray schedule = arr("schedule");
        for (int si = 0; si < schedule.size(); si++) {
            JsonObject s = schedule.get(si).getAsJsonObject();
            if (runOf(s) == null) continue;
            for (long day : days()) {
                for (int k = 0; k <= trips(s); k++) {
                    Trip t = new Trip(si, day, k);
                    if (t.stops.isEmpty() || !t.vehicle().equalsIgnoreCase(vehicle)) continue;
                    if (t.time(t.stops.size() - 1) < now || t.start > now + 3600_000L) continue;
                    if (best == null || t.start < best.start) best = t;
                }
            }
        }
        return best;
    }

    static JsonObject runOf(JsonObject s) {
        JsonObject route = find("routes", "id", str(s, "route"));
        if (route == null) return null;
        JsonArray runs = route.getAsJsonArray("runs");
        int r = s.has("run") ? s.get("run").getAsInt() : 0;
        return r < runs.size() ? runs.get(r).getAsJsonObject() : null;
    }

    static int indexOfSchedule(JsonObject s) {
        JsonArray schedule = arr("schedule");
        for (int i = 0; i < schedule.size(); i++) if (schedule.get(i) == s) return i;
        return -1;
    }

    /** Midnight in London yesterday and today, so trips after midnight of last evening's run count. */
    static long[] days() {
        return days(System.currentTimeMillis());
    }

    /** Midnight in London the day before a time and on its day. */
    static long[] days(long at) {
        ZonedDateTime today = Instant.ofEpochMilli(at).atZone(LONDON).toLocalDate().atStartOfDay(LONDON);
        return new long[]{today.minusDays(1).toInstant().toEpochMilli(), today.toInstant().toEpochMilli()};
    }

    static long every(JsonObject s) {
        return Math.max(1, s.has("every") ? s.get("every").getAsLong() : 10);
    }

    static long stopMinutes(JsonObject s) {
        return s.has("stopMinutes") ? s.get("stopMinutes").getAsLong() : 2;
    }

    /** The last departure in minutes after midnight; a last time before the first runs past midnight. */
    static long lastMinutes(JsonObject s) {
        long first = minutes(str(s, "first")), last = minutes(s.has("last") ? str(s, "last") : "23:59");
        return last < first ? last + 1440 : last;
    }

    static long trips(JsonObject s) {
        return (lastMinutes(s) - minutes(str(s, "first"))) / every(s);
    }

    static long minutes(String hhmm) {
        if (hhmm.isEmpty()) return 0;
        String[] p = hhmm.split(":");
        return Long.parseLong(p[0]) * 60 + Long.parseLong(p[1]);
    }

    // ---------------------------------------------------------------- upload

    /** Stores each multipart file part and answers [{"imgurl": ...}] in the order received. */
    static Answer upload(HttpExchange ex, String host) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || !ct.contains("boundary=")) return new Answer(400, "");
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
        byte[] body = readAll(ex.getRequestBody());
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        JsonArray out = new JsonArray();
        int pos = latin.indexOf(boundary);
        while (pos >= 0) {
            int headStart = pos + boundary.length() + 2;
            int headEnd = latin.indexOf("\r\n\r\n", headStart);
            int next = latin.indexOf("\r\n" + boundary, headEnd < 0 ? headStart : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = latin.substring(headStart, headEnd);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0) {
                String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                String stored = System.currentTimeMillis() + "-" + uploads.size() + "-" + name;
                byte[] part = new byte[next - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, part, 0, part.length);
                uploads.put(stored, part);
                out.add(wrap("imgurl", new com.google.gson.JsonPrimitive("https://" + host + "/ru/uploads/" + stored)));
            }
            pos = next + 2;
        }
        return ok(out);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    static JsonArray arr(String key) {
        JsonObject d = data;
        return d != null && d.has(key) ? d.getAsJsonArray(key) : new JsonArray();
    }

    static JsonObject find(String key, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : arr(key)) {
            if (str(e.getAsJsonObject(), field).equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    static List<JsonObject> filter(JsonArray a, String q, String... fields) {
        List<JsonObject> out = new ArrayList<>();
        String s = q.toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return out;
        for (JsonElement e : a) {
            for (String f : fields) {
                if (str(e.getAsJsonObject(), f).toLowerCase(Locale.ROOT).contains(s)) {
                    out.add(e.getAsJsonObject());
                    break;
                }
            }
        }
        return out;
    }

    static List<JsonObject> byDistance(JsonArray a, double lat, double lon, String latKey, String lonKey) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        out.sort(Comparator.comparingDouble(o -> metres(lat, lon, o.get(latKey).getAsDouble(), o.get(lonKey).getAsDouble())));
        return out;
    }

    static JsonArray toArray(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static double d(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6_371_000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
