/*
 * Maps a unit id to its display label; ids with no case of their own, such as "m/s", "mph" or
 * "inHg", serve as their own label.
 */
package rs.lib.mp.units;

/** The label shown after a value in a unit: "°C", "m/s", "inHg" … */
public final class UnitLabel {
    private UnitLabel() {
    }

    public static String get(String unit) {
        switch (unit) {
            case "c": return "°C";
            case "f": return "°F";
            case "mile": return "mi";
            case "foot": return "ft";
            default: return unit;
        }
    }
}
