// Stand-in for the landscape engine's sky model (the engine is not rebuilt): a sky gradient from the zenith (ratio 0) to the horizon (255), drawing nothing.
package yo.lib.gl.stage.sky.model;

import base.lib.color.ColorUtil;

public class SkyModel {
    public static final int TOP_OVERCAST_COLOR = 0xA8B0B8;
    private static final int ZENITH = 0x1E5A96, HORIZON = 0xB4D4F0;

    public int findGradientColorForRatio(int ratio) {
        return ColorUtil.mix(ZENITH, HORIZON, ratio / 255f);
    }
}
