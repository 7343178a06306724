// Part of the stand-ins for the OS's content providers (DownloadsProvider, DocumentsProvider): see README.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** What the stand-in providers leave unserved: no type, insert (DownloadsProvider has its own), update or delete. */
abstract class FileBackedProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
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
