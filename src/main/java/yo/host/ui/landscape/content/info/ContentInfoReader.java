/*
 * Opens the content once, peeks at its first four bytes and its MIME type. For content that starts
 * with the bytes P and K, it walks the zip entries looking for the landscape manifest.
 */
package yo.host.ui.landscape.content.info;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.AppLog;
import yo.host.ui.landscape.importer.LandscapeImportTask;

/**
 * Reads what content is: a landscape file is a zip archive holding a landscape manifest; a photo
 * is an image type or starts as a JPEG or PNG does.
 */
public final class ContentInfoReader {
    private ContentInfoReader() {
    }

    /** Null when the content can't be read. */
    public static ContentInfo read(Context context, Uri uri) {
        ContentInfo info = new ContentInfo();
        try (InputStream in = new BufferedInputStream(LandscapeImportTask.openInput(context, uri))) {
            // mark and reset put the stream back at its start, so the zip reader sees the content
            // from its first byte.
            in.mark(16);
            byte[] head = new byte[4];
            // Content shorter than four bytes gives n below 4 and is judged by its MIME type only.
            int n = in.read(head);
            in.reset();
            String type = context.getContentResolver().getType(uri);
            info.isPhoto = type != null && type.startsWith("image/") || n == 4
                    && ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 || (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G');
            if (n == 4 && head[0] == 'P' && head[1] == 'K') {
                ZipInputStream zip = new ZipInputStream(in);
                // Stops at the first entry named exactly as the manifest; a manifest inside a
                // subfolder does not count.
                for (ZipEntry e = zip.getNextEntry(); e != null && !info.isLandscape; e = zip.getNextEntry()) {
                    info.isLandscape = LandscapeImportTask.MANIFEST.equals(e.getName());
                }
            }
        } catch (IOException | RuntimeException e) {
            AppLog.logException(e);
            return null;
        }
        return info;
    }
}
