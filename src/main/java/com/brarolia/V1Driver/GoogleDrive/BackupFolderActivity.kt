package com.brarolia.V1Driver.GoogleDrive

import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap
import com.google.android.gms.drive.DriveContents
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.brarolia.V1Driver.AppDatabase
import com.brarolia.V1Driver.MainNavigationActivity
import com.brarolia.V1Driver.R
import com.brarolia.V1Driver.Settings
import com.brarolia.V1Driver.V1DriverApp
import java.io.File

class BackupFolderActivity : BaseGoogleDriveActivity() {

    /**
     * Backs up the local database files, the recording log and the preferences file
     * to the Google Drive folder named by the launching intent's data.
     */

    override fun onDriveClientReady() {
        // Find local database folder and get files
        AppDatabase.destroyInstance() // Close database before backing up its files
        // The intent data, as a string, is used as the Drive folder title.
        val googleDriveTargetFolderName = intent.data.toString()
        val dbFile = V1DriverApp.instance!!.applicationContext.getDatabasePath("v1driver-location-database.sqlite")
        val dbFolder = dbFile.parentFile
        val dbFiles = dbFolder.listFiles()
        // listFiles() returns null when the folder is missing or cannot be read. Either case, like
        // an empty folder, aborts with an error result.
        if ( ( dbFiles == null ) || ( dbFiles.size <= 0 ) ) {
            Settings.vprint("No Database to Backup ", dbFolder.absolutePath)
            showMessage("No Database to Backup")
            finish()
            return
        }
        // The log and preferences files are appended without checking them. Any that do not exist
        // are dropped before upload.
        val backupFiles = dbFiles.plus(File(Settings.sharedInstance.logPath("V1Driver.recording"))).plus(File(Settings.sharedInstance.prefPath("com.brarolia.V1Driver.prefs.xml")))
        backupToGoogleFileFolder(googleDriveTargetFolderName, backupFiles)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val returnIntent = Intent()
        // The result starts as an error so that every finish() path reports failure; only the
        // upload flagged as last overwrites it with RESULT_CLOUD_BACKUP_OK.
        setResult(MainNavigationActivity.RESULT_CLOUD_ERROR, returnIntent)

        // An unknown or unset theme name falls back to the night theme.
        val themeID = when(Settings.sharedInstance.themeName) {
            "night" -> R.style.AppBaseTheme
            "day" -> R.style.AppBaseThemeDay
            else -> R.style.AppBaseTheme
        }
        setTheme(themeID)
        setContentView(R.layout.activity_backup)
    }

    private fun backupToGoogleFileFolder(googleDriveTargetFolderName: String, localDataFolder: Array<File>) {
        val query = Query.Builder()
            .addFilter(Filters.eq(SearchableField.TITLE, googleDriveTargetFolderName))
            // Only a folder outside the trash takes the backup, not a file of the same title
            .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
            .addFilter(Filters.eq(SearchableField.TRASHED, false))
            .build()

        val queryTask: Task<MetadataBuffer> = driveResourceClient!!.query(query)
            queryTask.addOnSuccessListener(this, OnSuccessListener<MetadataBuffer> { currentFolders ->
                when (currentFolders.count()) {
                    0 -> {
                        // Empty buffer listing, folder does not currently exist
                        currentFolders.release()
                        Settings.vprint("backupToGoogleFileFolder found 0 folders")
                        backupToNewGoogleDriveFolder(googleDriveTargetFolderName, localDataFolder)
                    }
                    1 -> {
                        // Exactly one folder found matching title query, back up into this folder
                        Settings.vprint("backupToGoogleFileFolder found 1 folder")
                        val googleDriveFolder = currentFolders.first().driveId.asDriveFolder()
                        backupLocalFolderToExistingGoogleDriveFolder(googleDriveFolder, localDataFolder)
                        // Release only after the driveId has been read, because buffer entries
                        // must not be used once the buffer is released.
                        currentFolders.release()
                    }
                    else -> {
                        Settings.vprint("backupToGoogleFileFolder found duplicate folders")
                        // Duplicate titles exist in the user's Drive.
                        // Sort folders by creation date ( first = oldest last = youngest) and use the newest
                        val googleDriveFolder = currentFolders.sortedWith(compareBy{it.createdDate}).last().driveId.asDriveFolder()
                        backupLocalFolderToExistingGoogleDriveFolder(googleDriveFolder, localDataFolder)
                        currentFolders.release()
                    }
                }
            })
            .addOnFailureListener(
                this
            ) { e ->
                Settings.vprint("Error retrieving files$e")
                showMessage(getString(R.string.query_failed))
                finish()
            }
    }

    private fun deleteFile(file: DriveFile): Task<Void> {
        return driveResourceClient!!.delete(file)
            .addOnSuccessListener(
                this
            ) {  }
            .addOnFailureListener(this) { e ->
                Settings.vprint("Unable to delete file", e.toString())
                // A failed delete ends the activity with the error result still set.
                showMessage(getString(R.string.delete_failed))
                finish()
            }
    }

    private fun deleteAllFilesInGoogleDriveFolder(googleDriveFolder: DriveFolder, thenUpload: () -> Unit) {
        // Create a query to filter search so that only top level files within folder are found
        // Find all files in folder and delete so that new version can be uploaded
        val query = Query.Builder()
            .build()

        val queryTask: Task<MetadataBuffer> = driveResourceClient!!.queryChildren(googleDriveFolder, query)
            queryTask.addOnSuccessListener(this, OnSuccessListener<MetadataBuffer> { currentFolderFiles ->
                val deletes = mutableListOf<Task<Void>>()
                for (metadata in currentFolderFiles) {
                    // File is found in buffer, delete it
                    deletes.add(deleteFile(metadata.driveId.asDriveFile()))
                }
                // Release the contents even if there are no files in the folder to ensure resources are not leaked
                currentFolderFiles.release()
                // Uploads start only once the old files are gone, so no new upload is listed and deleted
                Tasks.whenAll(deletes).addOnSuccessListener(this) { thenUpload() }
            })
            .addOnFailureListener(
                this
            ) { e ->
                Settings.vprint("Error retrieving files$e")
                showMessage(getString(R.string.query_failed))
                finish()
            }
    }

    private fun backupToNewGoogleDriveFolder(googleTargetFolderName: String, sourceDataFolder: Array<File>) {
        val createMetadata: Task<DriveFolder> =
            driveResourceClient?.rootFolder!!.continueWithTask(object : Continuation<DriveFolder?, Task<DriveFolder>> {
                     @Throws(Exception::class)
                     override fun then(task: Task<DriveFolder?>): Task<DriveFolder> {
                        val parentFolder = task.result
                        val metadataChangeSet = MetadataChangeSet.Builder()
                            .setTitle(googleTargetFolderName)
                            .setMimeType(DriveFolder.MIME_TYPE)
                            .build()
                        // task.result is the Drive root, so the new folder is created at the top
                        // level.
                        return driveResourceClient!!.createFolder(parentFolder!!, metadataChangeSet)
                    }
        })

        createMetadata.addOnSuccessListener(this) { googleDriveFolder ->
            showMessage(getString(R.string.file_created,
                googleDriveFolder.driveId.encodeToString()))
            backupLocalFolderToExistingGoogleDriveFolder(googleDriveFolder, sourceDataFolder)
        }
            ?.addOnFailureListener(
                this
            ) { e ->
                Settings.vprint("Unable to create file$e")
                showMessage( "Error Creating Folder")
                finish()
            }
    }

    private fun backupLocalFolderToExistingGoogleDriveFolder(googleDriveTargetFolder: DriveFolder, localDataFolder : Array<File>) {

        // We have confirmed we have a valid folder to backup to...
        // first delete all current files in the folder, then upload once they are gone
        deleteAllFilesInGoogleDriveFolder(googleDriveTargetFolder) {

            // Next upload each file individually
            val allFilesList = localDataFolder.toCollection(mutableListOf<File>())
            val allFilesListBuffer = mutableListOf<File>()
            for (thisFile in allFilesList) {
                // Filter that check if file exists
                if  (thisFile.exists()) {
                    // Screen that file exists to avoid crash
                    allFilesListBuffer.add(thisFile)
                }
            }

            if ( allFilesListBuffer.size > 0 ) {
                // copy last file to make last file check simple
                val lastFile = allFilesListBuffer.last()
                var count = 0
                val uploads = mutableListOf<Task<DriveFile>>()
                // backup each file in buffer
                for ( file in allFilesListBuffer ) {
                    Settings.vprint("Backing up " + file.toString())
                    // Uploads run as independent tasks. Only the success handler of a file flagged as
                    // last sets the OK result and finishes, once all uploads have succeeded, and the
                    // flag is set by comparing file names.
                    val last = file.name == lastFile.name
                    count += 1
                    // count is the 1-based position in the buffer. With 3 existing files, the last
                    // upload carries 3 and reports "Backed up 3 files".
                    backupLocalFileToExistingGoogleDriveFolder(googleDriveTargetFolder, file, last, count, uploads)
                }
            } else {
                // no files to backup, but valid folder exists
                // There should always be at least the database to backup
                showMessage("No files found")
                finish()
            }
        }
    }

    fun getMimeType(url: String): String {
        // This is the fallback used when the name has no extension or MimeTypeMap does not know
        // it. For example, "v1driver-location-database.sqlite" yields the extension "sqlite", and
        // the fallback applies if that extension is unmapped.
        var type = "application/octet-stream"
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: type
        }
        return type
    }

    private fun backupLocalFileToExistingGoogleDriveFolder(googleDriveTargetFolder: DriveFolder, localFile: File,
                                                           lastFlag: Boolean, fileCount: Int, uploads: MutableList<Task<DriveFile>>) {
        val createContentsTask: Task<DriveContents> = driveResourceClient!!.createContents()
        val createMetadata = createContentsTask.continueWithTask { contentsTask ->
            val contents: DriveContents = contentsTask.result!!
            // The whole file is read into memory and written to the new contents before createFile
            // is called.
            contents.outputStream.write(localFile.readBytes())

            val url = localFile.name
            val mimeType = getMimeType(url)
            val metadataChangeSet =
                MetadataChangeSet.Builder()
                    .setTitle(localFile.name)
                    .setMimeType(mimeType)
                    .build()
            driveResourceClient!!.createFile(googleDriveTargetFolder, metadataChangeSet, contents)
        }
        uploads.add(createMetadata)

        createMetadata.addOnSuccessListener(
            this
        ) {driveFile -> // If last variable set then exit cleanly
            Settings.vprint(localFile.name, lastFlag.toString(), fileCount.toString())
            // The last upload reports once every upload has succeeded; a failed one has finished
            // with the error result instead.
            if (lastFlag) Tasks.whenAll(uploads).addOnSuccessListener(this) {
                val returnIntent = Intent()
                setResult(MainNavigationActivity.RESULT_CLOUD_BACKUP_OK, returnIntent)
                // Asks Drive to sync, so the uploaded files are pushed after the activity
                // finishes.
                driveClient?.requestSync()
                showMessage("Backed up $fileCount files")
                finish()
            }
        }
            .addOnFailureListener(
                this
            ) { e ->
                Settings.vprint("Unable to create file (${localFile.name}) reason " + e)
                showMessage("Failed on ${localFile.name}")
                finish()
            }
    }

}
