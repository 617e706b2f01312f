/*
 * Robolectric tests of backup, restore and reset from Settings' Cloud and Reset screen, end to
 * end. Each test starts the main screen past the EULA, opens Settings from the bottom navigation,
 * taps a button and confirms its dialog. It then runs the Drive activity Settings started and
 * passes each result up to Settings and then to the main screen. Finally it checks files,
 * settings, database rows and toasts. The Drive store is a folder under filesDir whose items each
 * hold a meta.properties file, so tests can plant clashing or damaged items in it. openCloud sets
 * request and backToMain answers against it, so calls must pair up.
 */
package com.brarolia.V1Driver

import android.app.Activity
import android.app.QueuedWork
import android.content.Intent
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.view.View
import android.widget.ListView
import com.brarolia.V1Driver.GoogleDrive.BackupFolderActivity
import com.brarolia.V1Driver.GoogleDrive.RestoreFolderActivity
import com.google.android.gms.auth.api.signin.LocalSignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private lateinit var main: MainNavigationActivity
    private lateinit var request: Intent
    private val s get() = Settings.sharedInstance
    /**
     * The recording file under Settings' log path, one of the things backup and restore carry.
     */
    private val recording get() = File(s.logPath("V1Driver.recording"))

    private fun start() {
        main = startMain()
        pressDialogButton()   // EULA
    }

    /** Opens Settings from the bottom navigation, then its "Cloud and Reset" screen. */
    private fun openCloud(): SettingsActivity {
        main.findViewById<View>(R.id.navigation_notifications).performClick()
        // Settings is started for a result; its intent is kept in request for backToMain.
        request = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        // Headers are found by title rather than position; first throws if no header has that
        // title.
        val position = (0 until settings.listView.count)
            .first { (settings.listView.adapter.getItem(it) as PreferenceActivity.Header).title == "Cloud and Reset" }
        settings.listView.performItemClick(null, position, position.toLong())
        ShadowLooper.idleMainLooper()
        return settings
    }

    /** Taps a button of the screen and answers its dialog with the positive button. */
    private fun confirm(settings: SettingsActivity, key: String) {
        // The screen just opened is the last fragment added.
        val screen = settings.fragmentManager.fragments.last() as PreferenceFragment
        val list = screen.view.findViewById<ListView>(android.R.id.list)
        // Found by preference key in the fragment's list; first throws if the key is missing.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.preference.Preference).key == key }
        list.performItemClick(null, position, position.toLong())
        pressDialogButton()
    }

    /**
     * Runs the Drive activity Settings started: its sign-in is answered by the stand-in's sign-in screen and the
     * result delivered as Android would (the screen is stopped under the sign-in screen and restarted before the
     * result), with no second sign-in; then its Drive work runs and its result goes back to Settings.
     */
    private fun runDrive(settings: SettingsActivity, type: Class<out Activity>): Activity {
        val started = shadowOf(settings).nextStartedActivityForResult
        // Checks which Drive activity was started and that it came with REQUEST_CLOUD before
        // running it.
        assertEquals(type.name, started.intent.component!!.className)
        assertEquals(MainNavigationActivity.REQUEST_CLOUD, started.requestCode)
        val controller = Robolectric.buildActivity(type, started.intent).setup()
        val drive = controller.get()
        val signIn = shadowOf(drive).nextStartedActivityForResult
        // The sign-in screen is only created, so its result is whatever its create set.
        val account = Robolectric.buildActivity(LocalSignInActivity::class.java, signIn.intent).create().get()
        // The Drive activity is paused, stopped and restarted as it would be under the sign-in
        // screen; the next assert shows the restart asks for no second sign-in.
        controller.pause().stop().restart()
        assertNull(shadowOf(drive).nextStartedActivityForResult)
        // The sign-in result arrives before resume, in Android's order.
        shadowOf(drive).receiveResult(signIn.intent, shadowOf(account).resultCode, shadowOf(account).resultIntent)
        controller.resume()
        // The Drive work runs on the main looper, so one idle finishes both the work and the
        // activity.
        ShadowLooper.idleMainLooper()
        assertTrue(drive.isFinishing)
        // The Drive activity's result is delivered to Settings against the intent that started it.
        shadowOf(settings).receiveResult(started.intent, shadowOf(drive).resultCode, shadowOf(drive).resultIntent)
        ShadowLooper.idleMainLooper()
        return drive
    }

    /** Settings has finished: its result goes back to the main screen. */
    private fun backToMain(settings: SettingsActivity, resultCode: Int) {
        assertTrue(settings.isFinishing)
        assertEquals(resultCode, shadowOf(settings).resultCode)
        // Delivered against request from the last openCloud, so openCloud must have run before
        // each backToMain.
        shadowOf(main).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        ShadowLooper.idleMainLooper()
    }

    /** A restart is asked for: the main screen closes and the process would exit 2 s later (never run here). */
    private fun assertRestarting() {
        assertTrue(main.isFinishing)
        assertEquals("V1Driver Restarting", ShadowToast.getTextOfLatestToast())
        assertFalse(s.running)
    }

    /**
     * The message of every stored Location, in the DAO's order.
     */
    private fun records() = AppDatabase.appDatabase.locationDao().getAll().map { it.message }

    @Test
    fun backupThenRestoreBringsBackDatabaseSettingsAndRecording() {
        start()
        // A row, a setting and the recording are set now, so a restore can be told apart from the
        // changes made after the backup.
        AppDatabase.appDatabase.locationDao().insert(Location().apply { message = "backed up" })
        s.sunsetDelay = 17
        recording.writeText("first drive")
        QueuedWork.waitToFinish()   // the settings file is written by the app's preferences thread
        // a file in the Drive with the backup folder's title takes no backup
        val clash = File(app.filesDir, "drive/clash")
        clash.mkdirs()
        // meta.properties gives the item's title and type: a plain-text item titled like the
        // backup folder, which the backup must leave alone.
        File(clash, "meta.properties").writeText("title=V1DriverFolder\nmimeType=text/plain\n")

        var settings = openCloud()
        confirm(settings, "backup_button_cloud")
        val backup = runDrive(settings, BackupFolderActivity::class.java)
        assertEquals(MainNavigationActivity.RESULT_CLOUD_BACKUP_OK, shadowOf(backup).resultCode)
        assertEquals("Backed up 3 files", ShadowToast.getTextOfLatestToast())
        // The clashing item still holds only its meta file, so nothing was uploaded into it.
        assertEquals(listOf("meta.properties"), clash.list()!!.toList())
        // After a good backup, Settings passes on its own success code and the main screen stays
        // open.
        backToMain(settings, MainNavigationActivity.RESULT_SETTINGS_CLOUD_BACKUP_OK)
        assertFalse(main.isFinishing)

        // Changes made after the backup; the restore must undo all three.
        AppDatabase.appDatabase.locationDao().insert(Location().apply { message = "after backup" })
        s.sunsetDelay = 3
        recording.writeText("second drive")
        QueuedWork.waitToFinish()

        settings = openCloud()
        confirm(settings, "restore_button_cloud")
        val restore = runDrive(settings, RestoreFolderActivity::class.java)
        assertEquals(MainNavigationActivity.RESULT_CLOUD_RESTORE_OK, shadowOf(restore).resultCode)
        assertEquals("Restored 3 files", ShadowToast.getTextOfLatestToast())
        // Each restored value is the backed-up one: 17, "first drive" and only the first row.
        assertEquals(17, s.sunsetDelay)
        assertEquals("first drive", recording.readText())
        assertEquals(listOf("backed up"), records())
        // A restore ends in a restart, as a reset does.
        backToMain(settings, MainNavigationActivity.RESULT_SETTINGS_CLOUD_RESET_OK)
        assertRestarting()
    }

    @Test
    fun resetClearsSettingsKeepsDatabaseAndRestarts() {
        start()
        AppDatabase.appDatabase.locationDao().insert(Location().apply { message = "kept" })
        s.sunsetDelay = 17
        QueuedWork.waitToFinish()
        val settings = openCloud()
        confirm(settings, "reset_button_cloud")
        // Reset runs as soon as the dialog is confirmed, with no Drive activity, and 17 is gone.
        assertEquals(0, s.sunsetDelay)
        assertEquals(7, s.soundVolume)   // defaults applied again
        assertEquals("", s.acceptanceDate)   // so the EULA is asked again
        // The database survives a reset, unlike the settings.
        assertEquals(listOf("kept"), records())
        backToMain(settings, MainNavigationActivity.RESULT_SETTINGS_RESET)
        assertRestarting()
    }

    @Test
    fun missingBackupOrFailedQueryIsReported() {
        start()
        AppDatabase.appDatabase.locationDao().insert(Location())
        val settings = openCloud()
        confirm(settings, "restore_button_cloud")
        // Nothing was backed up in this test, so the store holds no backup folder.
        var drive = runDrive(settings, RestoreFolderActivity::class.java)
        assertEquals(MainNavigationActivity.RESULT_CLOUD_ERROR, shadowOf(drive).resultCode)
        assertEquals("No V1Driver Folder found", ShadowToast.getTextOfLatestToast())
        // A failure also raises a dialog titled Cloud Error, and Settings stays open for another
        // try.
        assertEquals("Cloud Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertFalse(settings.isFinishing)

        // an entry of the database folder that cannot be uploaded fails the backup
        val folder = app.getDatabasePath("extra")
        // mkdirs makes the path a directory inside the database folder rather than a file.
        folder.mkdirs()
        confirm(settings, "backup_button_cloud")
        drive = runDrive(settings, BackupFolderActivity::class.java)
        assertEquals(MainNavigationActivity.RESULT_CLOUD_ERROR, shadowOf(drive).resultCode)
        assertEquals("Failed on extra", ShadowToast.getTextOfLatestToast())
        // Removed so the later failures in this test come from the damaged item alone.
        folder.delete()

        // a damaged item in the Drive store makes every query fail
        val item = File(app.filesDir, "drive/damaged")
        item.mkdirs()
        File(item, "meta.properties").writeText("title=\\uZZZZ\n")
        confirm(settings, "restore_button_cloud")
        drive = runDrive(settings, RestoreFolderActivity::class.java)
        assertEquals(MainNavigationActivity.RESULT_CLOUD_ERROR, shadowOf(drive).resultCode)
        // Backup reports the same query_failed message as restore.
        assertEquals(drive.getString(R.string.query_failed), ShadowToast.getTextOfLatestToast())
        confirm(settings, "backup_button_cloud")
        drive = runDrive(settings, BackupFolderActivity::class.java)
        assertEquals(MainNavigationActivity.RESULT_CLOUD_ERROR, shadowOf(drive).resultCode)
        assertEquals(drive.getString(R.string.query_failed), ShadowToast.getTextOfLatestToast())
        // After three failures in a row, Settings is still open.
        assertFalse(settings.isFinishing)
    }
}
