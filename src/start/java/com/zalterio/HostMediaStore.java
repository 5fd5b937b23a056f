/*
 * Serves audio rows from a static in-memory list through the content provider interface, so code
 * that queries the media store under Robolectric gets these rows. install replaces the list and
 * registers the provider under the media authority. query filters rows by path whenever a
 * selection is given, and maps each requested column to its position in COLUMNS. A call with the
 * scan-file method removes rows whose file is missing. Queries and scans share the static list, so
 * install must run before the code that queries it.
 */
package com.zalterio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's part under Robolectric: Android's media store provider (authority
 * "media"), holding audio rows in memory. A media scan drops the rows of files that no longer
 * exist.
 */
public class HostMediaStore extends ContentProvider {
    /**
     * Fixes the position of each value in a row, with the path at index 0 as install expects;
     * query looks projection names up here, so a projection of {title, _data} reads row[1] and
     * then row[0].
     */
    private static final List<String> COLUMNS = Arrays.asList(MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM);
    /**
     * Static, so rows are shared by query and call whichever provider instance handles them;
     * install clears it first so rows never carry over between installs.
     */
    private static final List<String[]> sRows = new ArrayList<>();

    /** Registers the provider with these rows, each {path, title, artist, album}. */
    public static void install(String[]... rows) {
        sRows.clear();
        sRows.addAll(Arrays.asList(rows));
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : sRows) {
            // The only selection the app makes is "_data = ?".
            if (selection != null && !row[0].equals(selectionArgs[0])) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row[COLUMNS.indexOf(projection[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (MediaStore.SCAN_FILE_CALL.equals(method)) {
            // Walks backward so removing index i does not shift the indexes still to be visited.
            for (int i = sRows.size() - 1; i >= 0; i--) {
                if (!new File(sRows.get(i)[0]).exists()) sRows.remove(i);
            }
        }
        return new Bundle();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
