/*
 * Stores and restores one JSON backup string for a Capacitor web layer. If a user-chosen SAF
 * directory exists, it goes there; otherwise it goes to a Downloads subfolder, through MediaStore
 * on Android Q and later or as a plain file on older versions. The only shared state is the
 * directory URI kept in app-private SharedPreferences: pickSaveDir sets it, and saveBackupToDir,
 * restoreFromDir and getBackupLocation branch on whether it is present. Without it, writes go
 * through writeBackup and reads through safeReadBackup, and both locate the entry with
 * findMediaStoreUri first. When that read fails but an entry still exists, importBackup reports
 * needsSaf so the caller can use pickBackup.
 */
package com.rensator.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 备份恢复插件 - 使用 SAF (Storage Access Framework)
 *
 * 两种模式：
 * 1. MediaStore 直接读写（默认，兼容已有备份）
 * 2. SAF 用户授权目录（用户一次授权后持久保存 URI，后续无需再选）
 *
 * 流程：
 * - pickSaveDir: 用户选目录 → 持久授权 → 保存 URI
 * - saveBackupToDir: 写入已授权目录（无弹窗）
 * - restoreFromDir: 从已授权目录读取（无弹窗）
 *
 * 备用流程（无目录授权时）：
 * - importBackup → 若 MediaStore 可读直接返回，否则 needsSaf
 * - pickBackup → 用户手动选择文件
 */
@CapacitorPlugin(name = "Backup")
public class BackupPlugin extends Plugin {

    private static final String TAG = "BackupPlugin";

    /** SharedPreferences 用于持久化 SAF 目录 URI */
    private static final String PREFS = "backup_prefs";
    /**
     * Holds the granted tree URI as a string; whether this key is present decides if saves and
     * restores use the SAF directory or the MediaStore/file path.
     */
    private static final String KEY_DIR_URI = "backup_dir_uri";

    /**
     * Used both as the folder under Downloads when writing and as a substring match on
     * RELATIVE_PATH when searching MediaStore.
     */
    private static final String DIR_NAME = "100English";
    /**
     * The same display name is used for the SAF child document, the MediaStore row and the legacy
     * file, so all lookups search for one name.
     */
    private static final String FILE_NAME = "backup.json";

    // ==================== 基础操作 ====================

    @PluginMethod
    public void hasBackup(PluginCall call) {
        // findMediaStoreUri returns null below Android Q, so on older versions only the legacy
        // file check can make this true.
        boolean exists = mediaStoreEntryExists() || legacyBackupFile().exists();
        JSObject ret = new JSObject();
        ret.put("exists", exists);
        call.resolve(ret);
    }

    @PluginMethod
    public void exportBackup(PluginCall call) {
        String data = call.getString("data", null);
        JSObject ret = new JSObject();
        // A missing value resolves with success false rather than rejecting; an empty string is
        // not null and would be written as an empty backup.
        if (data == null) {
            ret.put("success", false);
            ret.put("error", "empty data");
            call.resolve(ret);
            return;
        }
        boolean ok = writeBackup(data);
        ret.put("success", ok);
        if (!ok) ret.put("error", "write failed");
        // 诊断：记录数据长度
        Log.i(TAG, "exportBackup: success=" + ok + " bytes=" + data.length());
        call.resolve(ret);
    }

    // ==================== SAF 目录授权 ====================

    /**
     * 让用户选择备份目录，持久化授权，后续读写/恢复都不再弹窗
     */
    @PluginMethod
    public void pickSaveDir(PluginCall call) {
        // Asks the system picker for a whole directory, so later writes can create or overwrite
        // backup.json inside it without another prompt.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The callback is bound by its method name, so this string must match pickSaveDirResult
        // exactly.
        startActivityForResult(call, intent, "pickSaveDirResult");
    }

    @ActivityCallback
    private void pickSaveDirResult(PluginCall call, ActivityResult result) {
        // Both a cancelled picker and a result with no intent reject with "cancelled", so callers
        // cannot tell these two apart.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled");
            return;
        }
        Uri treeUri = result.getData().getData();
        try {
            // 持久保留读写权限
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Makes the grant survive app restarts. It runs before the URI is saved, so if it
            // throws, nothing is stored and the previous directory setting stays.
            getContext().getContentResolver().takePersistableUriPermission(treeUri, flags);
            // 保存 URI
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_DIR_URI, treeUri.toString()).apply();
            JSObject ret = new JSObject();
            ret.put("uri", treeUri.toString());
            // getTreeDisplayName falls back to the full URI string when the name cannot be
            // queried.
            ret.put("name", getTreeDisplayName(treeUri));
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "pickSaveDir failed", e);
            call.reject("save dir failed: " + e.getMessage());
        }
    }

    /**
     * 写入备份到已授权目录（无弹窗）
     */
    @PluginMethod
    public void saveBackupToDir(PluginCall call) {
        String data = call.getString("data", null);
        JSObject ret = new JSObject();
        if (data == null) {
            ret.put("success", false);
            ret.put("error", "empty data");
            call.resolve(ret);
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String dirStr = prefs.getString(KEY_DIR_URI, null);
        // With no directory chosen, the data goes through writeBackup and fallback is set. No
        // error text is added here when that write fails.
        if (dirStr == null) {
            // 没有目录授权，降级到 MediaStore
            boolean ok = writeBackup(data);
            ret.put("success", ok);
            ret.put("fallback", true);
            call.resolve(ret);
            return;
        }
        try {
            Uri dirUri = Uri.parse(dirStr);
            // Reuses an existing backup.json in the directory or creates one, so repeated saves
            // target the same document.
            Uri fileUri = findOrCreateChild(dirUri, FILE_NAME, "application/json");
            // Mode "wt" truncates before writing, so a shorter backup leaves no trailing bytes
            // from a longer earlier one.
            try (OutputStream os = getContext().getContentResolver().openOutputStream(fileUri, "wt")) {
                os.write(data.getBytes(StandardCharsets.UTF_8));
            }
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "saveBackupToDir failed", e);
            ret.put("success", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    /**
     * 从已授权目录恢复（无弹窗）
     */
    @PluginMethod
    public void restoreFromDir(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String dirStr = prefs.getString(KEY_DIR_URI, null);
        JSObject ret = new JSObject();
        // Callers get one of four shapes: hasDir false; hasDir true with exists false; hasDir true
        // with exists true and data; or hasDir true with an error and no exists field.
        if (dirStr == null) {
            ret.put("data", null);
            ret.put("hasDir", false);
            call.resolve(ret);
            return;
        }
        try {
            Uri dirUri = Uri.parse(dirStr);
            Uri fileUri = findChild(dirUri, FILE_NAME);
            if (fileUri == null) {
                ret.put("data", null);
                ret.put("hasDir", true);
                ret.put("exists", false);
                call.resolve(ret);
                return;
            }
            String data = readUri(fileUri);
            ret.put("data", data);
            ret.put("hasDir", true);
            ret.put("exists", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "restoreFromDir failed", e);
            ret.put("data", null);
            ret.put("hasDir", true);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    /**
     * 获取当前备份位置信息
     */
    @PluginMethod
    public void getBackupLocation(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String dirStr = prefs.getString(KEY_DIR_URI, null);
        JSObject ret = new JSObject();
        // Only reports the stored setting; it does not check that the directory is still
        // reachable, though the name lookup quietly falls back to the URI string.
        if (dirStr != null) {
            Uri dirUri = Uri.parse(dirStr);
            ret.put("hasDir", true);
            ret.put("name", getTreeDisplayName(dirUri));
            ret.put("file", FILE_NAME);
        } else {
            ret.put("hasDir", false);
            // A relative description under the public Downloads folder, not an absolute filesystem
            // path.
            ret.put("defaultPath", Environment.DIRECTORY_DOWNLOADS + "/" + DIR_NAME + "/" + FILE_NAME);
            ret.put("file", FILE_NAME);
        }
        call.resolve(ret);
    }

    // ==================== 传统文件选择（备用） ====================

    @PluginMethod
    public void importBackup(PluginCall call) {
        // safeReadBackup returns null both when nothing exists and when reading failed, so the
        // code below checks existence again to separate the two cases.
        String data = safeReadBackup();
        JSObject ret = new JSObject();
        if (data != null) {
            ret.put("data", data);
            ret.put("needsSaf", false);
            Log.i(TAG, "importBackup: found=true bytes=" + data.length());
            call.resolve(ret);
            return;
        }
        // 读不到但备份存在（通常是无权限）→ 需要用户手动选择文件
        boolean needsSaf = mediaStoreEntryExists() || legacyBackupFile().exists();
        ret.put("data", null);
        ret.put("needsSaf", needsSaf);
        Log.i(TAG, "importBackup: found=false needsSaf=" + needsSaf);
        call.resolve(ret);
    }

    @PluginMethod
    public void pickBackup(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        // The initial location points at MediaStore.Downloads, which only exists from Android Q,
        // so older versions open the picker at its default place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(call, intent, "pickBackupResult");
    }

    @ActivityCallback
    private void pickBackupResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled");
            return;
        }
        // The picked URI is read once and not stored or persisted, so each restore from a
        // hand-picked file needs a new pick.
        Uri uri = result.getData().getData();
        try {
            String data = readUri(uri);
            JSObject ret = new JSObject();
            ret.put("data", data);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "pickBackup read failed", e);
            call.reject("read failed: " + e.getMessage());
        }
    }

    // ==================== SAF 工具方法 ====================

    /**
     * 获取目录显示名
     */
    private String getTreeDisplayName(Uri treeUri) {
        try {
            // Combining the tree URI with its own tree document id addresses the chosen directory
            // itself rather than one of its children.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            Cursor cursor = getContext().getContentResolver().query(
                    docUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getTreeDisplayName failed", e);
        }
        // Reached when the query throws, returns no cursor or returns no rows; the raw URI string
        // then serves as the display name.
        return treeUri.toString();
    }

    /**
     * 在目录中查找或创建子文件
     */
    private Uri findOrCreateChild(Uri treeUri, String name, String mimeType) throws Exception {
        // The lookup goes through the children of the tree's root document. A name match reuses
        // that document; otherwise createDocument adds a new one under the root.
        Uri found = findChild(treeUri, name);
        // Checking first keeps saves going to one existing document instead of creating another
        // one on every call.
        if (found != null) return found;
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        ContentResolver cr = getContext().getContentResolver();
        // 不存在则创建
        return DocumentsContract.createDocument(cr, docUri, mimeType, name);
    }

    /**
     * 在目录中查找子文件，不存在返回 null
     */
    private Uri findChild(Uri treeUri, String name) throws Exception {
        // The lookup that findOrCreateChild uses; null when no child has this name.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        ContentResolver cr = getContext().getContentResolver();
        // Lists every child of the tree's root document; subfolders are not searched.
        Cursor cursor = cr.query(childrenUri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            try {
                int idIdx = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                int nameIdx = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                // Linear scan with an exact, case-sensitive name match; if several children share
                // the name, the first row returned wins.
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(nameIdx))) {
                        String docId = cursor.getString(idIdx);
                        return DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Also reached when the provider returns no cursor, which callers treat the same as "not
        // found".
        return null;
    }

    // ==================== MediaStore 直接读写 ====================

    private Uri findMediaStoreUri() {
        // RELATIVE_PATH and the Downloads collection are Android Q APIs, so older versions always
        // report no MediaStore entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        ContentResolver cr = getContext().getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try {
            // Filters by display name in the query, then checks the folder in code below.
            Cursor c = cr.query(collection,
                    new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH},
                    MediaStore.Downloads.DISPLAY_NAME + "=?",
                    new String[]{FILE_NAME}, null);
            if (c != null) {
                try {
                    int idIdx = c.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                    int pathIdx = c.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH);
                    while (c.moveToNext()) {
                        String path = c.getString(pathIdx);
                        // A substring match, so any relative path containing DIR_NAME qualifies,
                        // e.g. "Download/100English/"; the first matching row is returned.
                        if (path != null && path.contains(DIR_NAME)) {
                            long id = c.getLong(idIdx);
                            return ContentUris.withAppendedId(collection, id);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            // A failed query is logged and then treated exactly like an absent entry.
            Log.e(TAG, "findMediaStoreUri failed", e);
        }
        return null;
    }

    private boolean mediaStoreEntryExists() {
        return findMediaStoreUri() != null;
    }

    /**
     * Downloads/DIR_NAME/FILE_NAME on public storage. Writes use it only below Android Q, while
     * reads and existence checks fall back to it on every version.
     */
    private File legacyBackupFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIR_NAME);
        return new File(dir, FILE_NAME);
    }

    private boolean writeBackup(String data) {
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Tries to overwrite the found entry in place first, with "wt" truncation, so a backup
            // normally stays in one row.
            Uri existing = findMediaStoreUri();
            if (existing != null) {
                try {
                    try (OutputStream os = cr.openOutputStream(existing, "wt")) {
                        os.write(data.getBytes(StandardCharsets.UTF_8));
                    }
                    return true;
                } catch (SecurityException se) {
                    Log.w(TAG, "writeBackup: cannot overwrite old-UID entry, will insert new", se);
                } catch (IOException ioe) {
                    Log.w(TAG, "writeBackup: overwrite failed, will insert new", ioe);
                }
            }
            // The new row gets the same display name and relative path, so findMediaStoreUri can
            // locate it later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, FILE_NAME);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + DIR_NAME);
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                Uri newUri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // insert returns null when the row could not be created, and that is reported as a
                // failed write.
                if (newUri == null) return false;
                try (OutputStream os = cr.openOutputStream(newUri)) {
                    os.write(data.getBytes(StandardCharsets.UTF_8));
                }
                return true;
            } else {
                // Pre-Q path: the parent folder is created if needed, and FileOutputStream
                // truncates any existing file.
                File file = legacyBackupFile();
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) return false;
                }
                try (OutputStream os = new FileOutputStream(file)) {
                    os.write(data.getBytes(StandardCharsets.UTF_8));
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "writeBackup failed", e);
            return false;
        }
    }

    private String safeReadBackup() {
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Prefers the MediaStore entry, then the legacy file, and returns the first one that
            // can be read.
            Uri msUri = findMediaStoreUri();
            if (msUri != null) {
                try (InputStream is = cr.openInputStream(msUri)) {
                    return readStream(is);
                }
            }
            File file = legacyBackupFile();
            if (file.exists()) {
                try (InputStream is = new FileInputStream(file)) {
                    return readStream(is);
                }
            }
            return null;
        } catch (SecurityException se) {
            Log.w(TAG, "safeReadBackup: access denied (likely old-UID), needs SAF", se);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "safeReadBackup failed", e);
            return null;
        }
    }

    private String readUri(Uri uri) throws Exception {
        try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
            return readStream(is);
        }
    }

    /**
     * Collects all bytes first and decodes UTF-8 once, so a multibyte character split across two 8
     * KB reads still decodes correctly; a 20,000-byte file is read as 8192, 8192 and 3616 bytes.
     */
    private String readStream(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = is.read(buf)) != -1) {
            bos.write(buf, 0, read);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
