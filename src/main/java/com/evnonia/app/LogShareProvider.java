package com.evnonia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A read-only content source for the single shared log bundle.
 *
 * Every file request is refused unless the URI names that one known file,
 * resolved within the app cache directory, and asks for a plain read; the path
 * is fixed to a single file name, so there is no traversal surface.
 */
public final class LogShareProvider extends ContentProvider {
    static final String AUTHORITY = "com.evnonia.app.logs";
    /** Subdirectory keeping the one temporary bundle out of the cache root. */
    static final String DIR = "shared-logs";
    /** The single bundle file name; it is also the shared file's display name. */
    static final String FILE = "evnonia-log.txt";
    static final String MIME = "text/plain";

    /**
     * The cache file behind a URI, or null when nothing matches. Only the one
     * bundle file resolves, and only for a plain read.
     */
    static File resolve(File cacheDir, String uriPath, String mode) {
        // With no context there is no cache directory, so the request resolves to nothing and ends
        // as FileNotFoundException.
        if (cacheDir == null || !("/" + FILE).equals(uriPath)) {
            return null;
        }
        // Only a plain read ever leaves the app.
        if (mode != null && !"r".equals(mode)) {
            // A null mode counts as a read. "w", "rw", "wt" and every other mode resolve to
            // nothing.
            return null;
        }
        return bundleFile(cacheDir);
    }

    /** Where the share button writes the bundle for {@link #resolve} to find. */
    static File bundleFile(File cacheDir) {
        return new File(new File(cacheDir, DIR), FILE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is given for every URI, even one that openFile would refuse.
        return MIME;
    }

    private File target(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(
            getContext() == null ? null : getContext().getCacheDir(), uri.getPath(), mode);
        // Until the share button has written the bundle there is no file. openFile then throws and
        // query returns null.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("no shared log");
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opened read-only whatever mode was asked, and resolve has already refused any mode other
        // than a read.
        return ParcelFileDescriptor.open(target(uri, mode), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** A one-row cursor with the display name and size OpenableColumns promises. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file;
        try {
            // Checked as a plain read, the same rule openFile applies.
            file = target(uri, "r");
        } catch (FileNotFoundException caught) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The size is the file length when queried. A later write can change it.
        cursor.addRow(new Object[]{FILE, file.length()});
        return cursor;
    }

    /** Read-only source: the bundle file is replaced only by its writer. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
