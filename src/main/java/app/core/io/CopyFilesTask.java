package app.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.common.io.StreamUtil;
import rs.lib.mp.disk.WorkerTask;

/**
 * Moves files and directories, given as paths relative to srcDir, to the same relative paths
 * under dstDir on the worker thread: each file is copied, then removed from srcDir; copied is
 * true when every path was copied.
 */
public class CopyFilesTask extends WorkerTask<String[]> {
    private final File srcDir;
    private final File dstDir;
    private final String[] paths;
    private final List<String> copiedFiles = new ArrayList<>();
    public volatile boolean copied;

    public CopyFilesTask(File srcDir, File dstDir, String[] paths) {
        this.srcDir = srcDir;
        this.dstDir = dstDir;
        this.paths = paths;
    }

    @Override
    protected void doRun() throws IOException {
        if (srcDir.getCanonicalFile().equals(dstDir.getCanonicalFile())) throw new IOException("srcDir is dstDir: " + srcDir);
        for (String path : paths) copy(new File(srcDir, path), new File(dstDir, path));
        result = getCopiedFiles();
        copied = true;
    }

    private void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("can't create " + to);
            String[] children = from.list();
            if (children != null) for (String child : children) copy(new File(from, child), new File(to, child));
            return;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("can't create " + parent);
        StreamUtil.copy(new FileInputStream(from), new FileOutputStream(to));
        if (!from.delete()) throw new IOException("can't remove " + from);
        synchronized (copiedFiles) {
            copiedFiles.add(from.getPath().substring(srcDir.getPath().length() + 1));
        }
    }

    /** The relative paths of the files copied so far. */
    public String[] getCopiedFiles() {
        synchronized (copiedFiles) {
            return copiedFiles.toArray(new String[0]);
        }
    }

    public File getSrcDir() {
        return srcDir;
    }

    public File getDstDir() {
        return dstDir;
    }
}
