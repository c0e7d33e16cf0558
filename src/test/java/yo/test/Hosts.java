/*
 * Starts the host as the application would, but pointed at the test servers. Servers.start
 * provides the url, which goes into options.json under debug.serverUrl, and the beta flag is set
 * so that file is read. The host's static initialized flag is cleared so each call loads the host
 * again, and the call blocks until loading finishes. jobParameters builds JobParameters
 * reflectively for tests that run jobs.
 */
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
    /**
     * Only static helpers; never instantiated.
     */
    private Hosts() {
    }

    public static HostLoadTask start() throws Exception {
        String url = Servers.start();
        File options = new File(App.get().getContext().getFilesDir(), "options.json");
        // An options file already in the files directory is kept as it is, with whatever server
        // url it holds.
        if (!options.exists()) {
            JSONObject json = new JSONObject().put("debug", new JSONObject().put("serverUrl", url));
            Files.write(options.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        }
        BuildFlags.beta = true;
        // Cleared by reflection because the flag is static; otherwise a second start in the same
        // process would not load again.
        Field initialized = HostLoadTask.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        HostLoadTask task = HostApplication.startHost();
        Servers.waitFor(task::isFinished);
        return task;
    }

    /** The job parameters that the system hands a job: its id and extras. */
    public static android.app.job.JobParameters jobParameters(int jobId, android.os.PersistableBundle extras) throws Exception {
        // Uses the declared constructor with the most parameters and fills it by type.
        java.lang.reflect.Constructor<?> c = android.app.job.JobParameters.class.getDeclaredConstructors()[0];
        for (java.lang.reflect.Constructor<?> k : android.app.job.JobParameters.class.getDeclaredConstructors()) {
            if (k.getParameterCount() > c.getParameterCount()) c = k;
        }
        Object[] args = new Object[c.getParameterCount()];
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> t = c.getParameterTypes()[i];
            // The first int parameter gets the job id and any later int gets 0; an int-int
            // constructor called with id 7 receives 7 and 0.
            if (t == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (t == boolean.class) {
                args[i] = false;
            } else if (t == android.os.PersistableBundle.class) {
                args[i] = extras;
            }
        }
        // Parameters of other types are left null.
        c.setAccessible(true);
        return (android.app.job.JobParameters) c.newInstance(args);
    }

}
