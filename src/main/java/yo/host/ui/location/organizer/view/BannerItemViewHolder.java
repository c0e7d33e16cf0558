/*
 * Binds a banner row to the shared banner controller. bindBanner records the item's ad id and
 * passes it, together with this row's view, to the controller. stop later passes that same id to
 * the controller's stop. The holder reports itself as not draggable, and any call that starts or
 * ends dragging on it throws. stop needs at least one earlier bindBanner, because the id is unset
 * until then.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.core.AppLog;

import yo.app.view.ads.NativeBannerViewController;

public final class BannerItemViewHolder extends ItemViewHolder<OrganizerItem> {
	private static boolean logEnabled = true;
	/**
	 * Null until the first bindBanner. stop throws while it is still null.
	 */
	private String bannerAdId;
	private final NativeBannerViewController bannerViewController;
	/**
	 * Never assigned, so it stays false. Because of that, getMovementFlags in the touch callback
	 * returns 0 for this holder.
	 */
	private boolean draggable;

	public BannerItemViewHolder(View itemView, NativeBannerViewController bannerViewController) {
		super(itemView);
		Intrinsics.checkNotNullParameter(itemView, "itemView");
		Intrinsics.checkNotNullParameter(bannerViewController, "bannerViewController");
		this.bannerViewController = bannerViewController;
	}

	private final void log(String message) {
		if (logEnabled) {
			AppLog.debug("BannerItemViewHolder", this + " : " + message);
		}
	}

	@Override
	public void bind(int position, OrganizerItem item) {
		Intrinsics.checkNotNullParameter(item, "item");
		// The cast throws ClassCastException if this holder is handed anything other than a
		// BannerItem.
		bindBanner(position, (BannerItem) item);
	}

	@Override
	public boolean isDraggable() {
		return this.draggable;
	}

	@Override
	public void setDragging(boolean on) {
		// Every call throws. Drag callbacks reach this holder only if it gets drag flags, and
		// isDraggable being false prevents that.
		throw new IllegalStateException("Not available".toString());
	}

	public final void bindBanner(int position, BannerItem item) {
		Intrinsics.checkNotNullParameter(item, "item");
		String str = item.getBannerAdId();
		if (str == null) {
			throw new IllegalStateException("Required value was null.".toString());
		} else {
			bannerAdId = str;
			NativeBannerViewController nativeBannerViewController = bannerViewController;
			String adId = bannerAdId;
			if (adId == null) {
				Intrinsics.throwUninitializedPropertyAccessException("bannerAdId");
				throw null;
			}
			View view = itemView;
			Intrinsics.checkNotNullExpressionValue(view, "itemView");
			nativeBannerViewController.bindView(adId, view);
		}
	}

	public final void stop() {
		log("stop");
		NativeBannerViewController nativeBannerViewController = bannerViewController;
		String str = bannerAdId;
		if (str == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bannerAdId");
			throw null;
		}
		nativeBannerViewController.stop(str);
	}
}
