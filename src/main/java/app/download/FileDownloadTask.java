/*
 * Downloads one file by attaching to a FileDownloadMasterTask rather than fetching it itself.
 * doStart reuses the pending master for the same URL from MasterTaskRegistry or creates one,
 * subscribes to its progress, error and finish signals, and starts it if it is not running. The
 * finish listener mirrors the master's outcome (cancel, error, or success with its file), and
 * doFinish unsubscribes.
 */
package app.download;

import android.net.Uri;

import java.io.File;

import yo.host.App;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.LangUtil;

/**
 * A task for single file download.
 * It functions as a consumer for FileDownloadMasterTask.
 */
public class FileDownloadTask extends Task2 {
    private Uri uri;
    public boolean manual;
    protected String url;
    protected final File dir;
    /**
     * Must be set before start, because createMasterTask copies it into a new master.
     */
    protected File cacheDir = null;
    private FileDownloadMasterTask masterTask;
    public File file;

    private EventListener progressListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event i_Event) {
            // Copies the master's units so each consumer shows the same progress.
            progress(masterTask.getUnits(), masterTask.getTotalUnits());
        }
    };

    private EventListener errorListener = (EventListener<Event>) event -> retranslateOnError((TaskEvent) event);

    private EventListener finishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event i_Event) {
            // Checked before the error so a cancelled master cancels this task rather than failing
            // it.
            if (masterTask.isCancelled()) {
                cancel();
                return;
            }

            RsError error = masterTask.getError();
            if (error != null) {
                errorFinish(error);
                return;
            }

            file = masterTask.file;
            done();
        }
    };

    public FileDownloadTask(String url, File dir) {
        App.get().mainThread.assertThread();
        this.url = url;
        this.dir = dir;
    }

    protected FileDownloadMasterTask createMasterTask() {
        FileDownloadMasterTask result = new FileDownloadMasterTask(url, dir);
        result.setCacheDir(cacheDir);
        return result;
    }

    /**
     * Path to downloaded file
     */
    public Uri getUri() {
        return uri;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // unsubscribe from the master task
        if (masterTask != null) {
            masterTask.onProgressSignal.remove(progressListener);
            masterTask.onErrorSignal.remove(errorListener);
            masterTask.onFinishSignal.remove(finishListener);
            masterTask = null;
        }
    }

    @Override
    protected void doStart() {
        App.get().mainThread.assertThread();
        Uri uri1 = Uri.parse(url);
        uri = Uri.parse("file://" + new File(dir, uri1.getLastPathSegment()).getAbsolutePath());
        FileDownloadMasterTask masterTask1 = MasterTaskRegistry.getInstance().findPending(url);
        masterTask = masterTask1;
        if (masterTask1 == null) {
            // no master task found, create a new one and run it
            masterTask = createMasterTask();
            // Only a newly created master takes this task's manual flag; a shared one keeps its
            // creator's flag.
            masterTask.manual = manual;
        }
        else {
            // found master task for the same download
            if (masterTask.getError() != null) {
                // A master that already failed passes its error event to this task, which still
                // subscribes to it below.
                TaskEvent e = masterTask.getErrorEvent();
                if (e == null) {
                    throw new IllegalStateException(
                        "errorEvent is null, error=" + getError() + ", task=" + masterTask
                    );
                }
                retranslateOnError(e);
            }
            else if (masterTask.isFinished()) {
                // A master still registered but finished without an error is treated as an invalid
                // state.
                throw new IllegalStateException("myMasterTask is finished, url=" + masterTask.getUrl());
            }
        }

        // A shared master writes into its own dir, so a consumer expecting another dir would look
        // for the file in the wrong place.
        if (!LangUtil.equal(masterTask.dir.getAbsolutePath(), dir.getAbsolutePath())) {
            throw new IllegalStateException(
                "cache paths mismatch" +
                ", myUri=" + url +
                ", myDir=" + dir +
                ", myMasterTask.myDir=" + masterTask.dir);
        }

        // subscribe to the master task
        masterTask.onProgressSignal.add(progressListener);
        masterTask.onErrorSignal.add(errorListener);
        masterTask.onFinishSignal.add(finishListener);

        // A master shared with an earlier consumer is already running and is not started twice.
        if (!masterTask.isRunning()) {
            masterTask.start();
        }
    }

    public void setCacheDir(File value) {
        if (cacheDir == value) return;
        cacheDir = value;
    }

}
