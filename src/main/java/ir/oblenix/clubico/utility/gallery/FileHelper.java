package ir.oblenix.clubico.utility.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import ir.oblenix.clubico.app.G;

public class FileHelper {

    /**
     * Turns a file:// URI into its path and a content:// URI into the path in its media DATA
     * column. Returns null when no path is found.
     */
    public static String getRealPath(Uri uri) {
        // A file URI carries its path, so no query is made.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();

        String path = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        // A null cursor leaves path null.
        Cursor cursor = G.context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            // An empty cursor leaves path null; a provider with no DATA column makes
            // getColumnIndexOrThrow throw instead.
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            cursor.close();
        }
        return path;
    }
}
