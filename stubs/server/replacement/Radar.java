// Replacement for the radar server: capabilities (frames every 10 minutes over the past two hours) and PNG tiles drawn from the places' precipitation.
package replacement;

import static replacement.Json.obj;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import replacement.Places.Place;

/**
 * GET {base}/capabilities?category=us|eu|japan|australia|other&api=N
 * GET {base}/tile/TIME/Z/X/Y.png: TIME one of the frames (GMT ms). A web-mercator 256 px tile,
 * transparent but for a disc around each place where it rains or snows at that time.
 */
final class Radar {
    static final long FRAME = 10 * Weather.MINUTE;
    static final int FRAMES = 13, SIZE = 256;
    /** How far around a place its precipitation is drawn. */
    static final double RADIUS_KM = 40;

    private Radar() {
    }

    /** The frames of the past two hours, the last (the newest ten minutes) live; api 0 in the US is the NWS radar. */
    static Map<String, Object> capabilities(Map<String, String> q, String base, long now) {
        long last = Weather.floor(now, FRAME);
        List<Object> frames = new ArrayList<>();
        for (int i = FRAMES - 1; i >= 0; i--) frames.add(obj("time", last - i * FRAME, "live", i == 0));
        boolean nws = "us".equals(q.get("category")) && "0".equals(q.get("api"));
        return obj("radarType", nws ? "NWS_RADAR" : "FORECA_RADAR", "tileUrl", base + "/tile/{time}/{z}/{x}/{y}.png", "frames", frames);
    }

    /** The PNG of tile TIME/Z/X/Y(.png) at the end of the path; null when the path names no frame or tile. */
    static byte[] tile(List<Place> places, String path, long now) {
        String[] parts = path.replaceAll("\\.png$", "").split("/");
        long time;
        int z, x, y;
        try {
            int n = parts.length;
            time = Long.parseLong(parts[n - 4]);
            z = Integer.parseInt(parts[n - 3]);
            x = Integer.parseInt(parts[n - 2]);
            y = Integer.parseInt(parts[n - 1]);
        } catch (RuntimeException e) {
            return null;
        }
        if (time % FRAME != 0 || time > now || time <= now - FRAMES * FRAME || z < 0 || z > 16
                || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            return null;
        }
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        double world = SIZE * Math.pow(2, z);
        for (Place p : places) {
            double[] precipitation = Weather.precipitation(p, time);
            if (precipitation[0] < 0.05) continue;
            double px = (p.lon() + 180) / 360 * world - x * SIZE;
            double lat = Math.toRadians(p.lat());
            double py = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world - y * SIZE;
            double kmPerPixel = 40075 * Math.cos(lat) / world;
            int r = (int) Math.max(2, RADIUS_KM / kmPerPixel);
            if (px + r < 0 || py + r < 0 || px - r > SIZE || py - r > SIZE) continue;
            g.setColor(color(precipitation[0], precipitation[1]));
            g.fillOval((int) px - r, (int) py - r, 2 * r, 2 * r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Snow blue; rain green, yellow, red as it grows heavier. */
    static Color color(double rate, double temp) {
        if (temp <= 0.5) return new Color(60, 120, 250, 200);
        return rate <= 1 ? new Color(0, 200, 90, 200) : rate <= 4 ? new Color(250, 220, 0, 200) : new Color(240, 40, 40, 200);
    }
}
