/*
 * Holds the ad id of one banner row in the organizer list; a null id is rejected when the item is
 * built, and the id never changes afterwards.
 */
package yo.host.ui.location.organizer.view;

import kotlin.jvm.internal.Intrinsics;

public final class BannerItem extends OrganizerItem {
    private final String bannerAdId;

    public BannerItem(String bannerAdId) {
        Intrinsics.checkNotNullParameter(bannerAdId, "bannerAdId");
        this.bannerAdId = bannerAdId;
    }

    public final String getBannerAdId() {
        return this.bannerAdId;
    }
}
