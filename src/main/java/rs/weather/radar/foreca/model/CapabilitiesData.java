/*
 * Plain fields that Gson fills by name. Fields absent from the JSON stay null, 0 or false.
 */
package rs.weather.radar.foreca.model;

import java.util.List;

/** The radar capabilities of a region, as the radar server sends them (read with Gson). */
public class CapabilitiesData {
    /** FORECA_RADAR or NWS_RADAR. */
    public String radarType;
    /** The tile URL with {time}, {z}, {x} and {y} in it. */
    public String tileUrl;
    public List<Frame> frames;

    public static class Frame {
        /** GMT, ms. */
        public long time;
        public boolean live;
    }
}
