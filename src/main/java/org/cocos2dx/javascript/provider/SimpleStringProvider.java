/*
 * Exposes one string, stored in UserData.json under the app's files directory, through a
 * ContentProvider with a single column named val. insert and update write the value, query returns
 * it and delete removes the file; every operation ignores the URI and selection arguments.
 * AppDirectoryCleaner's whitelist entry "files/UserData.json" keeps this file during cleanup.
 */
package org.cocos2dx.javascript.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SimpleStringProvider extends ContentProvider {
    private static final String FILE_NAME = "UserData.json";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file = new File(getContext().getFilesDir(), FILE_NAME);
        // The cursor has no rows when the file is missing, empty or unreadable, and one row
        // otherwise.
        MatrixCursor cursor = new MatrixCursor(new String[]{"val"});
        if (!file.exists()) return cursor;

        try {
            char[] buf = new char[(int) file.length()];
            FileReader fr = new FileReader(file);
            // A single read fills the buffer, and only the len characters actually read go into
            // the row.
            int len = fr.read(buf);
            fr.close();
            if (len > 0) cursor.addRow(new Object[]{new String(buf, 0, len)});
        } catch (IOException e) {}
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return "vnd.android.cursor.item/shared_string"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null || !values.containsKey("val")) return null;
        String data = values.getAsString("val");
        File file = new File(getContext().getFilesDir(), FILE_NAME);
        FileWriter fw = null;
        try {
            // FileWriter without append truncates the file, so each insert replaces the previous
            // value.
            fw = new FileWriter(file);
            fw.write(data);
            fw.flush();
        } catch (IOException e) {
            return null;
        } finally {
            try { if (fw != null) fw.close(); } catch (IOException e) {}
        }
        // Success returns the given URI unchanged; a missing val key or a write error returns
        // null.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = new File(getContext().getFilesDir(), FILE_NAME);
        // Returns 1 only if the file existed and was removed.
        return file.exists() && file.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null || !values.containsKey("val")) return 0;
        // Without a val key nothing is deleted and 0 is returned; otherwise the old file is
        // removed before insert writes the new value, and 1 means the write succeeded.
        delete(uri, null, null);
        return insert(uri, values) != null ? 1 : 0;
    }
}
