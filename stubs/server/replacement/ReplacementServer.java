// Replacement for the app's weather, location and radar servers (weather, station list, weather reports, location info and search, radar capabilities and tiles), plain JDK HTTP on 127.0.0.1.
package replacement;

import static replacement.Json.num;
import static replacement.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import replacement.Places.Place;
import replacement.Places.Station;

/**
 * GET /weather?request=current|forecast|nowcasting&location=gn:ID[&provider=P][&station=S]
 * GET /weather?request=station_list&lat=..&lon=.. (or &location=gn:ID)
 * GET|POST /weather?request=report&location=gn:ID (or lat/lon)
 * GET /location?request=info&id=gn:ID|ID|auto (or &lat=..&lon=..)
 * GET /location?request=search&query=PREFIX[&max=N]
 * GET /radar/capabilities?category=C&api=N, GET /radar/tile/TIME/Z/X/Y.png (see Radar)
 * Other parameters are ignored. A request the server cannot answer gets HTTP 200 with
 * {"result":"failure","error":{"$t":"..."}}, which the client's JsonDownloadTask turns into an error.
 */
public final class ReplacementServer {
    /** Coordinates further than this from every place count as an unknown location. */
    private static final double NEAR_KM = 500, STATION_KM = 200;
    private static final Set<String> OBSERVING = Set.of("metar", "nws");
    /** The country whose places get the nws forecast when the request names no provider. */
    private static final String USA = "6252001";

    private final HttpServer http;
    /** The landscape API, GET /api/landscape/ID and POST /api/landscape/ID/like|dislike (user=U; see Landscapes). */
    private final Landscapes landscapes;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Places places;

    /** Answered as {"result":"failure"} with HTTP 200. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    private ReplacementServer(int port, Places places) throws IOException {
        this.landscapes = new Landscapes(places.all);
        this.places = places;
        Radar.tile(places.all, "/0/0/0/0", 0); // loads the PNG writer before the first request
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ReplacementServer start(int port, Path dataFile) {
        try {
            return new ReplacementServer(port, Places.load(dataFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** PORT DATA_FILE [SECONDS]: prints the port, serves until stdin ends or SECONDS pass. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ReplacementServer PORT DATA_FILE [SECONDS]");
            System.exit(2);
        }
        ReplacementServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println(server.getPort());
        System.out.flush();
        CountDownLatch done = new CountDownLatch(1);
        boolean timed = args.length > 2;
        // A background job's stdin is /dev/null, which ends at once; with a time limit it is not watched.
        if (!timed || !stdinIsDevNull()) {
            Thread reader = new Thread(() -> {
                try (InputStream in = System.in) {
                    byte[] buffer = new byte[256];
                    while (in.read(buffer) != -1) {
                        // discard
                    }
                } catch (IOException ignored) {
                    // treated as the end of stdin
                }
                done.countDown();
            }, "stdin-watch");
            reader.setDaemon(true);
            reader.start();
        }
        if (timed) done.await((long) (Double.parseDouble(args[2]) * 1000), TimeUnit.MILLISECONDS);
        else done.await();
        server.stop();
    }

    private static boolean stdinIsDevNull() {
        try {
            return Paths.get("/dev/stdin").toRealPath().equals(Paths.get("/dev/null"));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                bodyParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).forEach(q::putIfAbsent);
            }
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            long now = System.currentTimeMillis();
            if (path.contains("/radar/tile/")) {
                radarTile(ex, path, now);
                return;
            }
            if (path.endsWith("/radar/capabilities")) {
                answer = Radar.capabilities(q, "http://" + ex.getRequestHeaders().getFirst("Host")
                        + path.substring(0, path.length() - "/capabilities".length()), now);
            } else if (path.endsWith("/weather")) {
                answer = weather(q, now);
            } else if (path.endsWith("/location")) {
                answer = location(q, ex.getRemoteAddress().getAddress(), now);
            } else if (path.contains("/api/landscape/")) {
                answer = landscapes.answer(path, q);
                if (answer == null) {
                    status = 404;
                    answer = failure("unknown landscape request " + path);
                }
            } else {
                status = 404;
                answer = failure("unknown path " + path);
            }
        } catch (Failure e) {
            answer = failure(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = failure("server error: " + e);
        }
        byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void radarTile(HttpExchange ex, String path, long now) throws IOException {
        byte[] png = Radar.tile(places.all, path, now);
        int status = png == null ? 404 : 200;
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "image/png" : "text/plain");
        ex.sendResponseHeaders(status, png == null ? -1 : png.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (png != null) out.write(png);
        }
    }

    /** Both error forms the client's checkForError knows: "result":"failure" and an "error" node with "$t". */
    private static Map<String, Object> failure(String message) {
        return obj("result", "failure", "error", obj("$t", message));
    }

    // ---- /weather

    private Object weather(Map<String, String> q, long now) {
        String request = q.getOrDefault("request", "");
        if (request.startsWith("report")) return report(q, now);
        if (request.equals("station_list")) return stationList(q);
        Place p = knownPlace(q.get("location"));
        String provider = q.getOrDefault("provider", switch (request) {
            case "current" -> "metar";
            case "forecast" -> p.countryId().equals(USA) ? "nws" : "yrno";
            case "nowcasting" -> "foreca-nowcasting";
            default -> throw new Failure("unknown request \"" + request + "\"");
        });
        if (!p.readings().containsKey(provider)) throw new Failure("provider " + provider + " has no data for gn:" + p.id());
        Map<String, Object> weather;
        Map<String, Object> nowcasting = null;
        int maxAge;
        switch (request) {
            case "current" -> {
                String stationId = q.get("station");
                Station station = stationId == null || stationId.isEmpty()
                        ? (OBSERVING.contains(provider) ? p.defaultStation() : null) : nearStation(p, stationId);
                if (station == null && stationId != null && !stationId.isEmpty()) {
                    throw new Failure("unknown station " + stationId + " for gn:" + p.id());
                }
                weather = Weather.current(p, provider, station, now);
                String flag = q.get("nowcasting");
                boolean withNowcasting = provider.equals("foreca-nowcasting")
                        || flag != null && !flag.equals("false") && !flag.equals("0");
                if (withNowcasting && p.readings().containsKey("foreca-nowcasting")) {
                    nowcasting = obj("intervals", Weather.nowcastingIntervals(p, now));
                }
                maxAge = 600;
            }
            case "forecast" -> {
                if (provider.equals("metar") || provider.equals("foreca-nowcasting")) {
                    throw new Failure("provider " + provider + " gives no forecast");
                }
                weather = Weather.forecast(p, provider, now);
                // valid until the next hour's forecast, at least 5 minutes
                maxAge = (int) Math.max(300, (Weather.floor(now, Weather.HOUR) + Weather.HOUR - now) / 1000);
            }
            default -> {
                if (!provider.equals("foreca-nowcasting")) throw new Failure("provider " + provider + " gives no nowcasting");
                weather = Weather.nowcasting(p, now);
                maxAge = 300;
            }
        }
        return obj("weather", weather, "nowcasting", nowcasting,
                "location", obj("id", "gn:" + p.id(), "digest", obj("value", p.digest(now))),
                "serverTime", Weather.iso(now),
                "httpHeaders", obj("maxAge", String.valueOf(maxAge)));
    }

    /** Stations within STATION_KM of the point (or of the place), nearest first. */
    private Object stationList(Map<String, String> q) {
        double[] at = coordinates(q);
        if (at == null) {
            Place p = knownPlace(q.get("location"));
            at = new double[]{p.lat(), p.lon()};
        }
        double lat = at[0], lon = at[1];
        List<Map<String, Object>> list = new ArrayList<>();
        stationsNear(lat, lon).forEach(s -> {
            Map<String, Object> json = Weather.station(s);
            json.put("distance", num(Places.km(lat, lon, s.lat(), s.lon()), 1));
            list.add(json);
        });
        if (list.isEmpty()) throw new Failure("no weather stations near " + lat + "," + lon);
        return obj("station", list);
    }

    /** Every place's stations within STATION_KM of the point, nearest first. */
    private Stream<Station> stationsNear(double lat, double lon) {
        return places.all.stream().flatMap(p -> p.stations().stream())
                .filter(s -> Places.km(lat, lon, s.lat(), s.lon()) <= STATION_KM)
                .sorted(Comparator.comparingDouble(s -> Places.km(lat, lon, s.lat(), s.lon())));
    }

    /** A station by id among those that the station list gives near the place (another place's too), or null. */
    private Station nearStation(Place p, String id) {
        return stationsNear(p.lat(), p.lon()).filter(s -> s.hasId(id)).findFirst().orElse(null);
    }

    /** A user's weather report: accepted when it names a known place or lies near one. */
    private Object report(Map<String, String> q, long now) {
        String id = firstOf(q, "location", "locationId", "location_id", "id");
        Place p;
        if (id != null) {
            p = knownPlace(id);
        } else {
            double[] at = coordinates(q);
            if (at == null) throw new Failure("report needs location or lat/lon");
            p = places.nearest(at[0], at[1], NEAR_KM);
            if (p == null) throw new Failure("no known location near " + at[0] + "," + at[1]);
        }
        return obj("result", "ok", "location", "gn:" + p.id(), "serverTime", Weather.iso(now));
    }

    // ---- /location

    private Object location(Map<String, String> q, InetAddress caller, long now) {
        String request = q.getOrDefault("request", "info");
        if (request.contains("search")) return search(q);
        if (!request.equals("info")) throw new Failure("unknown request \"" + request + "\"");
        String id = q.get("id");
        Place p;
        if ("auto".equals(id)) {
            if (!caller.isLoopbackAddress()) throw new Failure("cannot place address " + caller.getHostAddress());
            p = places.all.get(0);
        } else if (id != null) {
            p = knownPlace(id);
        } else {
            double[] at = coordinates(q);
            if (at == null) throw new Failure("info needs id or lat/lon");
            p = places.nearest(at[0], at[1], NEAR_KM);
            if (p == null) throw new Failure("no known location near " + at[0] + "," + at[1]);
        }
        List<Object> landscapes = new ArrayList<>();
        for (int i = 0; i < p.landscapes().size(); i++) {
            landscapes.add(obj("id", p.landscapes().get(i), "name", p.name() + " " + (i + 1), "geoname_id", p.id(), "v", "1"));
        }
        return obj("l", obj("id", "gn:" + p.id(), "name", p.name(), "path", p.path(),
                "region", p.region(), "country", p.country(),
                "latitude", num(p.lat(), 5), "longitude", num(p.lon(), 5), "elevation", num(p.elevation(), 0),
                "e_time_zone", p.timeZoneText(now), "time_zone_id", p.timeZone(),
                "season_map", p.seasonMap(), "e_digest", p.digest(now), "feature_code", p.featureCode(),
                "landscapes", obj("l", landscapes), "station", Weather.station(p.defaultStation())));
    }

    /** Places whose name starts with the query; a "lat,lon" query gives the nearest place. */
    private Object search(Map<String, String> q) {
        String query = firstOf(q, "query", "q");
        if (query == null || query.isBlank()) throw new Failure("query missing");
        int max;
        try {
            max = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("max", "30"))));
        } catch (NumberFormatException e) {
            throw new Failure("bad max");
        }
        List<Place> found;
        Matcher m = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*[, ]\\s*(-?\\d+(?:\\.\\d+)?)\\s*").matcher(query);
        if (m.matches()) {
            Place p = places.nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), NEAR_KM);
            found = p == null ? List.of() : List.of(p);
        } else {
            found = places.search(query.trim(), max);
        }
        List<Object> list = new ArrayList<>();
        for (Place p : found) {
            list.add(obj("geoname_id", p.id(), "name", p.name(), "value", p.title(), "feature_code", p.featureCode()));
        }
        return list;
    }

    // ---- parameters

    private Place knownPlace(String id) {
        if (id == null || id.isEmpty()) throw new Failure("location missing");
        Place p = places.byId(id);
        if (p == null) throw new Failure("unknown location " + id);
        return p;
    }

    /** lat/lon (or latitude/longitude), null when absent; text that is no number is a failure. */
    private static double[] coordinates(Map<String, String> q) {
        String lat = firstOf(q, "lat", "latitude"), lon = firstOf(q, "lon", "longitude");
        if (lat == null && lon == null) return null;
        try {
            double a = Double.parseDouble(lat), b = Double.parseDouble(lon);
            if (Math.abs(a) > 90 || Math.abs(b) > 180) throw new NumberFormatException();
            return new double[]{a, b};
        } catch (NumberFormatException | NullPointerException e) {
            throw new Failure("bad coordinates lat=" + lat + ", lon=" + lon);
        }
    }

    private static String firstOf(Map<String, String> q, String... keys) {
        for (String k : keys) {
            String v = q.get(k);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    /** "a=1&b&c=x%3Ay": a bare name maps to "". */
    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            map.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return map;
    }

    /** A form-encoded body, or the flat string/number/boolean members of a JSON object. */
    private static Map<String, String> bodyParams(String body) {
        if (!body.trim().startsWith("{")) return params(body.trim());
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+0-9.eE]+|true|false))").matcher(body);
        while (m.find()) map.putIfAbsent(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
