// Replacement for the app's location server data: the places, per-provider base readings and weather stations read from a small TSV file.
package replacement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tab separated lines, '#' starts a comment. The first column says what a line holds:
 * <pre>
 * place    id name region country countryId regionId lat lon elevation timeZone featureCode seasonMap landscapeIds(comma separated)
 * reading  placeId provider temperatureC humidity% pressureHpa windMs windDirDeg clouds(0..1) precipitationMmH
 * station  placeId stationId name type(metar|pws) lat lon
 * </pre>
 */
final class Places {
    record Reading(double temp, double humidity, double pressure, double wind, double windDir, double clouds, double precip) {
    }

    record Station(String id, String name, String type, double lat, double lon) {
        boolean isPws() {
            return "pws".equals(type);
        }

        /** Whether the id names this station, with or without the client's "pws:" prefix. */
        boolean hasId(String id) {
            return this.id.equalsIgnoreCase(id.startsWith("pws:") ? id.substring(4) : id);
        }
    }

    record Place(String id, String name, String region, String country, String countryId, String regionId,
                 double lat, double lon, double elevation, String timeZone, String featureCode, String seasonMap,
                 List<String> landscapes, Map<String, Reading> readings, List<Station> stations) {
        String path() {
            return countryId + "/" + regionId + "/" + id;
        }

        String title() {
            return name + ", " + region + ", " + country;
        }

        /** The station a "current" answer names by default: the first METAR station. */
        Station defaultStation() {
            return stations.stream().filter(s -> !s.isPws()).findFirst().orElse(stations.isEmpty() ? null : stations.get(0));
        }

        /** The current UTC offset as the client's e_time_zone text: "01:00", "-08:00", "05:30". */
        String timeZoneText(long now) {
            int sec = ZoneId.of(timeZone).getRules().getOffset(Instant.ofEpochMilli(now)).getTotalSeconds();
            return String.format(Locale.ROOT, "%s%02d:%02d", sec < 0 ? "-" : "", Math.abs(sec) / 3600, Math.abs(sec) % 3600 / 60);
        }

        /** Changes whenever anything the client stores about the place changes, the offset included. */
        String digest(long now) {
            String text = String.join("|", id, name, path(), String.valueOf(lat), String.valueOf(lon), String.valueOf(elevation),
                    featureCode, seasonMap, String.join(",", landscapes));
            try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(md5) + "_" + timeZoneText(now);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    final List<Place> all = new ArrayList<>();

    static Places load(Path file) throws IOException {
        Places places = new Places();
        Map<String, Place> byId = new LinkedHashMap<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            try {
                switch (f[0]) {
                    case "place" -> {
                        Place p = new Place(f[1], f[2], f[3], f[4], f[5], f[6], d(f[7]), d(f[8]), d(f[9]), f[10], f[11], f[12],
                                Arrays.asList(f[13].split(",")), new LinkedHashMap<>(), new ArrayList<>());
                        byId.put(p.id, p);
                        places.all.add(p);
                    }
                    case "reading" -> need(byId, f[1]).readings.put(f[2],
                            new Reading(d(f[3]), d(f[4]) / 100, d(f[5]), d(f[6]), d(f[7]), d(f[8]), d(f[9])));
                    case "station" -> need(byId, f[1]).stations.add(new Station(f[2], f[3], f[4], d(f[5]), d(f[6])));
                    default -> throw new IllegalArgumentException("unknown line kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        if (places.all.isEmpty()) throw new IOException(file + ": no places");
        return places;
    }

    private static double d(String s) {
        return Double.parseDouble(s.trim());
    }

    private static Place need(Map<String, Place> byId, String id) {
        Place p = byId.get(id);
        if (p == null) throw new IllegalArgumentException("place " + id + " is not defined above");
        return p;
    }

    /** By "gn:123" or "123"; null when unknown. */
    Place byId(String id) {
        if (id == null) return null;
        String clean = id.startsWith("gn:") ? id.substring(3) : id;
        return all.stream().filter(p -> p.id.equals(clean)).findFirst().orElse(null);
    }

    /** The nearest place no further than maxKm, or null. */
    Place nearest(double lat, double lon, double maxKm) {
        Place best = null;
        double bestKm = maxKm;
        for (Place p : all) {
            double km = km(lat, lon, p.lat, p.lon);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    /** Places whose name starts with the prefix, ignoring case. */
    List<Place> search(String prefix, int max) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return all.stream().filter(p -> p.name.toLowerCase(Locale.ROOT).startsWith(lower)).limit(max).toList();
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
