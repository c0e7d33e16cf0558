/*
 * Drives MainActivity with launch intents and new intents, and checks where each kind of intent
 * ends up. The cases are a location id extra, a viewed landscape file imported through a storage
 * folder, a shared photo passed to the sky eraser, and a landscape link whose card counts a like.
 * start builds the activity and waits until its fragment reports the app ready. startThen first
 * launches plainly and waits for the first home and landscape before it delivers the intent under
 * test, so that intent's handling is not mixed with startup. Tree serves files under the cache
 * folder as documents for the folder the user picks.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import androidx.lifecycle.ViewModelProvider;

import rs.lib.pixi.RsMotionEvent;
import yo.host.App;
import yo.host.ui.landscape.card.CardViewModel;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class MainIntentsTest {
    @After
    public void tearDown() throws Exception {
        // Every test goes through start, which sets controller, so the activity can be taken down
        // here before the servers settle.
        controller.pause().stop().destroy();
        Servers.settle();
    }

    /**
     * Set by start, and used by tearDown and by the tests that pause the activity or send it new
     * intents.
     */
    private ActivityController<MainActivity> controller;

    private MainFragment start(Intent intent) throws Exception {
        Hosts.start();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainFragment fragment = controller.get().getFragment();
        // Returns only once the fragment reports the app ready, after the activity has already
        // gone through setup.
        Servers.waitFor(fragment::isAppReady);
        return fragment;
    }

    /** The intent comes to the main screen once its first home is known (the IP detection may end after it is ready). */
    private MainFragment startThen(Intent intent) throws Exception {
        MainFragment fragment = start(new Intent(Intent.ACTION_MAIN));
        LocationManager manager = App.geti().getHostModel().getLocationManager();
        // Both the IP location info and a first landscape on the stage must be known before the
        // intent under test is sent.
        Servers.waitFor(() -> manager.getIpLocationInfo() != null && stageLandscape(fragment) != null);
        Servers.settle();
        // The intent reaches the running activity as a new intent, not as its launch intent.
        controller.newIntent(intent);
        return fragment;
    }

    private static String stageLandscape(MainFragment fragment) {
        YoStage stage = fragment.getAppController().getAppView().screen.stage;
        // Gives the id of the landscape on the stage, or null while none is loaded.
        return stage.getLandscape() == null ? null : stage.getLandscape().info.getId();
    }

    /** A widget's intent names a location: at launch, and delivered to the paused screen, whose top bar shows it once resumed. */
    @Test
    public void aLocationIntentSelectsThatLocation() throws Exception {
        // At launch, the locationId extra decides which location is selected.
        MainFragment fragment = start(new Intent("open").putExtra("locationId", "gn:2950159"));
        Servers.waitFor(() -> "gn:2950159".equals(fragment.getAppController().getModel().getLocation().getId()));
        // The second id is delivered while the screen is paused and shows only after resume, so
        // the test waits for Seattle in the text of the screen tree.
        controller.pause().newIntent(new Intent("open").putExtra("locationId", "gn:5809844")).resume();
        Servers.waitFor(() -> yo.test.Screens.tree(fragment.getAppController().getAppView().screen).contains("\"Seattle\""));
    }

    /** The folder the user picks in the storage access dialog: files under the cache folder served as documents. */
    public static class Tree extends android.content.ContentProvider {
        private File file(Uri uri) {
            // Document ids are paths relative to the cache folder, so the id tree maps to the tree
            // folder inside it.
            return new File(getContext().getCacheDir(), DocumentsContract.getDocumentId(uri));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = file(uri);
            // A URI whose path ends in /children lists the folder's files, and any other URI gives
            // one row for the document itself. Each row's id is again its path relative to the
            // cache folder, so child ids resolve through file() too.
            for (File f : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
                // Folders report the directory MIME type, and every other file is reported as a
                // zip.
                cursor.newRow().add("document_id", getContext().getCacheDir().toPath().relativize(f.toPath()).toString())
                        .add("_display_name", f.getName()).add("mime_type", f.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip").add("flags", 0xff);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call is handled as a document creation, whatever its method. The parent comes
            // from the uri extra and the new name from _display_name.
            Uri parent = extras.getParcelable("uri");
            File f = new File(file(parent), extras.getString("_display_name"));
            // Only folders are made here. A file appears when openFile opens it in a mode that
            // creates it.
            if (Document.MIME_TYPE_DIR.equals(extras.getString("mime_type"))) f.mkdir();
            Bundle out = new Bundle();
            // The new document id is the parent's id, a slash and the name, which is the same
            // relative path that file() resolves.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, DocumentsContract.getDocumentId(parent) + "/" + f.getName()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A landscape file opened with the app asks for the storage folder, is copied into its imported folder and shown. */
    @Test
    public void aViewedLandscapeFileIsImportedIntoTheStorageAndShown() throws Exception {
        File file = new File(App.geti().getContext().getCacheDir(), "view.yla");
        // The zip holds only an empty manifest.json entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
        }
        // The tree folder must exist before the pick result names it.
        new File(file.getParentFile(), "tree").mkdir();
        // The provider is registered under the authority docs, the same one used in the tree URI
        // below.
        Robolectric.setupContentProvider(Tree.class, "docs");
        MainFragment fragment = startThen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        ShadowActivity main = Shadows.shadowOf(fragment.getActivity());
        // The import first asks for a folder, and the test answers that request with the tree URI.
        Intent pick = main.getNextStartedActivityForResult().intent;
        main.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "tree")));
        LandscapeStorage storage = App.geti().getHostModel().getLandscapeStorage();
        // The landscape on the stage must lie in the storage's imported folder, which shows the
        // file was copied there.
        Servers.waitFor(() -> stageLandscape(fragment) != null && storage.isUriInDirectory(stageLandscape(fragment), LandscapeStorage.DirType.IMPORTED));
    }

    /** A shared photo goes to the sky eraser, whose new landscape the stage then shows. */
    @Test
    public void aSharedImageBecomesTheLandscapeOnTheStage() throws Exception {
        File photo = new File(App.geti().getContext().getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1});
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        MainFragment fragment = startThen(send);
        ShadowActivity main = Shadows.shadowOf(fragment.getActivity());
        // The main screen starts the sky eraser for a result, using the open-new-photo action.
        Intent eraser = main.getNextStartedActivityForResult().intent;
        assertEquals(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, eraser.getAction());
        // The eraser runs as its own activity from that intent, and the test hands its result back
        // to the main screen by hand.
        Activity activity = Robolectric.buildActivity(SkyEraserActivity.class, eraser).setup().get();
        Servers.waitFor(activity::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        main.receiveResult(eraser, shadow.getResultCode(), shadow.getResultIntent());
        // The result's data string is the id of the new landscape that the stage must show.
        String id = shadow.getResultIntent().getDataString();
        Servers.waitFor(() -> id.equals(stageLandscape(fragment)));
    }

    /** A landscape link is shown on the stage; a tap opens its card with the server's info, a like is counted, back closes it. */
    @Test
    public void aViewedLandscapeLinkIsShownAndATapOpensItsCardWhereALikeCounts() throws Exception {
        // The link is the server URL for landscape oxf1, and the stage reports that same URL as
        // its landscape id.
        String url = LandscapeServer.resolvePhotoLandscapeUrl("oxf1");
        MainFragment fragment = startThen(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Servers.waitFor(() -> url.equals(stageLandscape(fragment)));
        YoStage stage = fragment.getAppController().getAppView().screen.stage;
        // A BEGAN event followed by an END event counts as a tap on the stage.
        stage.onMotion.dispatch(new RsMotionEvent(RsMotionEvent.BEGAN));
        stage.onMotion.dispatch(new RsMotionEvent(RsMotionEvent.END));
        // The card's view model is scoped to the activity, so the test reads the same instance the
        // card uses.
        CardViewModel card = new ViewModelProvider(fragment.getActivity()).get(CardViewModel.class);
        Servers.waitFor(() -> card.getInfo() != null);
        assertEquals("Oxford 1", card.getInfo().getName());
        int likes = card.getInfo().getLikes();
        // The like count is awaited rather than read at once, so it may update asynchronously
        // after the click.
        fragment.getActivity().findViewById(yo.app.R.id.like).performClick();
        Servers.waitFor(() -> card.getInfo().getLikes() == likes + 1);
        fragment.getActivity().onBackPressed();
        // Back must remove the fragment in the organizer container, which closes the card.
        Servers.waitFor(() -> fragment.getChildFragmentManager().findFragmentById(yo.app.R.id.landscape_organizer_container) == null);
    }
}
