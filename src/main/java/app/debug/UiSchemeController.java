/*
 * Sets theme values by picking a light, medium or dark base map and then tinting background colors
 * from the sky gradient or the overcast sheet light. updateScheme fills one map with fillScheme,
 * or two maps that it blends by sky intensity, into defaultScheme, and hands that map to the
 * theme. attach subscribes to the stage model and computes once; detach unsubscribes.
 */
package app.debug;

import java.util.HashMap;

import app.weather.cache.MomentWeatherData;
import app.weather.model.WeatherConditions;

import app.core.AppLog;
import lib.android.DeviceInfo;
import base.lib.color.ColorUtil;
import base.lib.color.HslColor;
import base.lib.color.HslUtil;

import rs.lib.mp.RsRunnable;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ValidateCall;
import rs.lib.mp.ui.theme.Theme;
import rs.lib.mp.math.MathUtil;
import rs.lib.util.StringUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.moment.MomentModel;

/**
 * Derives the theme's colors and alphas from the current and target cloud type and the
 * sun's elevation. Model changes only invalidate a DeferredTask; the recompute happens in
 * updateScheme.
 */
public class UiSchemeController {
	private YoStage stage;
	/**
	 * Only invalidates updateTask, whose callback is updateScheme.
	 */
	private EventListener modelChangeListener = (EventListener<Event>) event -> onModelChange();
	/**
	 * defaultScheme is the map passed to the theme; fromScheme and toScheme are scratch maps used
	 * only when blending. All three are reused across updates, so a key that is not rewritten
	 * keeps its previous value.
	 */
	private HashMap<String, Object> defaultScheme;
	private HashMap<String, Object> fromScheme;
	private HashMap<String, Object> toScheme;
	private HashMap<String, Object> lightScheme;
	private HashMap<String, Object> mediumScheme;
	private HashMap<String, Object> darkScheme;
	private final ValidateCall updateTask;
	/**
	 * These are the keys copyCommonKeys copies. "focusColor" is not among them and is written
	 * separately by fillScheme.
	 */
	private String[] schemeKeys = new String[] {"alpha", "color", "backgroundAlpha", "backgroundColor", "denseBackgroundAlpha", "minorColor", "darkBackgroundAlpha", "darkBackgroundColor", "highlightColor"};
	private final RsRunnable updateCallback = () -> updateScheme();
	/**
	 * A shared HSL scratch object reused by every color conversion in fillScheme.
	 */
	HslColor colorBuffer = new HslColor();
	private Theme theme;
	/**
	 * Sun elevations in degrees; fillScheme treats anything below twilightAngle as night.
	 */
	private static float sunHorizon = 0;
	private static float twilightAngle = -7;
	
	public UiSchemeController(Theme theme, YoStage stage) {
		this.theme = theme;
		
		this.stage = stage;

		defaultScheme = new HashMap<String, Object>();
		fromScheme = new HashMap<String, Object>();
		toScheme = new HashMap<String, Object>();
		
		lightScheme = new HashMap<String, Object>();
		lightScheme.put("color", 0xffffff);
		lightScheme.put("alpha", 1.0f);
		lightScheme.put("minorColor", 0xffffff);
		// Tablets in non-debug builds get a background alpha of 0.8; all other cases get 0.6.
		float clarity = DeviceInfo.isTablet && !AppLog.isDebug ? 0.8f : 0.6f;
		lightScheme.put("backgroundAlpha", clarity);
		lightScheme.put("backgroundColor", 0xacb0b5);
		lightScheme.put("darkBackgroundAlpha", clarity);
		lightScheme.put("darkBackgroundColor", 0x8c9096);
		lightScheme.put("denseBackgroundAlpha", 0.9f);
		lightScheme.put("highlightColor", 0x6a9343);
		
		mediumScheme = new HashMap<String, Object>();
		mediumScheme.put("color", 0xffffff);
		mediumScheme.put("alpha", 1.0f);
		mediumScheme.put("minorColor", 0xffffff);
		// Same tablet rule as the light scheme, with 0.9 against 0.65.
		float clarity2 = DeviceInfo.isTablet && !AppLog.isDebug ? 0.9f : 0.65f;
		mediumScheme.put("backgroundAlpha", clarity2);
		mediumScheme.put("darkBackgroundAlpha", clarity2);
		mediumScheme.put("backgroundColor", 0x5e97c2);
		mediumScheme.put("darkBackgroundColor", 0x6186a3);
		mediumScheme.put("denseBackgroundAlpha", 0.9f);
		mediumScheme.put("highlightColor", 0x6a9343);
		
		darkScheme = new HashMap<String, Object>();
		darkScheme.put("color", 0xEEEEEE);
		darkScheme.put("alpha", 0.6f);
		darkScheme.put("minorColor", 0xEEEEEE);
		darkScheme.put("backgroundAlpha", 0.55f);
		darkScheme.put("backgroundColor", 0x202020);
		darkScheme.put("darkBackgroundAlpha", 0.55f);
		darkScheme.put("darkBackgroundColor", 0x000000);
		darkScheme.put("denseBackgroundAlpha", 0.9f);
		darkScheme.put("highlightColor", 0x6a9343);

		updateTask = new ValidateCall(updateCallback, "UiSchemeController");
	}

	/**
	 * Copies each key in schemeKeys from a into b, overwriting what b held; a key missing from a
	 * is stored as null in b.
	 */
	private void copyCommonKeys(HashMap<String, Object> a, HashMap<String, Object> b) {
		for (int i = 0; i < schemeKeys.length; i++) {
			String key = schemeKeys[i];
			b.put(key, a.get(key));
		}
		
	}

	/**
	 * Writes the blend of a and b at weight kb into c, and throws if either map lacks
	 * backgroundColor. Colors are mixed and alphas mapped across kb, but color and minorColor
	 * switch at 0.5 instead of fading: kb 0.4 keeps a's color and 0.5 takes b's. Keys not written
	 * here, such as alpha and highlightColor, keep whatever c already held.
	 */
	private void blendSchemes(HashMap<String, Object> a, HashMap<String, Object> b, HashMap<String, Object> c, float kb) {
		if (a.get("backgroundColor") == null) throw new IllegalStateException("missing a." + "backgroundColor");
		if (b.get("backgroundColor") == null) throw new IllegalStateException("missing b." + "backgroundColor");
		c.put("backgroundColor", ColorUtil.mix((Integer)a.get("backgroundColor"), (Integer)b.get("backgroundColor"), kb));
		c.put("darkBackgroundColor", ColorUtil.mix((Integer)a.get("darkBackgroundColor"), (Integer)b.get("darkBackgroundColor"), kb));
		c.put("backgroundAlpha", MathUtil.map(kb, 0, 1, (float)a.get("backgroundAlpha"), (float)b.get("backgroundAlpha")));
		c.put("darkBackgroundAlpha", MathUtil.map(kb, 0, 1, (float)a.get("darkBackgroundAlpha"), (float)b.get("darkBackgroundAlpha")));
		
		c.put("color", kb < 0.5f ? a.get("color"): b.get("color"));
		c.put("minorColor", kb < 0.5f ? a.get("minorColor"): b.get("minorColor"));
	}
	
	private void onModelChange() {
		updateTask.invalidate();
	}
	
	private void updateScheme() {
		WeatherConditions characteristics = stage.getModel().momentModel.weather.sky;
		String fromSky = characteristics.clouds.getValue();
		String toSky = characteristics.upperClouds.getValue();
		float skyIntensity = characteristics.getIntensity();
		
		// With zero intensity only the lower clouds count and defaultScheme is filled directly.
		// Otherwise both cloud types are filled, the from values are copied in to supply the keys
		// the blend leaves out, and the result is blended by intensity.
		if (skyIntensity == 0) {
			fillScheme(defaultScheme, fromSky);
		}
		else {
			fillScheme(fromScheme, fromSky);
			fillScheme(toScheme, toSky);
			copyCommonKeys(fromScheme, defaultScheme);
			blendSchemes(fromScheme, toScheme, defaultScheme, skyIntensity);
		}
		theme.setValues(defaultScheme);
		theme.apply();
	}
	
	private void fillScheme(HashMap<String, Object> c, String skyType) {
		MomentModel model = stage.getModel().momentModel;
		MomentWeatherData weather = stage.getModel().getWeather();
		
		
		double sunElevationDeg = model.astro.sunMoonState.sunPosition.elevation;
		// Below -1 degrees the darker focus color is used.
		int sunHeightFactor = sunElevationDeg < -1 ? 0: 1;
		int focusColor = sunHeightFactor == 0 ? 0x1b3853 : 0x2b6794  ;
		c.put("focusColor", focusColor);
		
		// Overcast skies skip the twilight logic: the background is tinted from the overcast sheet
		// light, and the method returns before the night check.
		if (StringUtil.equals(skyType, "overcast")) {
			int skyLight = stage.getModel().light.getOvercastSheetLightColor();
			int renderColor = ColorUtil.multiply(SkyModel.TOP_OVERCAST_COLOR, skyLight);
			HslUtil.rgbToHsl(skyLight, colorBuffer);
			float sunLightF = colorBuffer.getLightness();
			HslUtil.rgbToHsl(renderColor, colorBuffer);
			colorBuffer.setSaturation(0.2f);
			float lightnessDelta = 0.12f;
			// A render lightness of 0.8 gives 0.72, clamped to 0.65, with the dark background at
			// 0.53. A lightness of 0.1 gives 0.09, raised to 0.15, and the dark background falls
			// to 0.03, raised to 0.05.
			float backgroundLightness = (colorBuffer.getLightness() * 0.9f);
			float highLight = 0.65f;
			if (backgroundLightness > highLight) backgroundLightness = highLight;
			if (backgroundLightness < 0.15f) backgroundLightness = 0.15f;
			colorBuffer.setLightness(backgroundLightness);
			int backgroundColor = HslUtil.hslToRgb(colorBuffer);
			float darkBackgroundLightness = backgroundLightness - lightnessDelta;
			if (darkBackgroundLightness < 0.05f) darkBackgroundLightness = 0.05f;
			colorBuffer.setLightness(darkBackgroundLightness);
			int darkBackgroundColor = HslUtil.hslToRgb(colorBuffer);
			copyCommonKeys(lightScheme, c);
			c.put("backgroundColor", backgroundColor);
			c.put("darkBackgroundColor", darkBackgroundColor);
			float alphaValue2 = 0.65f;
			c.put("backgroundAlpha", alphaValue2);
			c.put("darkBackgroundAlpha", alphaValue2);
			// Text alpha fades from 1 when the sun light's lightness is 0.75 toward the dark
			// scheme's alpha at 0.3. Brighter light keeps the light scheme's alpha of 1.
			if (sunLightF <= 0.75f) {
				float alphaValue = MathUtil.map(sunLightF, 0.75f, 0.3f, 1f, (float)darkScheme.get("alpha"));
				c.put("alpha", alphaValue);
			}
			return;
		}
		
		// Night means the sun is lower than -7 degrees.
		boolean isNight = sunElevationDeg < twilightAngle;
		Landscape landscape = stage.getLandscape();
		if (landscape == null) throw new IllegalStateException("landscape is null");
		SkyModel sky = landscape.getView().getSkyModel();
		float clouds;
		// Daytime starts from mediumScheme. clouds selects the sky gradient ratio, so 0.5 reads
		// entry 127 of 0 to 255.
		if (!isNight) {
			copyCommonKeys(mediumScheme, c);
			clouds = 0.5f;
			float alpha = (float)mediumScheme.get("backgroundAlpha");
			if (StringUtil.equals(skyType, "clear")) {
				alpha = 0.45f;
				clouds = 0.5f;
			}
			else if (StringUtil.equals(skyType, "partlyCloudy")) {
				// For partly cloudy skies the ratio moves from 0.5 at 5 degrees to 0.3 at 3
				// degrees.
				clouds = MathUtil.map((float)sunElevationDeg, 5f, 3f, 0.5f, 0.3f);
				alpha = 0.8f;
			}
			Integer horizonColor = Integer.valueOf(sky.findGradientColorForRatio((int)(clouds * 255)));
			HslUtil.rgbToHsl(horizonColor, colorBuffer);
			// Between 9 and -7 degrees, evenMore rises from 0 to 1. At 1 degree it is 0.5, which
			// gives a text alpha of 1 - 0.4 × 0.5 = 0.8 and multiplies the background alpha by
			// 0.6.
			if (sunElevationDeg < 9f) {
				float evenMore = (float)((sunElevationDeg - 9f) / (twilightAngle - 9f));
				c.put("alpha", 1 - (1 - (float)darkScheme.get("alpha")) * evenMore);
				alpha *= 1 - evenMore * 0.8f;
			}
			c.put("backgroundAlpha", alpha);
			float highLightAlpha = DeviceInfo.isTablet && !AppLog.isDebug ? 0.7f : 0.8f;
			float sunPresence = MathUtil.map(weather.lightLevel.getFloatValue(), 600, 1500, 0.65f, highLightAlpha);
			// For mostly cloudy skies both background alphas come from the elevation instead,
			// replacing the twilight scaling above. Saturation is mapped from 0.4 at 10 degrees to
			// 0.2 at 5 degrees.
			if (StringUtil.equals(skyType, "mostlyCloudy")) {
				clouds = MathUtil.map((float)sunElevationDeg, 10f, 5f, 0.4f, 0.2f);
				colorBuffer.setSaturation(clouds);
				float lightnessDelta = 0.1f;
				float backgroundLightness = (colorBuffer.getLightness() * 0.9f);
				colorBuffer.setLightness(backgroundLightness);
				int backgroundColor = HslUtil.hslToRgb(colorBuffer);
				float darkBackgroundLightness = backgroundLightness - lightnessDelta;
				if (darkBackgroundLightness < 0.15f) darkBackgroundLightness = 0.15f;
				colorBuffer.setLightness(darkBackgroundLightness);
				int darkBackgroundColor = HslUtil.hslToRgb(colorBuffer);
				float darkness = MathUtil.map((float)sunElevationDeg, 5f, 2f, 0.8f, 0.6f);
				c.put("backgroundAlpha", darkness);
				c.put("darkBackgroundAlpha", darkness);
				c.put("backgroundColor", backgroundColor);
				c.put("darkBackgroundColor", darkBackgroundColor);
			}
			else {
				// Other daytime skies cap saturation at 0.5 and darken the background by 0.1,
				// except for partly cloudy. The dark background is 0.15 below the background, and
				// both alphas get 0.05 added, so a clear sky at high sun gets 0.45 + 0.05 = 0.5.
				if (colorBuffer.getSaturation() > 0.5f) {
					colorBuffer.setSaturation(0.5f);
				}
				float lightnessDelta = 0.1f;
				float backgroundLightness = (colorBuffer.getLightness());
				if (!StringUtil.equals(skyType, "partlyCloudy")) {
					backgroundLightness -= lightnessDelta;
					colorBuffer.setLightness(backgroundLightness);
				}
				int backgroundColor = HslUtil.hslToRgb(colorBuffer);
				float darkBackgroundLightness = (float)(backgroundLightness - 0.15);
				colorBuffer.setLightness(darkBackgroundLightness);
				int darkBackgroundColor = HslUtil.hslToRgb(colorBuffer);
				float evenLighterAlpha = (float)(alpha + 0.05);
				c.put("backgroundAlpha", evenLighterAlpha);
				c.put("darkBackgroundAlpha", evenLighterAlpha);
				c.put("backgroundColor", backgroundColor);
				c.put("darkBackgroundColor", darkBackgroundColor);
				
			}
			return;
		}
		
		float ratio = 1;
		if (sunElevationDeg > twilightAngle) {
			ratio = (float)((sunElevationDeg - sunHorizon) / (twilightAngle - sunHorizon));
		}
		// Night uses darkScheme with backgrounds based on the first sky gradient entry. The light
		// color is 0.15 lighter than that entry, and the dark color returns to the entry's own
		// lightness.
		copyCommonKeys(darkScheme, c);
		Integer schemeColor = Integer.valueOf(sky.findGradientColorForRatio(0));
		int backgroundColor = schemeColor;
		HslUtil.rgbToHsl(backgroundColor, colorBuffer);
		float lightnessDelta = 0.15f;
		float lightColorLightness = colorBuffer.getLightness() + lightnessDelta;
		colorBuffer.setLightness(lightColorLightness);
		int lightColor = HslUtil.hslToRgb(colorBuffer);
		float darkColorLightness = (float)(lightColorLightness - 0.15);
		colorBuffer.setLightness(darkColorLightness);
		int darkColor = HslUtil.hslToRgb(colorBuffer);
		if (sunElevationDeg > twilightAngle) {
			int schemeNightLightColor = ColorUtil.mix(0x4c525a, lightColor, ratio);
			lightColor = schemeNightLightColor;
			darkColor = ColorUtil.mix(0x3d4044, darkColor, ratio);
		}
		c.put("backgroundColor", lightColor);
		c.put("darkBackgroundColor", darkColor);
	}
	
	public void detach() {
		stage.getModel().onChange.remove(modelChangeListener);
	}
	
	/**
	 * Subscribes and then recomputes immediately, so the theme is set before the first model
	 * change arrives.
	 */
	public void attach() {
		stage.getModel().onChange.add(modelChangeListener);
		updateScheme();
	}
}
