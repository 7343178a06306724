/*
 * Drives the Backup plugin through AppRun and checks three routes. A backup can be exported to and
 * imported from a fixed file under Downloads. It can be saved to and restored from a folder picked
 * in the system tree picker, or read from one file picked in the document picker. Each test starts
 * a fresh app, and a call that opens a picker stays unanswered until pick or cancel plays the
 * user.
 */
package com.rensator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * A document tree URI whose encoded last segment, primary:Backups, gives the folder name
     * "Backups" that pickSaveDir and getBackupLocation report.
     */
    private static final String FOLDER = "content://com.android.externalstorage.documents/tree/primary%3ABackups";

    @Test
    public void exportsToDownloadsAndImportsTheLatestBackup() throws Exception {
        AppRun app = AppRun.start();
        assertFalse(app.call("Backup", "hasBackup", "").data.getBoolean("exists"));
        assertTrue(app.call("Backup", "exportBackup", "{\"data\":\"one\"}").data.getBoolean("success"));
        assertTrue(app.call("Backup", "hasBackup", "").data.getBoolean("exists"));
        // A second export replaces the first: the import below returns "two", and the folder still
        // lists only backup.json.
        assertTrue(app.call("Backup", "exportBackup", "{\"data\":\"two\"}").data.getBoolean("success"));
        JSONObject imported = app.call("Backup", "importBackup", "").data;
        assertEquals("two", imported.getString("data"));
        assertFalse(imported.getBoolean("needsSaf"));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "100English");
        assertArrayEquals(new String[]{"backup.json"}, folder.list());

        // An object with no data field is refused with success false rather than written as a
        // backup.
        JSONObject empty = app.call("Backup", "exportBackup", "{}").data;
        assertFalse(empty.getBoolean("success"));
        assertEquals("empty data", empty.getString("error"));
    }

    @Test
    public void savesToAndRestoresFromThePickedFolder() throws Exception {
        AppRun app = AppRun.start();
        assertEquals("Download/100English/backup.json", app.call("Backup", "getBackupLocation", "").data.getString("defaultPath"));
        assertFalse(app.call("Backup", "restoreFromDir", "").data.getBoolean("hasDir"));
        // AppRun.call returns as soon as the tree picker opens, so picked.data stays null until
        // pick answers it.
        AppRun.Answer picked = app.call("Backup", "pickSaveDir", "");
        app.pick(FOLDER);
        assertEquals(FOLDER, picked.data.getString("uri"));
        assertEquals("Backups", picked.data.getString("name"));
        JSONObject location = app.call("Backup", "getBackupLocation", "").data;
        assertTrue(location.getBoolean("hasDir"));
        assertEquals("Backups", location.getString("name"));

        assertTrue(app.call("Backup", "saveBackupToDir", "{\"data\":\"one\"}").data.getBoolean("success"));
        assertTrue(app.call("Backup", "saveBackupToDir", "{\"data\":\"two\"}").data.getBoolean("success"));
        JSONObject restored = app.call("Backup", "restoreFromDir", "").data;
        assertTrue(restored.getBoolean("exists"));
        assertEquals("two", restored.getString("data"));
        // Two saves to the picked folder leave one backup.json in the shared Backups directory,
        // and it holds the later data.
        assertArrayEquals(new String[]{"backup.json"}, Environment.getExternalStoragePublicDirectory("Backups").list());
    }

    @Test
    public void pickBackupReadsThePickedFileAndRejectsWhenCancelled() throws Exception {
        AppRun app = AppRun.start();
        app.call("Backup", "exportBackup", "{\"data\":\"one\"}");
        AppRun.Answer picked = app.call("Backup", "pickBackup", "");
        // This URI goes to the DownloadsProvider that AppRun registers under the MediaStore
        // authority, where the export above is expected.
        app.pick("content://media/external/downloads/1");
        assertEquals("one", picked.data.getString("data"));

        AppRun.Answer cancelled = app.call("Backup", "pickBackup", "");
        app.cancel();
        assertEquals("cancelled", cancelled.error);
    }
}
