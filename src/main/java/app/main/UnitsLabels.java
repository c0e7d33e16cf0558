package app.main;

import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.units.MeasureFormatter;

/** The names of the unit systems, as the settings show them. */
public final class UnitsLabels {
    private UnitsLabels() {
    }

    /** The name of the selected unit system. */
    public static String getLabel() {
        return getLabel(MeasureFormatter.geti().getSelectedUnitSystem().id);
    }

    public static String getLabel(String systemId) {
        switch (systemId) {
            case "metric": return RsLocale.localize("Metric");
            case "us": return RsLocale.localize("Imperial (US)");
            case "uk": return RsLocale.localize("Imperial (UK)");
            default: return RsLocale.localize("Custom");
        }
    }
}
