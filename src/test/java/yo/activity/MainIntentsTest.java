package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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

import yo.host.App;
import yo.lib.gl.stage.YoStage;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class MainIntentsTest {
    @After
    public void tearDown() throws Exception {
        Servers.settle();
    }

    private static MainFragment start(Intent intent) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Hosts.start();
        MainFragment fragment = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getFragment();
        Servers.waitFor(fragment::isAppReady);
        return fragment;
    }

    private static String stageLandscape(MainFragment fragment) {
        YoStage stage = fragment.getAppController().getAppView().screen.stage;
        return stage.getLandscape() == null ? null : stage.getLandscape().info.getId();
    }

    @org.junit.Ignore @Test
    public void aLocationIntentSelectsThatLocation() throws Exception {
        MainFragment fragment = start(new Intent("open").putExtra("locationId", "gn:2950159"));
        Servers.waitFor(() -> "gn:2950159".equals(fragment.getAppController().getModel().getLocation().getId()));
    }

    @Test
    public void aViewedLandscapeFileIsImportedAndShown() throws Exception {
        File file = new File(App.geti().getContext().getCacheDir(), "view.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{}".getBytes());
        }
        app.core.AppLog.scopedStorage = false;
        MainFragment fragment = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        Servers.waitFor(() -> String.valueOf(stageLandscape(fragment)).endsWith(".yla") && stageLandscape(fragment).contains("imported"));
    }

    @Test
    public void aSharedImageBecomesTheLandscapeOnTheStage() throws Exception {
        File photo = new File(App.geti().getContext().getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1});
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        MainFragment fragment = start(send);
        ShadowActivity main = Shadows.shadowOf(fragment.getActivity());
        Intent eraser = main.getNextStartedActivityForResult().intent;
        assertEquals(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, eraser.getAction());
        Activity activity = Robolectric.buildActivity(SkyEraserActivity.class, eraser).setup().get();
        Servers.waitFor(activity::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        main.receiveResult(eraser, shadow.getResultCode(), shadow.getResultIntent());
        String id = shadow.getResultIntent().getDataString();
        Servers.waitFor(() -> id.equals(stageLandscape(fragment)));
    }
}
