/*
 * Purges the app's appdata folder in two asynchronous stages. doStart launches a
 * LoadAppdataFileEntities task, and its finish callback walks every file under the files dir's
 * appdata folder. Each file is matched to the first record whose path prefixes the file's relative
 * path. Expired files, unmatched files and, with debugPurgeAll, all files go to one CopyFilesTask
 * aimed at an appdata folder in the storage dir. Only after a successful copy does onMoveFiles
 * delete the expired records from the appdata_file table.
 */
package yo.lib.model.appdata;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.core.AppLog;
import yo.host.App;
import app.core.platform.device.IntentLauncher;
import app.core.io.CopyFilesTask;

import app.core.AppLog;
import rs.lib.mp.task.Task2;
import yo.lib.model.database.OptionsDatabase;
import rs.lib.mp.time.TimeUtils;

/**
 * Finds appdata files and moves out those whose entity has expired or that no entity matches, then
 * drops the expired entities' records. Every path ends in done(), including when there is
 * nothing to purge.
 */
public class PurgeAppdataFilesTask extends Task2 {
    /**
     * Entities found expired during the scan, added once per matching file, so a record covering
     * several files appears several times; cleanExpiredEntities consumes this list.
     */
    private ArrayList<AppdataFileEntity> myExpiredEntities;
    /**
     * When the copy did not complete, the failure is reported and the task ends with the expired
     * records still in the database, so records are removed only after their files are out.
     */
    private Task2.Listener onMoveFiles = (e) -> {
        CopyFilesTask copyFilesTask = (CopyFilesTask) e.getData();
        boolean okCopyFiles = copyFilesTask.copied;
        if (!okCopyFiles) {
            AppLog.putInfo("copiedFiles", Arrays.toString(copyFilesTask.getCopiedFiles()));
            AppLog.reportError(new Exception("Failed to copy files"));
            done();
            return;
        }
        AppLog.info("PurgeAppdataFilesTask. Files moved, okCopyFiles=" + okCopyFiles + ", ok=" + copyFilesTask.isSuccess() + "\nsrcDir=" + copyFilesTask.getSrcDir() + "\ndstDir=" + copyFilesTask.getDstDir() + "\npaths=" + Arrays.toString(copyFilesTask.getCopiedFiles()));
        cleanExpiredEntities();
        done();
    };
    /**
     * For debug purpose
     */
    public boolean debugPurgeAll = false;

    public PurgeAppdataFilesTask() {

    }

    @Override
    protected void doStart() {
        loadAppdataFileEntities();
    }

    /**
     * Re-reads the clock, then deletes the appdata_file row by exact path for each collected
     * entity still past expiry; removing through the iterator keeps the loop valid while the list
     * shrinks.
     */
    private void cleanExpiredEntities() {
        long now = TimeUtils.now();
        Iterator<AppdataFileEntity> tt1 = myExpiredEntities.iterator();
        while (tt1.hasNext()) {
            AppdataFileEntity e = tt1.next();

            boolean isExpired = now > TimeUtils.parseGmt(e.expirationGmt);
            if (isExpired) {
                tt1.remove();
                OptionsDatabase.getDb().delete("appdata_file", "path = ?", new String[]{e.filePath});
            }
        }

    }

    /**
     * Uses the listFiles filter only as a visitor: directories recurse, plain files are appended,
     * and every call returns false so the returned array is empty. A missing dir makes listFiles
     * return null without calling the filter, leaving the list unchanged.
     */
    private void deepCollectFiles(File dir, ArrayList<File> list) {
        dir.listFiles((dir1, name) -> {
            File file = new File(dir1, name);
            if (file.isDirectory()) {
                deepCollectFiles(file, list);
                return false;
            }

            list.add(file);
            return false;
        });

    }

    private void loadAppdataFileEntities() {
        LoadAppdataFileEntities task = new LoadAppdataFileEntities();
        task.onFinishCallback = (e) -> onFileEntitiesReady(task.getEntities());
        task.start();

    }

    private void onFileEntitiesReady(List<AppdataFileEntity> entities) {
        Context context = App.get().getContext();
        long now = TimeUtils.now();
        File parentDir = new File(context.getFilesDir(), "appdata");
        ArrayList<File> files = new ArrayList<>();
        deepCollectFiles(parentDir, files);
        ArrayList<String> unusedPaths = new ArrayList<>();
        AppLog.info("Purging AppData files...");
        String parentPath = parentDir.getPath();
        Iterator<File> it = files.iterator();
        myExpiredEntities = new ArrayList<>();
        while(true) {
            if (!it.hasNext()) break;
            File file = it.next();
            String path = file.getPath();
            if (!path.startsWith(parentPath)) {
                AppLog.putInfo("path", path);
                AppLog.putInfo("parentPath", parentPath);
                throw new IllegalStateException("path doesn't start with parentPath");
            }
            // Cuts the parent path and its separator: "files/appdata/land/a.png" under
            // "files/appdata" gives "land/a.png".
            String relativePath = file.getPath().substring(parentDir.getPath().length() + 1);

            boolean entityFound = false;
            Iterator<AppdataFileEntity> tt1 = entities.iterator();
            while(tt1.hasNext()) {
                AppdataFileEntity e = tt1.next();
                // A plain string prefix test, so a record for a directory claims every file
                // beneath it.
                if (!relativePath.startsWith(e.filePath)) continue;

                entityFound = true;
                long expirationTime = TimeUtils.parseGmt(e.expirationGmt);
                boolean isExpired = now > expirationTime;
                if (isExpired) {
                    myExpiredEntities.add(e);
                    AppLog.info(relativePath + " expired");
                    unusedPaths.add(relativePath);
                }
                else {
                    // Remaining milliseconds divided by 86,400,000 per day; 36 hours left logs
                    // 1.5.
                    float daysAvailable = (expirationTime - now)/ (24*60*60*1000f);
                    AppLog.info(relativePath + " expires in " + daysAvailable + " days");
                }
                break;

            }
            // && binds tighter than ||: unmatched files always qualify, while debugPurgeAll adds
            // matched files and the contains check keeps expired ones from being queued twice.
            if (!entityFound || debugPurgeAll && !unusedPaths.contains(relativePath)) {
                AppLog.putInfo("relativePath", relativePath);
                AppLog.putInt("installVersionCode", AppLog.installVersionCode);
                AppLog.reportError(new Exception("file entity not found"));
                AppLog.info(relativePath + " file missing in records");
                unusedPaths.add(relativePath);
            }
        }

        // With nothing to move the task finishes here, so onMoveFiles and record cleanup never
        // run.
        if (unusedPaths.size() == 0) {
            AppLog.info("No files to purge. Done.");
            done();
            return;
        }

        File appdataDir = new File(context.getFilesDir(), "appdata");
        File suggestedSpace = new File(IntentLauncher.getStorageDir(context), "appdata");
        String[] paths = unusedPaths.toArray(new String[unusedPaths.size()]);
        CopyFilesTask task = new CopyFilesTask(appdataDir, suggestedSpace, paths);
        task.onFinishCallback = onMoveFiles;
        task.start();
    }
}
