/*
 * A thin wrapper over java.io.File kept by path; every call goes straight to the file system.
 */
package rs.lib.mp.disk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A file or directory on the device's disk, by path. */
public class DiskFile {
    private final File file;

    public DiskFile(String path) {
        file = new File(path);
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public boolean exists() {
        return file.exists();
    }

    public long lastModified() {
        // 0 when the file does not exist or cannot be read.
        return file.lastModified();
    }

    public boolean delete() {
        // False on failure, including a directory that is not empty.
        return file.delete();
    }

    public void ensureParentDirs() {
        File parent = file.getParentFile();
        // The result of mkdirs is ignored. A bare file name has no parent, so nothing is created.
        if (parent != null) parent.mkdirs();
    }

    /** The directory's entries that the filter accepts; null when this is no directory. */
    public DiskFile[] listFiles(TaskFilter filter) {
        File[] files = file.listFiles();
        // java.io.File.listFiles gives null for a non-directory or a read error.
        if (files == null) return null;
        List<DiskFile> result = new ArrayList<>();
        for (File f : files) {
            DiskFile d = new DiskFile(f.getPath());
            // A null filter accepts every entry, and entries come in whatever order the file
            // system lists them.
            if (filter == null || filter.accept(d)) result.add(d);
        }
        return result.toArray(new DiskFile[0]);
    }
}
