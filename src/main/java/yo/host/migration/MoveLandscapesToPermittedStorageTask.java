/*
 * Copies landscape files whose names end in "yla" from two app directories into the directories
 * chosen in LandscapeStorage, and deletes each original after its copy succeeds. Every move is
 * recorded under the old file's URI, and when the run finishes the notifier gets a lookup from old
 * URI to new URI. The option flag that stops future runs is set only when both directories were
 * processed.
 */
package yo.host.migration;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.common.io.StreamUtil;

import core.lib.RsSystemContext;
import app.core.AppLog;
import rs.core.android.util.DocumentFileUtil;
import platform.android.system.util.PermissionUtil;

import rs.lib.mp.BuildFlags;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.thread.BackgroundTask;

import yo.host.App;
import yo.host.settings.GeneralOptions;
import yo.host.ui.landscape.LandscapeStorage;
import yo.skyeraser.core.StoragePathResolver;

public class MoveLandscapesToPermittedStorageTask extends BackgroundTask {
    private Map<String, Entry> movedFiles = new HashMap<>();
    private Context context = RsSystemContext.getContext();
    private MovedFilesNotifier notifier = new MovedFilesNotifier();

    public static class Entry {
        private File file;
        public DocumentFile target;

        public Entry(File file, DocumentFile target) {
            this.file = file;
            this.target = target;
        }

        public String getUri() {
            return String.format("file://%s", file.getAbsolutePath());
        }
    }

    /**
     * True only while storage is ready, the moved flag is unset and external read permission is
     * granted; the flag stays unset whenever a run ends early.
     */
    public static boolean shouldMoveToStorage(Context app) {
        return App.geti().getConfig().getLandscapeStorage().isStorageReady()
                && !GeneralOptions.getBooleanOption("landscape_moved_to_storage", false)
                && PermissionUtil.isGranted(app, "android.permission.READ_EXTERNAL_STORAGE");
    }

    public Map<String, Entry> getMovedFiles() {
        return movedFiles;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // With nothing moved, the notifier is not called at all.
        if (movedFiles.isEmpty()) return;
        notifier.notifyMoved(
                movedFiles::containsKey,
                key -> movedFiles.get(key).target.getUri().toString()
        );
    }

    @Override
    protected void doRun() {
        AppLog.debug("MoveLandscapesToPermittedStorageTask", "doRun");
        // Cleared so that a repeated run reports only its own moves.
        movedFiles.clear();
        LandscapeStorage storage = App.geti().getConfig().getLandscapeStorage();
        StoragePathResolver pathResolver = new StoragePathResolver(context);
        DocumentFile myLandscapesDir = storage.getDirectoryOrNull(LandscapeStorage.DirType.MY);
        // Without a MY directory the run stops before anything is copied or flagged.
        if (myLandscapesDir == null) return;
        String myLandscapesPath = pathResolver.getDirPath(1);
        File myLandscapes = new File(myLandscapesPath);
        copyLandscapes(myLandscapes, myLandscapesDir);

        DocumentFile importedDirectory = storage.getDirectoryOrNull(LandscapeStorage.DirType.IMPORTED);
        // If only the IMPORTED directory is missing, the MY files are already moved but the flag
        // stays unset, so a later run tries again with the files that remain.
        if (importedDirectory == null) return;
        String imported = pathResolver.getDirPath(4);
        File importedDir = new File(imported);
        copyLandscapes(importedDir, importedDirectory);
        GeneralOptions.setBooleanOption("landscape_moved_to_storage", true);
    }

    private void copyLandscapes(File dir, DocumentFile movedTo) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) continue;
            if (!file.getName().endsWith("yla")) continue;
            AppLog.debugf("MoveLandscapesToPermittedStorageTask", "doRun: copying %s", file.getAbsolutePath());
            DocumentFile toFile;
            // A file with this name already exists in the target, so a unique name is used
            if (DocumentFileUtil.findFile(movedTo, file.getName()) != null) {
                toFile = movedTo.createFile("application/yowindow", System.currentTimeMillis() + ".yla");
            } else {
                toFile = movedTo.createFile("application/yowindow", file.getName());
            }
            // A file whose target could not be created is skipped and kept in place.
            if (toFile == null) continue;
            try {
                OutputStream output = context.getContentResolver().openOutputStream(toFile.getUri());
                FileInputStream stream = new FileInputStream(file);
                StreamUtil.copy(stream, output);
                Entry entry = new Entry(file, toFile);
                movedFiles.put(entry.getUri(), entry);
            } catch (IOException e2) {
                // Debug builds stop on a copy failure; other builds log it and keep the source
                // file, since delete is reached only after a successful copy.
                if (BuildFlags.debug) throw new Error(e2);
                AppLog.logException(e2);
                continue;
            }
            file.delete();
        }

    }
}
