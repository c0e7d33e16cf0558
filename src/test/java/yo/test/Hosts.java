package yo.test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import rs.lib.mp.BuildFlags;
import yo.host.App;
import yo.host.HostApplication;
import yo.host.core.HostLoadTask;

/**
 * Starts the host the way the Application does, pointed at the replacement servers through the
 * serverUrl setting in options.json (read in beta builds).
 */
public final class Hosts {
    private Hosts() {
    }

    public static HostLoadTask start() throws Exception {
        String url = Servers.start();
        File options = new File(App.get().getContext().getFilesDir(), "options.json");
        if (!options.exists()) {
            JSONObject json = new JSONObject().put("debug", new JSONObject().put("serverUrl", url));
            Files.write(options.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        }
        BuildFlags.beta = true;
        Field initialized = HostLoadTask.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        HostLoadTask task = HostApplication.startHost();
        Servers.waitFor(task::isFinished);
        return task;
    }
}
