/*
 * Turns a value in the model's unit into display text for one unit system. Four systems are built
 * once and kept by id, and metric is selected at first. format() looks up the selected system's
 * unit for the aspect, converts the value with convert() and rounds it by that unit. The shared
 * instance is reached as instance, getInstance() or geti().
 */
package rs.lib.mp.units;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Formats measured values in the selected unit system. Values come in the model's units: °C,
 * metres per second, millibars and metres.
 */
public class MeasureFormatter {
    public static final MeasureFormatter instance = new MeasureFormatter();

    private final Map<String, UnitSystem> systems = new LinkedHashMap<>();
    private UnitSystem unitSystem;

    public MeasureFormatter() {
        add(new UnitSystem("metric", "c", "m/s", "mbar", "km"));
        add(new UnitSystem("us", "f", "mph", "inHg", "mile"));
        add(new UnitSystem("uk", "c", "mph", "mbar", "mile"));
        add(new UnitSystem("custom", "c", "m/s", "mbar", "km"));
        unitSystem = systems.get("metric");
    }

    private void add(UnitSystem system) {
        systems.put(system.id, system);
    }

    public static MeasureFormatter getInstance() {
        return instance;
    }

    public static MeasureFormatter geti() {
        return instance;
    }

    public String getDefaultUnitSystemId() {
        return "metric";
    }

    public UnitSystem findUnitSystem(String id) {
        return systems.get(id);
    }

    public UnitSystem getSelectedUnitSystem() {
        return unitSystem;
    }

    public void selectUnitSystem(String id) {
        UnitSystem system = systems.get(id);
        // An unknown id throws and leaves the previous selection in place.
        if (system == null) throw new IllegalArgumentException("unknown unit system " + id);
        unitSystem = system;
    }

    public UnitSystem getUnitSystem() {
        return unitSystem;
    }

    /** The value in the selected system's unit for the aspect, with the unit label if asked. */
    public String format(String aspect, float value, boolean withUnit) {
        return formatWithUnit(aspect, value, withUnit, unitSystem.getUnit(aspect));
    }

    public String formatWithUnit(String aspect, float value, boolean withUnit, String unit) {
        // NaN prints "?" without a unit label, even when withUnit is true.
        if (Float.isNaN(value)) return "?";
        double v = convert(value, unit);
        // inHg always gets 2 decimals, km and mile get 1 below 10 and 0 from 10 up, and all other
        // units get 0. So 5000 m in km gives "5.0", 15000 m gives "15", and 1013 mbar in inHg
        // gives "29.91".
        int decimals = unit.equals("inHg") || ((unit.equals("km") || unit.equals("mile")) && Math.abs(v) < 10) ? (unit.equals("inHg") ? 2 : 1) : 0;
        String text = String.format(Locale.US, "%." + decimals + "f", v);
        // A value that rounds to zero loses its minus, so -0.3 °C prints "0" and not "-0".
        if (text.matches("-0(\\.0*)?")) text = text.substring(1);
        return withUnit ? text + " " + UnitLabel.get(unit) : text;
    }

    /** From the model's unit of the aspect into the given unit. */
    static double convert(double v, String unit) {
        // Units with no case here, such as "c", "m/s" and "mbar", pass through unchanged. For
        // example, 20 becomes 68 in "f", and 10 m/s becomes about 22.37 in "mph".
        switch (unit) {
            case "f": return v * 9 / 5 + 32;
            case "km/h": return v * 3.6;
            case "mph": return v * 3600 / 1609.344;
            case "kn": return v * 3600 / 1852;
            case "inHg": return v * 0.0295300;
            case "mmHg": return v * 0.750062;
            case "km": return v / 1000;
            case "mile": return v / 1609.344;
            case "foot": return v / 0.3048;
            default: return v;
        }
    }
}
