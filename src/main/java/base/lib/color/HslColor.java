/*
 * A mutable holder that HslUtil.rgbToHsl fills and hslToRgb reads. The setters store values as
 * given, without clamping.
 */
package base.lib.color;

/** A colour as hue (0 to 1), saturation and lightness (0 to 1). */
public class HslColor {
    private float hue, saturation, lightness;

    public float getHue() { return hue; }
    public void setHue(float v) { hue = v; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float v) { saturation = v; }
    public float getLightness() { return lightness; }
    public void setLightness(float v) { lightness = v; }
}
