// Replacement for the app's weather server: computes current, forecast and nowcasting answers from a place's base readings and the clock.
package replacement;

import static replacement.Json.num;
import static replacement.Json.obj;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import replacement.Places.Place;
import replacement.Places.Reading;
import replacement.Places.Station;

/**
 * Weather values are the place's base readings for the provider plus a yearly swing, a daily
 * swing by local solar time and slow waves over a few days, so nearby times give nearby values and the same
 * time always gives the same values.
 */
final class Weather {
    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    private static final int FORECAST_HOURS = 240, HOURLY_HOURS = 48, NOWCASTING_STEPS = 12;

    private record Sample(double temp, double humidity, double pressure, double seaPressure, double trend, double wind,
                          double windDir, double clouds, double rate) {
    }

    private Weather() {
    }

    /** "2026-12-13T17:00:00Z": what the client's TimeUtils.parseIso/parseTime read. */
    static String iso(long ms) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS));
    }

    static long floor(long ms, long step) {
        return Math.floorDiv(ms, step) * step;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static Sample sample(Place p, Reading r, long t, double shift) {
        double hours = t / (double) HOUR;
        double day = Math.cos(2 * Math.PI * (hours + p.lon() / 15 - 15) / 24); // +1 at 15:00 local solar time
        double phase = (p.id().hashCode() & 0xffff) / 65536.0 * 2 * Math.PI; // all providers see the same weather systems
        double slow = Math.sin(2 * Math.PI * hours / 89 + phase); // ~3.7 day wave: warm/cold, windy/calm spells
        double sky = Math.sin(2 * Math.PI * hours / 55 + 2 * phase); // ~2.3 day wave: lows with clouds and rain
        // base temperatures are yearly means: colder in the local winter, more so far from the equator
        double season = -0.15 * p.lat() * Math.cos(2 * Math.PI * (hours / 24 / 365.25 - 15 / 365.25));
        double clouds = clamp(r.clouds() + 0.35 * sky - 0.1 * day, 0, 1);
        double pressure = r.pressure() - 6 * sky;
        double pressure3hAgo = r.pressure() - 6 * Math.sin(2 * Math.PI * (hours - 3) / 55 + 2 * phase);
        double temp = r.temp() + season + 4 * day + 2 * slow + shift;
        // the readings are station pressures; reduced to sea level by the place's elevation and temperature
        double seaPressure = pressure * Math.pow(1 - 0.0065 * p.elevation() / (temp + 0.0065 * p.elevation() + 273.15), -5.257);
        return new Sample(temp,
                clamp(r.humidity() - 0.12 * day + 0.08 * sky, 0.05, 1),
                pressure, seaPressure, pressure - pressure3hAgo,
                Math.max(0, r.wind() * (1 + 0.3 * day + 0.3 * slow)),
                ((r.windDir() + 40 * slow) % 360 + 360) % 360,
                clouds, r.precip() * Math.max(0, (clouds - 0.6) / 0.4));
    }

    /** The weather fields of one moment; {@code hours} > 0 adds the interval's precipitation amount and probability. */
    private static Map<String, Object> moment(Sample s, double hours) {
        String clouds = s.clouds < 0.1 ? "clear" : s.clouds < 0.3 ? "fair" : s.clouds < 0.6 ? "partlyCloudy"
                : s.clouds < 0.85 ? "mostlyCloudy" : "overcast";
        boolean wet = s.rate >= 0.05;
        String mode = !wet ? "no" : s.temp <= 0.5 ? "snow" : "rain";
        String intensity = !wet ? null : s.rate <= 1 ? "light" : s.rate <= 4 ? "regular" : "heavy";
        boolean thunder = "heavy".equals(intensity) && s.temp > 15;
        boolean fog = !wet && s.humidity >= 0.97 && s.wind < 3;
        String description = thunder ? "Rain And Thunder" : wet ? (switch (intensity) {
            case "light" -> "Light ";
            case "heavy" -> "Heavy ";
            default -> "";
        }) + (mode.equals("snow") ? "Snow" : "Rain") : fog ? "Fog" : switch (clouds) {
            case "clear" -> "Clear";
            case "fair" -> "Fair";
            case "partlyCloudy" -> "Partly Cloudy";
            case "mostlyCloudy" -> "Mostly Cloudy";
            default -> "Overcast";
        };
        String visibility = fog ? "500" : !wet ? (s.clouds < 0.6 ? "unlimited" : "20000")
                : switch (intensity) {
                    case "light" -> "8000";
                    case "regular" -> "4000";
                    default -> "1000";
                };
        Map<String, Object> precipitation = obj("mode", mode, "intensity", intensity,
                "rate", wet ? num(s.rate, 1) : null,
                "probability", hours > 0 ? num(clamp((s.clouds - 0.4) / 0.6, 0, 1), 2) : null,
                "amount", hours > 0 && wet ? obj("value", num(s.rate * hours, 1)) : null);
        boolean calm = s.wind < 0.5;
        Map<String, Object> wind = obj(
                "speed", calm ? obj("value", "0", "calm", "true") : obj("value", num(s.wind, 1)),
                "direction", s.wind < 1 ? obj("variable", "true") : obj("value", num(s.windDir, 0)),
                "gusts", s.wind > 5 ? obj("value", num(s.wind * 1.5, 1)) : null);
        return obj("temperature", obj("value", num(s.temp, 1)),
                "humidity", obj("value", num(s.humidity, 2)),
                "pressure", obj("value", num(s.pressure, 1), "valueSea", num(s.seaPressure, 1), "trend", num(s.trend, 1)),
                "wind", wind,
                "sky", obj("description", obj("value", description), "clouds", obj("value", clouds),
                        "precipitation", precipitation, "mist", fog ? obj("type", "fog") : null,
                        "thunderstorm", thunder ? obj("have", "true") : null),
                "visibility", obj("value", visibility));
    }

    static Map<String, Object> station(Station s) {
        return s == null ? null : obj("id", s.id(), "name", s.name(), "type", s.type(),
                "latitude", num(s.lat(), 5), "longitude", num(s.lon(), 5));
    }

    private static Map<String, Object> link(String provider) {
        String[] l = switch (provider) {
            case "metar" -> new String[]{"https://aviationweather.gov/", "Aviation Weather Center", "METAR"};
            case "nws" -> new String[]{"https://www.weather.gov/", "National Weather Service", "NWS"};
            case "yrno" -> new String[]{"https://www.yr.no/", "Weather forecast from Yr, delivered by MET Norway", "yr.no"};
            case "owm" -> new String[]{"https://openweathermap.org/", "OpenWeather", "OWM"};
            default -> new String[]{"https://www.foreca.com/", "Foreca", "Foreca"};
        };
        return obj("url", l[0], "text", l[1], "shortText", l[2]);
    }

    /** updateTime, provider and link: the header every weather object starts with. */
    private static Map<String, Object> header(String provider, long updateTime, long now) {
        return obj("updateTime", obj("value", iso(updateTime)), "downloadTime", iso(now),
                "provider", obj("id", provider), "link", link(provider));
    }

    /** Observed weather; station observations come every half hour, model values every 10 minutes. */
    static Map<String, Object> current(Place p, String provider, Station station, long now) {
        long observed = floor(now, station != null ? 30 * MINUTE : 10 * MINUTE);
        double shift = station == null ? 0 : ((station.id().hashCode() & 0xff) / 255.0 - 0.5) * 1.6;
        Map<String, Object> weather = header(provider, observed, now);
        weather.put("observationTime", obj("value", iso(observed)));
        weather.putAll(moment(sample(p, p.readings().get(provider), observed, shift), 0));
        if (station != null) weather.put("station", station(station));
        return weather;
    }

    /** Intervals from the current UTC hour for ten days: hourly for two days, then 3-hourly (owm: 3-hourly throughout). */
    static Map<String, Object> forecast(Place p, String provider, long now) {
        long start = floor(now, HOUR);
        List<Object> list = new ArrayList<>();
        long t = start, end = start + FORECAST_HOURS * HOUR;
        while (t < end) {
            long step = provider.equals("owm") || t >= start + HOURLY_HOURS * HOUR ? 3 * HOUR : HOUR;
            list.add(interval(p, provider, t, t + step, end));
            t += step;
        }
        Map<String, Object> weather = header(provider, start, now);
        weather.put("lastUpdateTime", obj("value", iso(start)));
        weather.put("nextUpdateTime", obj("value", iso(start + HOUR)));
        weather.put("format", "intervals");
        weather.put("intervals", obj("interval", list, "finish", iso(end)));
        return weather;
    }

    /** 15-minute intervals from the current UTC hour, as the client requires for nowcasting. */
    static Map<String, Object> nowcastingIntervals(Place p, long now) {
        long start = floor(now, HOUR), step = 15 * MINUTE, end = start + NOWCASTING_STEPS * step;
        List<Object> list = new ArrayList<>();
        for (long t = start; t < end; t += step) list.add(interval(p, "foreca-nowcasting", t, t + step, end));
        return obj("interval", list, "finish", iso(end));
    }

    /** The nowcasting weather object for request=nowcasting: header plus its own intervals. */
    static Map<String, Object> nowcasting(Place p, long now) {
        Map<String, Object> weather = header("foreca-nowcasting", floor(now, 5 * MINUTE), now);
        weather.put("format", "intervals");
        weather.put("intervals", nowcastingIntervals(p, now));
        return weather;
    }

    /** One interval valued at its middle; only the last one carries "finish", as the client reads it. */
    private static Map<String, Object> interval(Place p, String provider, long from, long to, long end) {
        Map<String, Object> json = obj("start", iso(from));
        json.putAll(moment(sample(p, p.readings().get(provider), (from + to) / 2, 0), (to - from) / (double) HOUR));
        if (to >= end) json.put("finish", iso(to));
        return json;
    }

    /** The precipitation rate (mm/h) and temperature of the place at a time, as the foreca provider sees them. */
    static double[] precipitation(Place p, long t) {
        Sample s = sample(p, p.readings().get("foreca"), t, 0);
        return new double[]{s.rate, s.temp};
    }
}
