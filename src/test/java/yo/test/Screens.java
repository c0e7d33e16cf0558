/*
 * Opens an app screen by class name for a command-line launcher and describes it as text. start
 * splits the arguments into extras and an optional tap, builds the intent, first downloads a
 * location the intent names if the host lacks it, and switches to TV qualifiers for Leanback
 * themes. It then sets the activity up and waits for its texts to stop changing. After an optional
 * tap it reports the next started activity, finishing state and result. It also appends the main
 * screen's stage tree and writes a PNG. texts and tap walk only visible views.
 */
package yo.test;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import app.weather.service.data.server.YoServer;
import yo.host.App;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The launcher's screen part: starts an activity from an intent with the given extras as Android
 * would (a "query" extra makes it a search, with the extras the app's own search intents carry),
 * lets it load, prints its texts, taps the row whose text starts with tap=TEXT and saves a PNG.
 */
public final class Screens {
    /**
     * Only static helpers; never instantiated.
     */
    private Screens() {
    }

    public static String start(String name, String args) throws Exception {
        // Blank arguments give no extras at all, rather than one empty token that intent could not
        // split.
        String[] all = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
        String tap = null;
        java.util.List<String> extras = new java.util.ArrayList<>();
        for (String arg : all) {
            // Every tap= argument is taken out of the extras, and only the last one is kept.
            if (arg.startsWith("tap=")) tap = arg.substring(4); else extras.add(arg);
        }
        Intent intent = intent(name, extras.toArray(new String[0]));
        // a location the screen is opened for is known to the host, as it is when a screen opens it
        String resolvedId = intent.getStringExtra("extra_resolved_location_id");
        if (resolvedId != null && LocationInfoCollection.geti().getOrNull(resolvedId) == null) {
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(resolvedId), App.geti().getModel().getLocationManager());
            task.start();
            Servers.waitFor(task::isFinished);
        }
        // a screen of a Leanback theme is shown as a TV shows it
        int theme = App.geti().getContext().getPackageManager().getActivityInfo(intent.getComponent(), 0).getThemeResource();
        // A theme resource of 0 means the activity declares none and is left as it is. Leanback
        // screens get a 960x540 dp landscape television configuration.
        if (theme != 0 && App.geti().getContext().getResources().getResourceName(theme).contains("Leanback")) {
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        }
        // The class must be an Activity subclass, or asSubclass throws ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        settle(activity);
        StringBuilder out = new StringBuilder("== screen: ").append(name).append(" ==\n").append(texts(activity));
        if (tap != null) {
            out.append("== tap \"").append(tap).append("\": ").append(tap(activity.getWindow().getDecorView(), tap)).append(" ==\n");
            settle(activity);
            ShadowActivity shadow = Shadows.shadowOf(activity);
            // The first activity the tap started, if any, with its extras.
            Intent next = shadow.getNextStartedActivity();
            if (next != null) out.append("started: ").append(next.getComponent().getClassName()).append(" ").append(next.getExtras()).append("\n");
            out.append("finished: ").append(activity.isFinishing()).append(", result ").append(shadow.getResultCode())
                    .append(" ").append(shadow.getResultIntent() == null ? "" : shadow.getResultIntent().getExtras()).append("\n");
            // Texts are printed again only when the screen stays open.
            if (!activity.isFinishing()) out.append(texts(activity));
        }
        if (activity instanceof yo.activity.MainActivity) out.append(stage((yo.activity.MainActivity) activity));
        out.append("png: ").append(png(activity, name)).append("\n");
        return out.toString();
    }

    /** A display tree as the stage stand-in describes it: names, visibility, sizes and texts. */
    public static String tree(rs.lib.mp.display.DisplayObject o) {
        StringBuilder b = new StringBuilder();
        // The display object writes its own description into the builder, starting at no indent.
        o.describe(b, "");
        return b.toString();
    }

    /** The main screen's stage as the stage stand-in holds it: panel names, visibility and texts. */
    private static String stage(yo.activity.MainActivity activity) {
        app.main.controller.AppView view = activity.getFragment().getAppController().getAppView();
        StringBuilder b = new StringBuilder("== stage ==\n");
        // The app view exists only once the main screen has built it.
        if (view == null) return b.append("not ready\n").toString();
        view.screen.describe(b, "");
        // with no home yet (a fresh start), the main screen fixes the first one through the location server's `auto`
        yo.lib.model.location.LocationManager manager = App.geti().getModel().getLocationManager();
        b.append("fixed home: ").append(manager.getFixedHomeId()).append(", by `auto`: ")
            .append(manager.getIpLocationInfo() == null ? null : manager.getIpLocationInfo().getLocationId()).append("\n");
        return b.toString();
    }

    /** The intent with the extras: true and false are booleans, decimals doubles, anything else a string. */
    public static Intent intent(String name, String[] args) throws Exception {
        Intent intent = new Intent(App.geti().getContext(), Class.forName(name));
        // A main screen with no arguments is launched as the launcher opens it.
        if (name.equals("yo.activity.MainActivity") && args.length == 0) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        for (String arg : args) {
            // The key is everything before the first '=' and the value everything after it. An
            // argument with no '=' makes substring throw.
            String key = arg.substring(0, arg.indexOf('=')), value = arg.substring(arg.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+\\.\\d+")) {
                intent.putExtra(key, Double.parseDouble(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        // A query turns the intent into a search. The location server's url is added unless one
        // was given.
        if (intent.hasExtra(SearchManager.QUERY)) {
            intent.setAction(Intent.ACTION_SEARCH);
            if (!intent.hasExtra("extraServerUrl")) intent.putExtra("extraServerUrl", YoServer.locationServerUrl);
        }
        // the radar's server, as MainFragment.openRadar reads it from the remote config
        if (name.equals("yo.radar.RadarActivity") && !intent.hasExtra("extra_base_url")) {
            intent.putExtra("extra_base_url", App.geti().getRemoteConfig().getString("foreca_radar_base_url"));
        }
        return intent;
    }

    /** Runs the looper and the clock until the screen's texts stay the same for half a second (ten at most). */
    public static void settle(Activity activity) throws InterruptedException {
        String last = null;
        // Each round idles the main looper by 10 ms and sleeps 10 ms. Fifty rounds in a row with
        // the same texts (0.5 s) end it, and 1000 rounds (10 s of looper time) end it regardless.
        // A change resets the run; the first round always counts as a change because last starts
        // null.
        for (int i = 0, same = 0; i < 1000 && same < 50; i++) {
            Servers.settle();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
            String now = texts(activity);
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    public static String texts(Activity activity) {
        StringBuilder b = new StringBuilder();
        texts(activity.getWindow().getDecorView(), "", b);
        return b.toString();
    }

    /**
     * Depth-first over visible views only, with two more spaces of indent per level. Empty texts
     * are skipped.
     */
    private static void texts(View view, String indent, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append(indent).append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent + "  ", b);
        }
    }

    /** Clicks the first shown text that starts with the prefix (a list row is clicked as a row). */
    public static boolean tap(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE) return false;
        // From the matched text upward, a row in an AdapterView is item-clicked with its position
        // and id. Otherwise the first clickable view on the way, the text itself included, is
        // clicked. The list check comes first, so a clickable row in a list still goes through
        // performItemClick.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                View parent = (View) v.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) return v.performClick();
            }
            // With no list and nothing clickable above it, the text view itself is clicked.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The first match in depth order is the only one tapped.
            for (int i = 0; i < group.getChildCount(); i++) if (tap(group.getChildAt(i), prefix)) return true;
        }
        return false;
    }

    private static String png(Activity activity, String name) throws Exception {
        // The file is named after the simple class name: yo.radar.RadarActivity gives
        // target/RadarActivity.png.
        return png(activity.getWindow().getDecorView(), "target/" + name.substring(name.lastIndexOf('.') + 1) + ".png");
    }

    /** Draws the laid-out view into a PNG file and returns the file's path. */
    static String png(View root, String file) throws Exception {
        // At least 1 by 1, because a bitmap cannot be created with a zero side when the root has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
