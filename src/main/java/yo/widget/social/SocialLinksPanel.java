/*
 * Bottom strip with two tappable labels. On the left is a credit link: the photo author for
 * picture landscapes, otherwise a randomly picked social link. On the right is the forecast
 * provider's name, which links to its weather page when one exists. doInit subscribes to location
 * changes, stage landscape changes and the current landscape's view changes; each of these only
 * invalidates, so doLayout recomputes texts, target URLs and positions, and doDispose removes the
 * subscriptions. Taps on either label open a URL through the main thread controller. In photo
 * mode, a shaded quad is placed behind the labels.
 */
package yo.widget.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.weather.cache.WeatherFormatKt;
import app.weather.model.Link;

import core.lib.RsSystemContext;
import app.core.AppLog;
import rs.lib.mp.BuildFlags;
import rs.android.display.ColorQuad;
import rs.android.display.TouchEvent;
import rs.android.display.sprite.ImageSprite;
import app.core.platform.device.IntentLauncher;

import rs.lib.gl.ui.ImageButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.texture.Texture;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.util.StringUtil;

import yo.host.App;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.widget.forecast2.WidgetContext;

public class SocialLinksPanel extends UiControl {
	private WidgetContext context;
	private Location location;
	private ImageButton mSocialLinkButton;
	private boolean photoMode = false;
	private ColorQuad photoBackground;
	private ImageButton weatherLinkButton;
	private int margin;
	private String authorText;
	private String linkUrl;
	private String photoUrl;
	/**
	 * Must be set before init, because doInit builds both button sprites from it.
	 */
	public Texture imageSource;
	private Landscape landscape;
	/**
	 * Moves the view-change subscription from the previous landscape to the stage's new one, so
	 * that only the current landscape triggers relayouts.
	 */
	private final EventListener<Event> landscapeChangeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Landscape landscape = context.getYostage().getLandscape();

			if (SocialLinksPanel.this.landscape != null) {
				SocialLinksPanel.this.landscape.onViewChange.remove(viewChangeListener);
			}

			landscape.onViewChange.add(viewChangeListener);

			SocialLinksPanel.this.landscape = landscape;
			invalidate();

		}
	};
	private EventListener<Event> viewChangeListener = (event) -> {
		invalidate();
	};

	public SocialLinksPanel(WidgetContext context) {
		this.context = context;
	}

	private EventListener<Event> forecastChangeListener = (event) -> {
		invalidate();
	};

	private int getBackgroundColor() {
		boolean skinLight = App.getInstance().getSkinManager().getSkin().isLight();
		// Tint is 0xAAAAAA in photo mode whatever the skin; otherwise 0xA0A0A0 for a light skin
		// and 0x505050 for a dark one.
		int whiteColor = skinLight ? 0xA0A0A0 : 0x505050;
		int grayColor = 0xAAAAAA;
		int bgColor = photoMode ? grayColor : whiteColor;
		return bgColor;
	}

	private ColorQuad getBackground() {
		// Created once and reused; the first two vertices and the last two get different colours,
		// which shades the quad from one side to the other.
		if (photoBackground == null) {
			photoBackground = new ColorQuad();
			photoBackground.setVertexColor24(0, 0);
			photoBackground.setVertexColor24(1, 0);
			photoBackground.setVertexColor24(2, 0xCC000000);
			photoBackground.setVertexColor24(3, 0xCC000000);

		}

		return photoBackground;
	}

	public void setPhotoMode(boolean value) {
		if (photoMode == value) return;
		photoMode = value;
		// The background quad is added or removed on the next layout.
		invalidate();
	}


	private void updateWeatherLink(int maximumWidth) {
		float density = getStage().getUiManager().getDensity();
		String providerId = location.weather.forecast.getLastResponseProviderId();
		// A provider of null falls back to "default" for the source text.
		if (providerId == null) {
			providerId = "default";
		}
		String sourceText = WeatherFormatKt.forecastSource(providerId);
		weatherLinkButton.setLabelText(sourceText);
		Link link = location.weather.forecast.getWeatherLink();
		String linkUrl = link != null ? link.getUrl() : null;
		boolean hasLink = linkUrl != null;
		// Listener, interactivity and colour change only when the presence of a link differs from
		// the button's current interactivity. The button starts interactive with its listener
		// attached by doInit, so the first layout without a link detaches the listener and
		// disables the button.
		if (weatherLinkButton.isInteractive() != hasLink) {
			if (hasLink) {
				weatherLinkButton.getOnMotion().add(weatherLinkListener);
			} else {
				weatherLinkButton.getOnMotion().removeListener(weatherLinkListener);
			}

			weatherLinkButton.setInteractive(hasLink);
			weatherLinkButton.buttonMode = hasLink;
			weatherLinkButton.minTouchHeight = 44 * density;
			int color = getBackgroundColor();
			weatherLinkButton.getTxt().setColor(color);
		}
	}

	@Override
	protected void doDispose() {
		context.getYostage().onLandscapeChange.remove(landscapeChangeListener);
		mSocialLinkButton.getOnMotion().removeListener(this.socialLinkListener);
		mSocialLinkButton = null;
		location.onChange.removeListener(forecastChangeListener);
		location = null;

		Landscape landscape = this.landscape;
		if (landscape != null) {
			landscape.onViewChange.remove(viewChangeListener);
			this.landscape = null;
		}
		context = null;
	}

	@Override
	protected void doInit() {
		// Each subscription added here is removed in doDispose.
		location = context.getController().getModel().getLocation();
		location.onChange.add(forecastChangeListener);

		YoStage stage = context.getYostage();
		stage.onLandscapeChange.add(landscapeChangeListener);

		landscape = stage.getLandscape();
		if (landscape != null) {
			landscape.onViewChange.add(viewChangeListener);
		}

		// This value drives the general pick. For a Russian locale, a separate draw first chooses
		// the first entry half the time. Otherwise this value falls into one of five bands of 0.2:
		// for example, 0.45 fails the checks for < 0.2 and < 0.4 and lands in the third entry.
		double random = Math.random();


		String lang = RsLocale.getLocale();

		boolean ru = StringUtil.equal(RsLocale.getLanguage(lang), "ru");

		String name = null;
		String link = null;

		// Pick one social link at random; Russian users get VK half of the time
		if (ru && Math.random() < 0.5) {
			name = "ВКонтакте/Nimbus";
			link = "http://vk.com/nimbus";
		} else if (random < 0.2) {
			name = "Reddit/Nimbus";
			link = "https://www.reddit.com/r/Nimbus";
		} else if (random < 0.4) {
			name = "Instagram/Nimbus";
			link = ru ? "http://instagram.com/nimbus.ru" : "http://instagram.com/nimbus";
		} else if (random < 0.6) {
			name = "facebook/Nimbus";
			link = "http://facebook.com/nimbus";
		} else if (random < 0.8) {
			name = "Twitter/@Nimbus";
			link = "http://twitter.com/nimbus";
		} else {
			name = "Nimbus.example";
			link = "http://nimbus.example?ref=android";
		}

		authorText = name;
		linkUrl = link;

		float density = getStage().getUiManager().getDensity();

		int bgColor = getBackgroundColor();
		// Truncated to whole pixels; at density 2.5 the margin is 5.
		int margin = (int)(2 * density);
		this.margin = margin;

		ImageSprite image = new ImageSprite(imageSource);
		image.setColor(bgColor);
		ImageButton b = new ImageButton(null, image);
		mSocialLinkButton = b;
		addChild(b);
		b.setInteractive(true);
		b.name = "socialLink";
		b.buttonMode = true;
		b.minTouchHeight = 44 * density;
		b.getOnMotion().add(socialLinkListener);

		image = new ImageSprite(imageSource);
		image.setColor(bgColor);
		b = new ImageButton(null, image);
		weatherLinkButton = b;
		addChild(b);
		b.setInteractive(true);
		b.buttonMode = true;
		b.minTouchHeight = 44 * density;
		b.getOnMotion().add(weatherLinkListener);
	}

	@Override
	protected void doLayout() {
		// The quad goes in at index 0 so that it draws beneath the buttons, and it is added only
		// while it has no parent. Outside photo mode it is detached but kept for reuse.
		if (photoMode) {

			ColorQuad background = getBackground();
			if (background.parent == null) {
				addChildAt(background, 0);
			}

			background.setX(0);
			background.setY(0);
			background.setSize(getWidth(), getHeight());

		} else {
			DisplayObject background = photoBackground;
			if (background != null) {
				DisplayContainer parent = background.parent;
				if (parent != null) {
					parent.removeChild(background);
				}
			}
		}

		float density = getStage().getUiManager().getDensity();

		ImageButton b = mSocialLinkButton;
		float y = 0 * density;
		// Text sits two density units lower unless the build flag disables the offset.
		if (!BuildFlags.noTextOffset) y += 2 * density;
		String linkText = authorText;
		// photoUrl is reset to the social link on every layout and is replaced only for a picture
		// landscape with an author, so the tap target always matches the label.
		photoUrl = linkUrl;

		Landscape ls = context.getYostage().getLandscape();

		if (ls != null) {
			LandscapeInfo lc = ls.info;
			// Fails loudly when a landscape has no info, recording its disposed and initialised
			// state in the message.
			if (lc == null) {
				throw new RuntimeException("lanscapeInfo is null, landscape=" + ls + ", landscape.isDisposed()=" + ls.isDisposed() + ", landscape.isInitialised()=" + ls.isInitialised());
			}
			
			if (StringUtil.equal(lc.getManifest().getType(), "picture")) {
				// The author comes from the current view's manifest, not from the landscape
				// manifest whose type was checked; a null author keeps the social link.
				LandscapeViewManifest manifest = ls.getView().getInfo().getManifest();
				String photoAuthor = manifest.getPhotoAuthor();
				if (photoAuthor != null) {
					linkText = photoAuthor;
					photoUrl = manifest.getPhotoUrl();
				}
			}
		}

		b.setLabelText(linkText);

		// apply runs before sizes are read, so the width and height reflect the new text.
		b.apply();
		b.setX((float)Math.floor(margin));
		// Centred vertically and then shifted by y; with a height of 40, y of 2 and a button 20
		// high, the result is floor(20 + 2 - 10) = 12.
		b.setY((float)Math.floor(getHeight()/2+y-b.getHeight()/2));

		int maximumWidth = (int) (b.getX() + b.getWidth());

		b = weatherLinkButton;

		// Space left to the right of the credit button, less 10 density units; with a width of
		// 300, a right edge at 120 and density 2, this gives 300 - 140 = 160.
		maximumWidth = (int)(getWidth() - (maximumWidth + 10 * density));
		updateWeatherLink(maximumWidth);

		b.apply();
		// Right-aligned, one margin in from actualWidth.
		b.setX((float)Math.floor(actualWidth - b.getWidth() - margin));
		b.setY((float)Math.floor(y + getHeight() / 2 - b.getHeight() / 2));
	}






	private EventListener<Event> socialLinkListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Acts only on taps that land on the button, and opens the photoUrl chosen by the most
			// recent layout.
			if (!((TouchEvent)e).isTap()) return;

			if (!mSocialLinkButton.isHit()) return;

			if (photoUrl == null) return;

			RsSystemContext.get().mainThreadController.post(() -> {
				IntentLauncher.openUrl(photoUrl);
				return null;
			});
		}
	};

	private EventListener<Event> weatherLinkListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (!((TouchEvent)e).isTap()) return;

			if (!weatherLinkButton.isHit()) return;

			// The link is read fresh at tap time rather than taken from the last layout.
			Link link = location.weather.forecast.getWeatherLink();
			if (link == null) return;
			
			
			String url = link.getUrl();
			if (url == null) {
				AppLog.logError("url missing");
				return;
			}

			// The view intent is launched on the main thread; a missing handler or a security
			// refusal is logged instead of being thrown.
			RsSystemContext.get().mainThreadController.post(() -> {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					RsSystemContext.get().getContext().startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					AppLog.logException(ex);
				}
				catch (SecurityException ex) {
					AppLog.logException(ex);
				}
				return null;
			});
		}
	};
}
