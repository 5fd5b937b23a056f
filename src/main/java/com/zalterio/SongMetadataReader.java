/*
 * Fills mTitle and mArtist in up to three steps, each tried only while the title is still missing.
 * The first step queries the media store on the DATA column, the second reads the tags with
 * MediaMetadataRetriever, and the last uses the file or display name. mArtist may stay null.
 */
package com.zalterio;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Title and artist of a song, from the media store, else from the file's own tags. The title
 * falls back to the file name (a document's display name) without its extension, so it is never
 * null.
 */
public class SongMetadataReader {
    private static final String LOG_TAG = "SongMetadataReader";

    public String mTitle;
    public String mArtist;

    public SongMetadataReader(Activity activity, String filename) {
        Uri uri = Uri.parse(filename);
        boolean content = "content".equals(uri.getScheme());
        // A file URI is reduced to its path. Anything else, including a content URI string, is
        // passed as given to the DATA match, and for non-content input also to the retriever.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : filename;

        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
                MediaStore.Audio.Media.DATA + " = ?", new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mTitle = cursor.getString(0);
                mArtist = cursor.getString(1);
            }
            cursor.close();
        }

        if (mTitle == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (content) {
                    retriever.setDataSource(activity, uri);
                } else {
                    retriever.setDataSource(path);
                }
                mTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                mArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                retriever.release();
            } catch (Exception e) {
                // Any failure to open or parse the source only logs; the title stays null and the
                // name fallback below fills it.
                Logger.verbose(LOG_TAG, "No metadata in " + filename + ": " + e);
            }
        }

        // Also replaces an empty title from either source.
        if (mTitle == null || mTitle.length() == 0) {
            // For a content URI the last path segment is only a default, replaced by the display
            // name when the provider returns one.
            String name = content ? uri.getLastPathSegment() : new File(path).getName();
            if (content) {
                Cursor names = activity.getContentResolver().query(uri,
                        new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (names != null) {
                    if (names.moveToFirst() && names.getString(0) != null) {
                        name = names.getString(0);
                    }
                    names.close();
                }
            }
            int dot = name.lastIndexOf('.');
            // dot <= 0 keeps a name that has no dot or only a leading one: "track.01.mp3" becomes
            // "track.01", while ".hidden" stays as it is.
            mTitle = dot <= 0 ? name : name.substring(0, dot);
        }
    }
}
