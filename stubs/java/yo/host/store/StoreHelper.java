// Stand-in for the store's purchase screen (billing and store are not rebuilt): nothing is sold, the app stays unpaid.
package yo.host.store;

import android.app.Activity;
import android.widget.Toast;

import rs.lib.mp.locale.RsLocale;

public final class StoreHelper {
    private StoreHelper() {
    }

    /** Would open the purchase of the full version; says the store is not available. */
    public static void openPurchase(Activity activity, int source) {
        Toast.makeText(activity, RsLocale.get("Store is not available"), Toast.LENGTH_SHORT).show();
    }
}
