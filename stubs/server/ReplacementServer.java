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
 * Answers every host of the hosts file (tools/server-hosts) on 127.0.0.1 ports 80 (http) and 443
 * (https, certificate from {@link #KEYSTORE}, made by tools/server-keys.sh). Every answer is computed
 * from the data file given to {@link #start(File)}: see stubs/server/sample-data.json for its form.
 * Paths that the real service doesn't know answer 404; unknown ids answer as the real service does.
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
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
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
        if (KEYSTORE.isFile() && TRUSTSTORE.isFile()) return;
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
            byte[] body = a.body.getBytes(StandardCharsets.UTF_8);
            if (a.bytes != null) body = a.bytes;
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
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body = "";
        byte[] bytes;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static Answer ok(JsonElement e) {
        return new Answer(200, new Gson().toJson(e));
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
            case "stopfeed.example":
                if (path.equals("/ru/index.php") && ex.getRequestMethod().equals("POST")) {
                    return upload(ex, host);
                }
                if (path.startsWith("/ru/uploads/") && uploads.containsKey(path.substring(12))) {
                    Answer a = new Answer(200, "");
                    a.bytes = uploads.get(path.substring(12));
                    a.type = "image/jpeg";
                    return a;
                }
                return notFound();
            case "fb.ridetracker.example":
                return list("reportOptions");
            case "msg.stopnotes.example":
                return list("messages");
            case "ridetracker.example":
                if (path.equals("/offers/check.php")) return list("offers");
                return notFound();
            default:
                return notFound();
        }
    }

    static Answer list(String key) {
        return ok(arr(key));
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
                String s = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement e : arr("stops")) {
                    JsonObject o = e.getAsJsonObject();
                    if (!s.isEmpty() && (str(o, "name").toLowerCase(Locale.ROOT).contains(s)
                            || str(o, "code").equalsIgnoreCase(s) || str(o, "id").equalsIgnoreCase(s))) {
                        found.add(o);
                    }
                }
                if (q.containsKey("lt") && q.containsKey("lg")) {
                    found = byDistance(toArray(found), d(q.get("lt")), d(q.get("lg")), "lat", "lon");
                }
                JsonArray m = new JsonArray();
                for (JsonObject o : found) m.add(stopJson(o));
                return ok(wrap("m", m));
            }
            case "/stops-v2/getid": {
                JsonArray m = new JsonArray();
                for (JsonElement e : arr("stops")) {
                    if (str(e.getAsJsonObject(), "code").equals(q.get("stopcode"))) m.add(stopJson(e.getAsJsonObject()));
                }
                return ok(wrap("m", m));
            }
            case "/route-v2/search": {
                String s = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JsonArray r = new JsonArray();
                for (JsonElement e : arr("routes")) {
                    JsonObject o = e.getAsJsonObject();
                    if (s.isEmpty() || !str(o, "name").toLowerCase(Locale.ROOT).startsWith(s)) continue;
                    JsonObject x = new JsonObject();
                    x.addProperty("rid", str(o, "id"));
                    x.addProperty("a", q.getOrDefault("a", "tfl"));
                    x.addProperty("aid", str(o, "id"));
                    x.addProperty("src", q.getOrDefault("src", "tfl"));
                    JsonArray runs = new JsonArray();
                    for (JsonElement run : o.getAsJsonArray("runs")) runs.add(runJson(run.getAsJsonObject()));
                    x.add("run", runs);
                    r.add(x);
                }
                return ok(wrap("r", r));
            }
            case "/route-v2/route-nb":
            case "/route-v2/routedata": {
                JsonObject route = find("routes", "id", q.containsKey("rid") ? q.get("rid") : q.get("id"));
                if (route == null) return ok(new JsonObject());
                JsonObject r = new JsonObject();
                r.addProperty("c0", str(route, "colour"));
                r.addProperty("c1", str(route, "textColour"));
                JsonArray groups = new JsonArray();
                JsonArray runs = new JsonArray();
                for (JsonElement run : route.getAsJsonArray("runs")) {
                    JsonArray stops = new JsonArray();
                    for (JsonElement id : run.getAsJsonObject().getAsJsonArray("stops")) {
                        JsonObject stop = find("stops", "id", id.getAsString());
                        if (stop != null) stops.add(stopJson(stop));
                    }
                    groups.add(wrap("stops", stops));
                    runs.add(runJson(run.getAsJsonObject()));
                }
                r.add("stops", groups);
                r.add("run", runs);
                return ok(wrap("r", r));
            }
            case "/cams/nearest":
            case "/cams/search": {
                List<JsonObject> cams;
                if (path.endsWith("nearest")) {
                    cams = byDistance(arr("cameras"), d(q.get("lt")), d(q.get("lg")), "lat", "lng");
                } else {
                    cams = filter(arr("cameras"), q.getOrDefault("q", ""), "location", "corridor");
                }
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
                if (!q.containsKey("lt") || !q.containsKey("lg")) return list("regions");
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
                return notFound();
        }
    }

    /** A stop in the backend's short keys, as TflApi.parseNearestResponse and getTflLocation read them. */
    static JsonObject stopJson(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("i", str(s, "code"));
        o.addProperty("id", str(s, "id"));
        o.addProperty("n", str(s, "name"));
        o.addProperty("lt", s.get("lat").getAsString());
        o.addProperty("lg", s.get("lon").getAsString());
        o.addProperty("b", str(s, "bearing"));
        o.addProperty("t", str(s, "towards"));
        o.addProperty("s", str(s, "indicator"));
        o.addProperty("src", s.has("src") ? str(s, "src") : "tfl");
        o.addProperty("a", s.has("a") ? str(s, "a") : "tfl");
        o.addProperty("m", s.has("mode") ? str(s, "mode") : "bus");
        JsonArray r = new JsonArray();
        if (s.has("routes")) {
            for (JsonElement id : s.getAsJsonArray("routes")) {
                JsonObject route = find("routes", "id", id.getAsString());
                JsonObject x = new JsonObject();
                x.addProperty("id", id.getAsString());
                x.addProperty("n", route != null ? str(route, "name") : id.getAsString());
                if (route != null && route.has("colour")) x.addProperty("c0", str(route, "colour"));
                if (route != null && route.has("textColour")) x.addProperty("c1", str(route, "textColour"));
                r.add(x);
            }
        }
        // The backend sends the route list as text holding a JSON array (TransitUtils.parseRoutes).
        o.addProperty("r", r.toString());
        return o;
    }

    static JsonObject runJson(JsonObject run) {
        JsonObject o = new JsonObject();
        o.addProperty("n", str(run, "n"));
        o.addProperty("startn", str(run, "startn"));
        o.addProperty("destn", str(run, "destn"));
        return o;
    }

    // ---------------------------------------------------------------- c.ridetracker.example

    static Answer appContent(String path, Map<String, String> q) {
        switch (path) {
            case "/su/":
                return ok(lineStatuses(q.getOrDefault("line", "")));
            case "/disruption": {
                JsonArray out = new JsonArray();
                for (JsonElement e : arr("disruptions")) {
                    JsonObject o = e.getAsJsonObject();
                    if (!o.has("stop") || str(o, "stop").equals(q.get("stop"))) out.add(o);
                }
                return ok(wrap("disruptions", out));
            }
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- api.tfl.gov.uk

    static Answer tfl(String path, Map<String, String> q) {
        String[] p = path.substring(1).split("/");
        if (p.length == 3 && p[0].equals("StopPoint") && p[2].equals("Arrivals")) {
            JsonObject stop = find("stops", "id", p[1]);
            if (stop == null) return tflNotFound("The following stop point is not recognised: " + p[1]);
            JsonArray out = new JsonArray();
            for (Arrival a : arrivals(p[1], 30 * 60)) out.add(a.tflJson(stop));
            return ok(out);
        }
        if (p.length == 1 && p[0].equals("BikePoint")) {
            double lat = d(q.get("lat")), lon = d(q.get("lon"));
            double radius = q.containsKey("radius") ? d(q.get("radius")) : 500;
            JsonArray places = new JsonArray();
            for (JsonObject dock : byDistance(arr("docks"), lat, lon, "lat", "lon")) {
                double dist = metres(lat, lon, dock.get("lat").getAsDouble(), dock.get("lon").getAsDouble());
                if (dist <= radius) places.add(dockJson(dock, dist));
            }
            JsonObject o = new JsonObject();
            o.addProperty("$type", "Tfl.Api.Presentation.Entities.PlacesResponse, Tfl.Api.Presentation.Entities");
            o.add("places", places);
            return ok(o);
        }
        if (p.length == 2 && p[0].equals("BikePoint") && p[1].equals("Search")) {
            JsonArray out = new JsonArray();
            for (JsonObject dock : filter(arr("docks"), q.getOrDefault("query", ""), "name")) out.add(dockJson(dock, -1));
            return ok(out);
        }
        if (p.length == 2 && p[0].equals("BikePoint")) {
            JsonObject dock = find("docks", "id", p[1]);
            return dock == null ? tflNotFound("Could not find BikePoint " + p[1]) : ok(dockJson(dock, -1));
        }
        if (p.length >= 3 && p[0].equalsIgnoreCase("line")) {
            // line/{ids}/status, line/mode/{modes}/status, line/{ids}/Status/{from}/to/{to}
            return ok(lineStatuses(p[1].equals("mode") ? p[1] + "/" + p[2] : p[1]));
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
     * The lines named by the path ("mode/tube,dlr" or "victoria,central") in the array form that
     * TflApi.getStatusUpdates reads.
     */
    static JsonArray lineStatuses(String which) {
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

    // ---------------------------------------------------------------- countdown.api.tfl.gov.uk

    /** Line-per-array text: [4,version,now], then [1,line,destination,registration,estimatedMillis] and messages [2,priority,text,start,expire]. */
    static Answer countdown(Map<String, String> q) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("[4,\"1.0\",").append(now).append("]\r\n");
        if (q.containsKey("RegistrationNumber")) {
            String reg = q.get("RegistrationNumber");
            for (JsonElement e : arr("stops")) {
                JsonObject stop = e.getAsJsonObject();
                for (Arrival a : arrivals(str(stop, "id"), 60 * 60)) {
                    if (!a.vehicle.equalsIgnoreCase(reg)) continue;
                    sb.append(json(1, str(stop, "name"), str(stop, "code"), str(stop, "bearing"), str(stop, "indicator"),
                            stop.get("lat").getAsDouble(), stop.get("lon").getAsDouble(), a.line, a.millis)).append("\r\n");
                }
            }
            return new Answer(200, sb.toString());
        }
        JsonObject stop = null;
        if (q.containsKey("StopCode1")) stop = find("stops", "code", q.get("StopCode1"));
        if (q.containsKey("StopCode2")) stop = find("stops", "code2", q.get("StopCode2"));
        if (stop != null) {
            for (Arrival a : arrivals(str(stop, "id"), 30 * 60)) {
                sb.append(json(1, a.line, a.destination, a.vehicle, a.millis)).append("\r\n");
            }
            for (JsonElement e : arr("stopMessages")) {
                JsonObject m = e.getAsJsonObject();
                if (!str(m, "stop").equals(str(stop, "id"))) continue;
                sb.append(json(2, m.has("priority") ? m.get("priority").getAsInt() : 1, str(m, "text"),
                        now - 3600_000L, now + 86_400_000L)).append("\r\n");
            }
        }
        Answer a = new Answer(200, sb.toString());
        a.type = "application/json; charset=utf-8";
        return a;
    }

    static String json(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof Number) a.add((Number) v);
            else a.add(String.valueOf(v));
        }
        return a.toString();
    }

    // ---------------------------------------------------------------- schedule

    static final class Arrival {
        String line, destination, vehicle, platform, towards;
        long millis;

        JsonObject tflJson(JsonObject stop) {
            long now = System.currentTimeMillis();
            JsonObject o = new JsonObject();
            o.addProperty("$type", "Tfl.Api.Presentation.Entities.Prediction, Tfl.Api.Presentation.Entities");
            o.addProperty("id", String.valueOf((vehicle + millis).hashCode()));
            o.addProperty("vehicleId", vehicle);
            o.addProperty("naptanId", str(stop, "id"));
            o.addProperty("stationName", str(stop, "name"));
            o.addProperty("lineId", line.toLowerCase(Locale.ROOT));
            o.addProperty("lineName", line);
            o.addProperty("platformName", platform);
            o.addProperty("destinationName", destination);
            o.addProperty("towards", towards);
            o.addProperty("timeToStation", Math.max(0, (millis - now) / 1000));
            o.addProperty("currentLocation", "");
            o.addProperty("expectedArrival", Instant.ofEpochMilli(millis).toString());
            o.addProperty("timestamp", Instant.ofEpochMilli(now).toString());
            o.addProperty("modeName", str(stop, "mode").isEmpty() ? "bus" : str(stop, "mode"));
            return o;
        }
    }

    /**
     * Arrivals at a stop within the next `window` seconds, sorted by time. Each schedule entry
     * {stop, line, destination, vehicle, first "HH:mm", last "HH:mm", every minutes} runs on London
     * time, so the counts go down with the clock.
     */
    static List<Arrival> arrivals(String stopId, long window) {
        long now = System.currentTimeMillis();
        List<Arrival> out = new ArrayList<>();
        ZonedDateTime today = LocalDate.now(LONDON).atStartOfDay(LONDON);
        for (JsonElement e : arr("schedule")) {
            JsonObject s = e.getAsJsonObject();
            if (!str(s, "stop").equals(stopId)) continue;
            long every = Math.max(1, s.has("every") ? s.get("every").getAsLong() : 10) * 60_000L;
            for (ZonedDateTime day : new ZonedDateTime[]{today.minusDays(1), today}) {
                long first = day.toInstant().toEpochMilli() + minutes(s.has("first") ? str(s, "first") : "00:00") * 60_000L;
                long last = day.toInstant().toEpochMilli() + minutes(s.has("last") ? str(s, "last") : "23:59") * 60_000L;
                if (last < first) last += 86_400_000L;
                long t = first;
                if (now > t) t += ((now - t + every - 1) / every) * every;
                int n = 0;
                for (; t <= last && t <= now + window * 1000; t += every) {
                    Arrival a = new Arrival();
                    a.line = str(s, "line");
                    a.destination = str(s, "destination");
                    a.platform = s.has("platform") ? str(s, "platform") : "";
                    a.towards = s.has("towards") ? str(s, "towards") : "";
                    a.vehicle = s.has("vehicles") ? s.getAsJsonArray("vehicles").get(n % s.getAsJsonArray("vehicles").size()).getAsString()
                            : str(s, "line") + "-" + ((t / every) % 100);
                    a.millis = t;
                    out.add(a);
                    n++;
                }
            }
        }
        out.sort(Comparator.comparingLong(a -> a.millis));
        return out;
    }

    static long minutes(String hhmm) {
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
