/*
 * Ties a tap on the stage to the landscape card while the main screen is started. onStart puts a
 * tap listener on the app view's stage, the tap posts openCard to the main thread, and openCard
 * pushes the card fragment onto the back stack. onStop and dispose take the listener off. The
 * started flag keeps openCard from acting when a tap lands after a stop.
 */
package yo.activity;

import core.lib.RsSystemContext;
import rs.lib.gl.interaction.TapListener;
import rs.lib.pixi.RsMotionEvent;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.item.LandscapeItem;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * Follows the main screen's start and stop for the landscape parts: while it is started, a tap on
 * the stage's landscape opens that landscape's card over the main screen (back closes it).
 */
public class LandscapeHelper {
    private MainFragment fragment;
    private boolean started;
    private final TapListener tapListener = new TapListener();

    public LandscapeHelper(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void onStart() {
        started = true;
        // Drops any earlier registration first, so a second onStart doesn't leave two listeners;
        // the app view must already be built or this throws.
        tapListener.remove();
        tapListener.add(fragment.getAppController().getAppView().screen.stage, new TapListener.Callback() {
            @Override
            public void handle(RsMotionEvent e) {
                // The card's fragment transaction runs on the main thread, not on the thread that
                // delivers the tap.
                RsSystemContext.geti().mainThreadController.post(() -> {
                    openCard();
                    return null;
                });
            }
        });
    }

    public void onStop() {
        started = false;
        tapListener.remove();
    }

    /** The card of the landscape on the stage, with its info from the landscape server. */
    public void openCard() {
        // Checked again here because the posted call may run after onStop; with no landscape there
        // is no card.
        Landscape landscape = started ? fragment.getAppController().getAppView().screen.stage.getLandscape() : null;
        if (landscape == null) return;
        // Replaces whatever is in the organizer container, and the back-stack entry lets Back
        // remove the card again.
        fragment.getChildFragmentManager().beginTransaction().replace(yo.app.R.id.landscape_organizer_container,
                LandscapeCardFragment.COMPANION.newInstance(new LandscapeItem(landscape.info.getId()))).addToBackStack(null).commit();
    }

    public void dispose() {
        // After this the helper can't be started again, since the fragment is gone.
        onStop();
        fragment = null;
    }
}
