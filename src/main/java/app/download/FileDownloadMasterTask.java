/*
 * Downloads one URL into a directory on the main thread, shared by the FileDownloadTask consumers
 * that ask for the same URL while it is pending. doStart registers the task with
 * MasterTaskRegistry, finishes at once if the file already exists in dir or cacheDir, and
 * otherwise calls startDownload, which streams into a ".download" temp file and renames it to the
 * final name on success. Progress is reported as a percentage; network errors, an active
 * InternetLock and failed renames end the task with an RsError, and doFinish unregisters it and
 * cancels any live request.
 */
package app.download;

import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.util.HashMap;

import app.core.AppLog;
import yo.host.App;

import rs.lib.mp.Analytics;
import rs.lib.mp.BuildInfo;
import rs.lib.mp.RsError;
import rs.lib.mp.StackTraceUtil;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.network.HttpClientProvider;
import rs.lib.mp.network.InternetLock;
import rs.lib.mp.network.RequestMonitor;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

/**
 * A task that does download.
 * One instance for all tasks that requested the same URL.
 *
 */
public class FileDownloadMasterTask extends Task2 {
    /**
     * Set by the consumer before start; adds a "manual" header and is passed to RequestMonitor.
     */
    public boolean manual;
    /**
     * Only used in beta builds, to report a second master task started for a URL still being
     * downloaded.
     */
    private static HashMap<String, FileDownloadMasterTask> masterTasksByUrl = new HashMap<>();

    protected String url;
    protected final File dir;
    protected File cacheDir = null;
    public File file;
    private ANRequest downloadRequest;

    /**
     * Records the stack at construction so a beta duplicate report can show where both tasks were
     * created.
     */
    private final Exception creationTrace;

    protected FileDownloadMasterTask(String url, File dir) {
        App.get().mainThread.assertThread();
        this.url = url;
        this.dir = dir;
        creationTrace = new Exception();

        setUserCanRetryAfterError(true);

        setName("FileDownloadMasterTask, url=" + url);
    }

    /**
     * Checks if target file exists
     */
    protected boolean checkExistingFile() {
        // The file name is the URL's last path segment, so two URLs ending in the same segment
        // share one target file in dir.
        Uri uri = Uri.parse(url);
        String fileName = uri.getLastPathSegment();
        File f = new File(dir, fileName);
        // Any existing file counts as complete, since a download only reaches the final name
        // through the rename in onDownloadComplete.
        if (f.exists()) {
            file = f;
            return true;
        }

        //  search in the cache dir
        if (cacheDir != null)
        {
            File cacheFile = new File(cacheDir, fileName);
            if (cacheFile.exists()) {
                file = cacheFile;
                return true;
            }
        }

        return false;
    }

    protected void onDownloadSucceeded() {
        done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // Dropping the URL from the registry makes later consumers create a fresh master task.
        MasterTaskRegistry.getInstance().onTaskFinished(this);

        if (BuildInfo.isBeta) {
            String linkString = url.toString();
            masterTasksByUrl.remove(linkString);
        }

        if (downloadRequest != null) {
            // The listener is removed before cancelling so no progress is reported after
            // finishing.
            downloadRequest.setDownloadProgressListener(null);
            downloadRequest.cancel(true);
            if (downloadRequest != null) {
                downloadRequest.destroy();
                downloadRequest = null;
            }
        }
    }

    @Override
    protected final void doRetry(boolean isManual) {
        App.get().mainThread.assertThread();
        setError(null);
        retryDownload(isManual);
    }

    @Override
    protected void doStart() {
        App.get().mainThread.assertThread();

        // Registered first so consumers for the same URL find this task while it runs.
        MasterTaskRegistry.getInstance().onTaskStarted(this);

        if (checkExistingFile()) {
            done();
            return;
        }

        if (BuildInfo.isBeta) {
            String linkString = url.toString();
            FileDownloadMasterTask instance = masterTasksByUrl.get(linkString);
            if (instance != null) {
                AppLog.severe(
                    "BETA. FileDownloadMasterTask.doStart(), file is already being downloaded",
                    "url=" + linkString +
                    ", myCreateTrace...\n" + StackTraceUtil.getStackTrace(creationTrace) +
                    ", pendingTask.myCreateTrace...\n" + StackTraceUtil.getStackTrace(instance.creationTrace)
                );
            }
            masterTasksByUrl.put(linkString, this);
        }

        startDownload(manual);
    }

    protected void retryDownload(boolean manual) {
        if (downloadRequest != null) {
            AppLog.warning("doRetryDownload(), myDownloadRequest != null");
        }

        // creating a new download worker
        startDownload(manual);
    }

    /**
     * Starts actual download.
     */
    protected void startDownload(boolean manual) {
        // creating directory
        dir.mkdirs();

        Uri uri = Uri.parse(url);
        File f = new File(dir, uri.getLastPathSegment());
        // The download goes to a temp name, e.g. sky.png.download, and a leftover from an earlier
        // run is deleted before a new request starts.
        final File myTmpFile = new File(dir, f.getName() + ".download");
        if (myTmpFile.exists()) {
            // removing unfinished download file
            myTmpFile.delete();
        }
        final File myFile = f;
        HashMap<String, String> params = new HashMap<>();
        params.put("name", myFile.getName());
        Analytics.logEvent("download_file", params);
        RequestMonitor.onRequest(url, getConstructionStack(), getName(), manual);

        // When internet access is locked the task fails before any request is built; analytics and
        // RequestMonitor have already recorded the attempt.
        if (InternetLock.isLocked()) {
            RsError error = new RsError("internetAccessLocked", Translator.translate("Update error"));
            error.setDetail("InternetLock activated");
            errorFinish(error);
            return;
        }

        ANRequest.DownloadBuilder i_downloader = AndroidNetworking.download(url, myTmpFile.getParent(), myTmpFile.getName());
        i_downloader.setTag(url);

        i_downloader.setOkHttpClient(HttpClientProvider.get());
        // Every request goes through the shared OkHttp client and its response is not cached.
        i_downloader.doNotCacheResponse();
        i_downloader.setPriority(Priority.MEDIUM);

        if (manual) {
            i_downloader.addHeaders("manual", "true");
        }

        downloadRequest = i_downloader.build();

        downloadRequest.setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
            // A total of zero or less means the length is unknown, and skipping avoids dividing by
            // it; e.g. 512 of 2048 bytes reports 25 of 100.
            if (totalBytes <= 0) {
                return;
            }

            if (isFinished()) {
                return;
            }

            progress(Math.round(bytesDownloaded * 100f / totalBytes), 100);
        });

        downloadRequest.startDownload(new DownloadListener() {
            @Override
            public void onError(ANError anError) {
                downloadRequest.setDownloadProgressListener(null);
                // The response is closed so its connection is released.
                if (anError.getResponse() != null) {
                    anError.getResponse().close();
                }

                AppLog.log("onDownloadError(), error=" + anError + ", myUri=" + url);
                RsError error;

                String errorCode = "loadError";
                String errorMessage = Translator.translate("Network error");
                // Only a connection error gets its own code and message; any other failure is
                // reported as loadError with "Network error".
                if ("connectionError".equals(anError.getErrorDetail())) {
                    errorMessage = Translator.translate("No connection");
                    errorCode = "noConnection";
                }
                error = new RsError(errorCode, anError, errorMessage);
                error.setDetail("url=" + url);
                downloadRequest = null;

                errorFinish(error);
            }

            @Override
            public void onDownloadComplete() {
                downloadRequest.setDownloadProgressListener(null);
                AppLog.log("onDownloadComplete(), myUri=" + url);
                // A cancelled task leaves the temp file in place; the next startDownload deletes
                // it.
                if (isCancelled()) {
                    return;
                }

                // Renaming only after completion keeps partial data out of the final path that
                // checkExistingFile trusts.
                boolean resultRename = myTmpFile.renameTo(myFile);
                file = myFile;

                if (resultRename) {
                    // onDownloadSucceeded is protected, so a subclass can act on the file before
                    // the task is done.
                    onDownloadSucceeded();
                }
                else {
                    log("downloadFile: ERROR renaming %s to %s",
                        myTmpFile.getAbsolutePath(), myFile.getAbsolutePath()
                    );
                    downloadRequest = null;
                    errorFinish(new RsError("error", Translator.translate("Error"), "Error saving download file"));
                }
            }
        });
    }

    public String getUrl() {
        return url;
    }

    public void setCacheDir(File value) {
        if (cacheDir == value) return;
        cacheDir = value;
    }

    @Override
    protected void log(String s, Object ... args) {
        // Messages go both to AppLog under this tag and to the base Task2 log.
        AppLog.logTagged("FileDownloadMasterTask", super.toString() + "::" + s, args);
        super.log(s, args);
    }

    @Override
    public String toString() {
        String url = this.url;
        // only the file name is shown for images
        if (url.endsWith(".png") || url.endsWith(".jpg")) {
            // E.g. a URL ending in /img/sky.png shows as sky.png; other URLs are shown in full.
            url = url.substring(url.lastIndexOf("/") + 1);
        }

        return super.toString() + ", resource=" + url;
    }
}
