/*
 * Parses a visibility string into either a numeric distance or an "unlimited" flag, keeps both
 * alongside the inherited string value, and marks the entity "notProvided" when neither can be
 * read. setDistance and setUnlimited keep the two states exclusive: a real distance clears
 * unlimited, and turning unlimited on resets the distance to NaN and sets the string to
 * "unlimited".
 */
package app.weather.model;

import app.yo.data.StringDataEntity;
import kotlin.jvm.internal.FloatCompanionObject;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.JsonObject;

public class Visibility2 extends StringDataEntity {
    private float distance = FloatCompanionObject.INSTANCE.getNaN();
    private boolean unlimited;

    @Override
    public void reset() {
        super.reset();
        setUnlimited(false);
        setDistance(FloatCompanionObject.INSTANCE.getNaN());
    }

    @Override
    public boolean isProvided() {
        return !Intrinsics.areEqual(this.error, "notProvided");
    }

    @Override
    public void load(JsonObject _json) {
        super.load(_json);
        setDistance(FloatCompanionObject.INSTANCE.getNaN());
        setUnlimited(false);
        // Example: "unlimited" sets the flag and "2500" gives a distance of 2500. Null or "far"
        // leave the distance NaN with the error "notProvided".
        String v = getStringValue();
        if (v == null) {
            this.error = "notProvided";
            return;
        }
        if (Intrinsics.areEqual("unlimited", v)) {
            setUnlimited(true);
            return;
        }
        try {
            setDistance(Float.parseFloat(v));
        } catch (NumberFormatException e) {
            this.error = "notProvided";
        }
    }

    public final float getDistance() {
        return this.distance;
    }

    public final boolean isUnlimited() {
        return this.unlimited;
    }

    /**
     * If value is unlimited, returns 50000 instead of the distance.
     */
    public final float getEffectiveDistance() {
        return this.unlimited ? 50000 : this.distance;
    }

    public final void copyFrom(Visibility2 visibility) {
        super.copyFromString(visibility);
        setUnlimited(visibility.unlimited);
        setDistance(visibility.distance);
    }

    public final void setDistance(float distance) {
        // NaN never equals itself, so passing NaN is never skipped here and the error is always
        // recomputed for it.
        if (this.distance == distance) return;
        this.distance = distance;
        if (!Float.isNaN(distance)) {
            setUnlimited(false);
        }
        // The error is "notProvided" only when there is no distance and the flag is off. After
        // setUnlimited(true) it ends up null.
        this.error = Float.isNaN(this.distance) && !this.unlimited ? "notProvided" : null;
    }

    public final void setUnlimited(boolean unlimited) {
        if (this.unlimited == unlimited) return;
        this.unlimited = unlimited;
        if (unlimited) {
            super.setStringValue("unlimited");
            setDistance(FloatCompanionObject.INSTANCE.getNaN());
        }
        this.error = null;
    }

    /** Puts the distance into the string value, which is what fill writes and load reads back. */
    public final void validate() {
        if (!this.unlimited && !Float.isNaN(this.distance)) {
            super.setStringValue(String.valueOf(this.distance));
        }
    }
}
