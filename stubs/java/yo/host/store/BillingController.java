// Stand-in for the store's billing service (not rebuilt): the app's one billing connection, which knows no purchase; the app stays unpaid.
package yo.host.store;

/** The app's billing service; it holds no purchase. */
public final class BillingController {
}
