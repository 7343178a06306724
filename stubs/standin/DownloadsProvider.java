// Stand-in for the OS's MediaStore provider (its Downloads collection), which Robolectric lacks:
// AppRun registers it under the "media" authority, as the OS provides it. See README.
// Each row is a real file in shared storage, at its relative_path and display name.
package standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadsProvider extends FileBackedProvider {

    /** A row: its file's display name and folder in shared storage. */
    private static final class Entry {
        final String displayName;
        final String relativePath;

        Entry(String displayName, String relativePath) {
            this.displayName = displayName;
            this.relativePath = relativePath;
        }

        File file() {
            return new File(new File(Environment.getExternalStoragePublicDirectory(""), relativePath), displayName);
        }
    }

    private final Map<Long, Entry> rows = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.Downloads.RELATIVE_PATH);
        Entry entry = new Entry(values.getAsString(MediaStore.Downloads.DISPLAY_NAME),
                path == null ? Environment.DIRECTORY_DOWNLOADS + "/" : path.endsWith("/") ? path : path + "/");
        try {
            entry.file().getParentFile().mkdirs();
            if (!entry.file().createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = nextId.getAndIncrement();
        rows.put(id, entry);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Answers every row, or those whose display name equals the one argument of "_display_name=?". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH};
        if (selection != null && !selection.replace(" ", "").equals(MediaStore.Downloads.DISPLAY_NAME + "=?")) {
            throw new IllegalArgumentException("Unsupported selection " + selection);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, Entry> row : rows.entrySet()) {
            Entry entry = row.getValue();
            if (selection != null && !entry.displayName.equals(selectionArgs[0])) continue;
            if (!entry.file().exists()) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.Downloads._ID.equals(columns[i])) values[i] = row.getKey();
                else if (MediaStore.Downloads.DISPLAY_NAME.equals(columns[i])) values[i] = entry.displayName;
                else if (MediaStore.Downloads.RELATIVE_PATH.equals(columns[i])) values[i] = entry.relativePath;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Entry entry = rows.get(ContentUris.parseId(uri));
        if (entry == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(entry.file(), ParcelFileDescriptor.parseMode(mode));
    }
}
