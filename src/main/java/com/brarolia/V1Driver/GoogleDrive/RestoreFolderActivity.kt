package com.brarolia.V1Driver.GoogleDrive

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.brarolia.V1Driver.AppDatabase
import com.brarolia.V1Driver.MainNavigationActivity
import com.brarolia.V1Driver.R
import com.brarolia.V1Driver.Settings
import com.brarolia.V1Driver.Settings.Companion.vprint
import com.brarolia.V1Driver.V1DriverApp

import java.io.File

/**
 * Restores the database, its journal, the recording and the prefs XML from the Drive folder whose
 * title arrives as the intent data. The result stays RESULT_CLOUD_ERROR unless every queued
 * download is written.
 */
class RestoreFolderActivity : BaseGoogleDriveActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = Intent()
        // set intent result to error until a restore succeeds
        setResult(MainNavigationActivity.RESULT_CLOUD_ERROR, data)

        // The theme must be set before setContentView so the layout inflates with it. "night" and
        // any unknown name both fall back to AppBaseTheme.
        val theme = when (Settings.sharedInstance.themeName) {
            "day" -> R.style.AppBaseThemeDay
            "night" -> R.style.AppBaseTheme
            else -> R.style.AppBaseTheme
        }
        setTheme(theme)

        setContentView(R.layout.activity_backup)
    }

    /**
     * Runs once the Drive client exists. The database instance is dropped before any query, so
     * nothing holds the file that is about to be deleted.
     */
    override fun onDriveClientReady() {
        // Delete old copy of database so we are in a consistent state
        AppDatabase.destroyInstance()
        // A missing Uri becomes the string "null" here. That matches no folder and ends in the
        // zero-result branch.
        val googleDriveTargetFolderName = intent!!.data.toString()

        // Establish folder to receive downloaded files, before calling restoreFromGoogleFileFolder
        val databaseFile = V1DriverApp.instance!!.applicationContext.getDatabasePath("v1driver-location-database.sqlite")
        val localDataFolder = databaseFile.parentFile
        restoreFromGoogleFileFolder(googleDriveTargetFolderName, localDataFolder)
    }


    private fun restoreFromGoogleFileFolder(googleDriveTargetFolderName: String,
                                            localDataFolder: File) {

        // Matches folders on title alone, so trashed folders with the same title are counted too.
        val query = Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, googleDriveTargetFolderName))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .build()
        val driveResourceClient = this.driveResourceClient!!

        driveResourceClient.query(query)
            .addOnSuccessListener(this,
                OnSuccessListener { results ->
                    // When performing restore we ignore folders in trash unless there is
                    // no alternative.
                    when (results.count()) {
                        0 -> {
                            results.release()
                            showMessage("No V1Driver Folder found")
                            Settings.vprint("restoreFromGoogleFileFolder found 0 folders")
                            finish()
                        }
                        1 -> {
                            Settings.vprint("restoreFromGoogleFileFolder found 1 folder", results.first().createdDate.toString(),
                                results.first().isTrashed.toString())
                            val targetFolder = results.first().driveId.asDriveFolder()
                            restoreGoogleDriveFolderToLocalFolder(targetFolder, localDataFolder, results.first().isTrashed)
                            results.release()
                        }
                        else -> {
                            // Select a folder not in the Trash if possible over one that is
                            // Even if it was created sooner we will use it.
                            // Note sortedWith orders lowest to highest
                            // Thus due to !metadata.isTrashed, folders not in trash will be last
                            val targetFolder = results.sortedWith(compareBy(  {!it.isTrashed},  {it.createdDate})).last()
                            Settings.vprint("restoreFromGoogleFileFolder found ${results.count()} folders",
                                targetFolder.createdDate.toString(),
                                targetFolder.isTrashed.toString())
                            val targetDriveFolder = targetFolder.driveId.asDriveFolder()
                            restoreGoogleDriveFolderToLocalFolder(targetDriveFolder, localDataFolder, targetFolder.isTrashed)
                            results.release()
                        }
                    }
                })
            .addOnFailureListener(this,
                OnFailureListener { e ->
                    Settings.vprint("Error retrieving files$e")
                    showMessage(getString(R.string.query_failed))
                    finish()
                })
        // Do not call finish here as we may have queued additional processing via first addOnSuccessListener,
        // it will call finish.
    }

    /**
     * Canonical paths resolve ".." and links. The appended separator rejects the folder itself and
     * siblings like "/db2/x" when the folder is "/db".
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        val basePath = folder.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath + File.separator)
    }

    // Deletes every file in the local folder, stopping at the first failure.
    private fun deleteAllFilesInLocalFolder(localDataFolder: File): Boolean {
        // localDataFolder must be an existing directory. listFiles returns null otherwise, and the
        // loop then throws.
        for (file in localDataFolder.listFiles()) {
            if (!file.delete()) {
                Settings.vprint("Failed to delete " + file.toString())
                showMessage("Failed to delete " + file.toString())
                return false
            }
            Settings.vprint("Deleted " + file.toString())
        }
        return true
    }

    /**
     * Silences the API-level lint check for deleteSharedPreferences, which is also guarded by
     * SDK_INT below.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun restoreGoogleDriveFolderToLocalFolder(googleDriveTargetFolder: DriveFolder,
                                                      localDataFolder: File,
                                                      isTrashed: Boolean ) {

        // An empty query returns every child of the folder.
        val query = Query.Builder().build()

        val driveResourceClient = this.driveResourceClient!!

        driveResourceClient
            .queryChildren(googleDriveTargetFolder, query)
            .addOnSuccessListener(this,
                OnSuccessListener { results ->

                    var restoreIssued = false
                    // Counts the queued downloads, so the report gives the total restored.
                    var restoreDriveCount = 0
                    val restores = mutableListOf<Task<Void>>()

                    for ( metadata in results) {
                        // Null means this entry is skipped.
                        var localTargetFolder:File? = null

                        // The extension picks a fixed local destination. The existing file is
                        // removed first because the later createNewFile fails on an existing file.
                        // A subfolder or a file without an extension has none, and is skipped.
                        when (metadata.fileExtension?.toLowerCase()) {
                            "sqlite" -> {
                                val localFile = V1DriverApp.instance!!.applicationContext.getDatabasePath("v1driver-location-database.sqlite")
                                if (localFile.exists()) {
                                    if (!localFile.delete()) {
                                        vprint("Failed to delete " + localFile.absolutePath)
                                        showMessage("Failed on replacing " + localFile.name)
                                        localTargetFolder = null
                                    } else {
                                        localTargetFolder = localFile.parentFile
                                    }
                                } else {
                                    localTargetFolder = localFile.parentFile
                                }
                            }
                            "recording" -> {
                                val localFile = File(Settings.sharedInstance.logPath("V1Driver.recording"))
                                if (localFile.exists()) {
                                    if (!localFile.delete()) {
                                        vprint("Failed to delete " + localFile.absolutePath)
                                        showMessage("Failed on replacing " + localFile.name)
                                        localTargetFolder = null
                                    } else {
                                        localTargetFolder = localFile.parentFile
                                    }
                                } else {
                                    localTargetFolder = localFile.parentFile
                                }
                            }
                            "sqlite-journal" -> {
                                val localFile = V1DriverApp.instance!!.applicationContext.getDatabasePath("v1driver-location-database.sqlite-journal")
                                if (localFile.exists()) {
                                    if (!localFile.delete()) {
                                        vprint("Failed to delete " + localFile.absolutePath)
                                        showMessage("Failed on replacing " + localFile.name)
                                        localTargetFolder = null
                                    } else {
                                        localTargetFolder = localFile.parentFile
                                    }
                                } else {
                                    localTargetFolder = localFile.parentFile
                                }
                            }
                            "xml" -> {
                                val localFile = File(Settings.sharedInstance.prefPath("com.brarolia.V1Driver.prefs.xml"))
                                if (localFile.exists()) {
                                    // On N and later, deleteSharedPreferences also drops the
                                    // in-memory copy. Older releases only remove the file.
                                    @Suppress("DEPRECATION")
                                    val deleteStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) applicationContext.deleteSharedPreferences("com.brarolia.V1Driver.prefs")
                                    else localFile.delete()
                                    if (!deleteStatus) {
                                        vprint("Failed to delete " + localFile.absolutePath)
                                        showMessage("Failed on replacing " + localFile.name)
                                        localTargetFolder = null
                                    } else {
                                        localTargetFolder = localFile.parentFile
                                    }
                                } else {
                                    localTargetFolder = localFile.parentFile
                                }
                            }
                            else -> {vprint("Unexpected File ignored ", metadata.originalFilename)}
                        }

                        // The written name comes from Drive's originalFilename. A name such as
                        // "../x.sqlite" resolves outside the folder and is skipped.
                        val localTarget = localTargetFolder?.let { File(it.toString(), metadata.originalFilename) }
                        if (localTarget != null && !isInsideFolder(localTargetFolder!!, localTarget)) {
                            vprint("Unexpected File ignored ", metadata.originalFilename)
                            localTargetFolder = null
                        }

                        // Downloads run asynchronously. Only once all of them have been written is
                        // the OK result set, below.
                        if (localTargetFolder != null) {
                            restoreIssued = true
                            restoreDriveCount++
                            restores.add(restoreFileFromGoogleDriveToLocalFile(metadata.driveId.asDriveFile(),
                                localTarget!!))
                        }
                    }
                    results.release() //Release drive file buffer
                    // Reached when the folder is empty or every entry was skipped.
                    if (!restoreIssued) {
                        // This code can be reached due to no files in folder, thus neither of
                        // above cases can be correctly interpreted.
                        if (isTrashed) {
                            vprint("Folder in trash on Google Drive")
                            showMessage("Folder in trash on Google Drive")
                        } else {
                            vprint("No files founds on Google Drive")
                            showMessage("No files founds on Google Drive")
                        }
                        finish()
                    } else Tasks.whenAll(restores).addOnSuccessListener(this) {
                        // A download that could not be written has already finished with the
                        // error result.
                        if (!isFinishing) {
                            val restored = if (isTrashed) " (Trash)" else ""
                            showMessage("Restored $restoreDriveCount files$restored")
                            val data = Intent()
                            // set intent result to OK to indicate preference and database restore was successful.
                            setResult(MainNavigationActivity.RESULT_CLOUD_RESTORE_OK, data)
                            // Pushes the restore state to Drive before the activity closes.
                            if (driveClient != null) {
                                driveClient!!.requestSync()
                            }
                            finish()
                        }
                    }
                })
            .addOnFailureListener(this,
                OnFailureListener { e ->
                    vprint("Error retrieving files$e")
                    showMessage(getString(R.string.query_failed))
                    finish()
                })
    }


    private fun restoreFileFromGoogleDriveToLocalFile( diskfile: DriveFile,
                                                       localFile : File) : Task<Void> {

        // Open the Drive file read-only to copy its contents
        return driveResourceClient!!
            .openFile(diskfile, DriveFile.MODE_READ_ONLY)
            .continueWithTask { task ->
                val driveContents = task.result
                val inputStream = driveContents!!.inputStream

                // Only write the contents when the local file could be newly created
                var isReady = localFile.createNewFile()
                if (isReady) {
                    // The whole Drive file is held in memory before writing.
                    val writtenText = inputStream.readBytes()
                    localFile.writeBytes(writtenText)
                }
                // Reload the preferences after the xml file has been restored
                when (localFile.extension.toLowerCase()) {
                    "xml" -> {
                        // The reload runs even when the write was skipped.
                        Settings.sharedInstance.initContext(applicationContext, "com.brarolia.V1Driver.prefs")
                        V1DriverApp.instance!!.applyPreferenceDefaults()
                    }
                }
                if (!isReady) {
                    vprint("Error Restoring " + localFile.name)
                    showMessage("Error Restoring " + localFile.name)
                    finish()
                }
                vprint("Restoring " + localFile.name)

                // Discard the intermediary contents once they have been copied.
                driveResourceClient!!.discardContents(driveContents)
            }
            .addOnFailureListener(
                OnFailureListener { e ->
                    vprint("Unable to read contents$e")
                    showMessage(getString(R.string.read_failed))
                    finish()
                }
            )
    }

}
