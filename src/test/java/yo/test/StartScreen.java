package yo.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** ./start NAME: starts the named activity from its intent with the given extras, prints its texts and saves a PNG of it. */
final class StartScreen {
    private StartScreen() {
    }

    static void show(String name, String extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        for (String pair : extras.trim().split("\\s+")) {
            int i = pair.indexOf('=');
            if (i > 0) intent.putExtra(pair.substring(0, i), pair.substring(i + 1));
        }
        // a screen of a Leanback theme is shown as a TV shows it
        int theme = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).getThemeResource();
        if (theme != 0 && RuntimeEnvironment.getApplication().getResources().getResourceName(theme).contains("Leanback")) {
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("\n== screen: " + name + " ==\n");
        appendTexts(root, out);
        System.out.println(out);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("saved " + png);
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append("\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
