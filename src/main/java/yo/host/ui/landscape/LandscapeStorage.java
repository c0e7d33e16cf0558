/*
 * Resolves three landscape folders inside a user-chosen Storage Access Framework tree, whose URI
 * is kept in the general option "storageYoWindowFolder": a "YoWindow" folder at the tree root,
 * with "my" and "imported" inside it. initDirs finds or creates them and stores all three in
 * cachedDirs only when every one exists. getDirectory reads only that cache, so it returns null
 * until one initDirs call has succeeded. initializeWithUri takes permission on a picked tree,
 * stores its URI, and clears the option again when the folders cannot be set up.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

import androidx.documentfile.provider.DocumentFile;

import app.core.AppLog;
import core.lib.RsSystemContext;
import rs.core.android.util.DocumentFileUtil;
import rs.core.android.util.UriPermissionUtil;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Threads;

import yo.host.settings.GeneralOptions;

public final class LandscapeStorage {
    /**
     * Each label is both the folder name created on disk and the key fromLabel matches against.
     */
    public enum DirType {
        YOWINDOW("YoWindow"),
        MY("my"),
        IMPORTED("imported");

        public final String label;

        DirType(String label) {
            this.label = label;
        }
    }

    public static final class DirTypeCompanion {
        private DirTypeCompanion() {
        }

        /**
         * This is an exact, case-sensitive match on label; a null or unknown value matches nothing
         * and throws IllegalArgumentException.
         */
        public final DirType fromLabel(String value) {
            for (DirType type : DirType.values()) {
                if (type.label.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown value " + value);
        }
    }

    /**
     * A holder whose fields stay null until initDirs sets them; it is cached only when all three
     * are non-null.
     */
    private static final class LandscapeDirs {
        private DocumentFile importedDir;
        private DocumentFile myDir;
        private DocumentFile yoWindowDir;

        public LandscapeDirs() {
        }

        public final DocumentFile getImportedDir() {
            return this.importedDir;
        }

        public final DocumentFile getMyDir() {
            return this.myDir;
        }

        public final DocumentFile getYoWindowDir() {
            return this.yoWindowDir;
        }

        public final void setImportedDir(DocumentFile aVar) {
            this.importedDir = aVar;
        }

        public final void setMyDir(DocumentFile aVar) {
            this.myDir = aVar;
        }

        public final void setYoWindowDir(DocumentFile aVar) {
            this.yoWindowDir = aVar;
        }
    }

    public static final DirTypeCompanion COMPANION = new DirTypeCompanion();
    /**
     * Failed initDirs calls return early without clearing this, so a set obtained earlier stays
     * cached.
     */
    private LandscapeDirs cachedDirs;
    private final Context context;
    /**
     * Set on the first full success; until then each initDirs call logs the root URI.
     */
    private boolean dirsReady;

    /**
     * Reads only the cache and never touches storage; returns null before the first successful
     * initDirs.
     */
    private final DocumentFile getDirectory(DirType dirType) {
        LandscapeDirs landscapeDirs = this.cachedDirs;
        if (landscapeDirs != null) {
            switch (dirType) {
                case MY:
                    return landscapeDirs.getMyDir();
                case IMPORTED:
                    return landscapeDirs.getImportedDir();
                case YOWINDOW:
                    return landscapeDirs.getYoWindowDir();
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        return null;
    }

    /**
     * Each call re-reads the stored URI and runs findOrCreateDir again, even when a cached set
     * exists. It returns null when no URI is stored, the tree cannot be opened, the YoWindow
     * folder is missing, or either subfolder is missing; only the last case is sent to
     * ErrorReporter.
     */
    private final LandscapeDirs initDirs() {
        LandscapeDirs result = new LandscapeDirs();
        Uri rootUri = GeneralOptions.getUriOpt("storageYoWindowFolder");
        if (rootUri == null) return null;
        if (!this.dirsReady) {
            AppLog.logf("LandscapeStorage", "initDirs: %s", rootUri.toString());
        }
        DocumentFile rootDir = DocumentFile.fromTreeUri(this.context, rootUri);
        if (rootDir == null) {
            AppLog.severe("Problem opening root dir document file");
            return null;
        } else {
            // The YoWindow folder must exist first because "my" and "imported" are found or
            // created inside it.
            result.setYoWindowDir(DocumentFileUtil.findOrCreateDir(rootDir, DirType.YOWINDOW.label));
            if (result.getYoWindowDir() == null) {
                AppLog.severe("YoWindow dir was NOT created");
                return null;
            } else {
                result.setMyDir(DocumentFileUtil.findOrCreateDir(result.getYoWindowDir(), DirType.MY.label));
                result.setImportedDir(DocumentFileUtil.findOrCreateDir(result.getYoWindowDir(), DirType.IMPORTED.label));
                if (result.getMyDir() != null && result.getImportedDir() != null) {
                    this.dirsReady = true;
                    this.cachedDirs = result;
                    return result;
                } else {
                    DocumentFile myDir = result.getMyDir();
                    // String.valueOf turns a missing folder into the text "null", so the report
                    // shows which of the two failed.
                    ErrorReporter.setParam("my_dir", String.valueOf(myDir != null ? myDir.getUri() : null));
                    DocumentFile importedDir = result.getImportedDir();
                    ErrorReporter.setParam("imported_dir", String.valueOf(importedDir != null ? importedDir.getUri() : null));
                    ErrorReporter.report(new IllegalStateException("Failed to find or create a landscape dir"));
                    return null;
                }
            }
        }
    }

    /**
     * A plain string-prefix test of uri against the cached folder's URI string, case-sensitive
     * because ignoreCase is false. It does not call initDirs, so it returns false until the
     * folders have been resolved once.
     */
    public final boolean isUriInDirectory(String uri, DirType dirType) {
        DocumentFile dir = getDirectory(dirType);
        if (dir != null) {
            String dirUriString = dir.getUri().toString();
            return StringsKt.startsWith(uri, dirUriString, false);
        }
        return false;
    }

    /**
     * Unlike isUriInDirectory, this forces a fresh initDirs on every call and returns null
     * whenever that fails.
     */
    public final DocumentFile getDirectoryOrNull(DirType dirType) {
        if (initDirs() != null) {
            return getDirectory(dirType);
        }
        return null;
    }

    @SuppressLint("NewApi")
    public final void initializeWithUri(Uri uri) {
        // Must run on the multiplatform thread; checkThread enforces this before any storage work.
        Threads.getMpThreadController().checkThread();
        UriPermissionUtil.takePermission(this.context, uri);
        DocumentFile dir = DocumentFile.fromTreeUri(this.context, uri);
        // The option stores the URI of the resulting DocumentFile rather than the argument; if
        // fromTreeUri gives null, the option keeps its earlier value and initDirs uses that.
        if (dir != null) {
            GeneralOptions.setOpt("storageYoWindowFolder", dir.getUri().toString());
        }
        if (initDirs() == null) {
            AppLog.warn("LandscapeStorage", "initializeWithUri: can not access storage dir");
            // Clearing the option makes isStorageReady return false and makes later initDirs calls
            // return null at once.
            GeneralOptions.setOpt("storageYoWindowFolder", null);
        }
    }

    public final boolean isStorageReady() {
        // Folder creation is not checked here, only the flag, a stored URI and a held permission
        // on it.
        if (!AppLog.useStorageAccessFramework) {
            return false;
        }
        Uri uri = GeneralOptions.getUriOpt("storageYoWindowFolder");
        if (uri != null && UriPermissionUtil.hasPermission(this.context, uri)) {
            return true;
        }
        return false;
    }

    public LandscapeStorage() {
        this.context = RsSystemContext.getContext();
    }
}
