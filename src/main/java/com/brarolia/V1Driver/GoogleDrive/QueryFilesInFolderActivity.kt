/*
 * Shows the files inside a Drive folder whose title comes from the launching Intent's data. Once
 * the base class reports the Drive clients ready, a title query finds matching folders and picks
 * one: the only match, or the most recently created when there are several. A children query on
 * that folder then fills the list adapter set up in onCreate. The adapter is cleared whenever the
 * screen stops, and any failed query shows a message and closes the screen.
 */
package com.brarolia.V1Driver.GoogleDrive

import android.os.Bundle
import android.widget.ListView
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.Metadata
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.drive.widget.DataBufferAdapter
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.brarolia.V1Driver.R
import com.brarolia.V1Driver.Settings

class QueryFilesInFolderActivity : BaseGoogleDriveActivity() {
    /**
     * Holds the child metadata shown in the list; it is created in onCreate, so it exists before
     * any Drive query can append to it.
     */
    private var mResultsAdapter: DataBufferAdapter<Metadata>? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_listfiles)
        val resultsVw = findViewById<ListView>(R.id.listViewResults)
        mResultsAdapter = ResultsAdapter(this)
        resultsVw.adapter = mResultsAdapter
    }


    override fun onDriveClientReady() {
        // The whole data Uri, as text, is used as the folder title, and the title filter matches
        // exactly, so it must carry nothing but the title.
        val googleDriveTargetFolderName = intent.data.toString()
        listContentsOfGoogleFileFolder(googleDriveTargetFolderName)
    }

    override fun onStop() {
        super.onStop()
        // Rows are only ever appended, so clearing here drops what was shown before the screen
        // stopped.
        mResultsAdapter?.clear()
    }

    /**
     * Lists the children of the given folder in the results adapter and logs each one.
     */
    private fun listFilesInFolder(folder: DriveFolder) {
        // An empty query puts no filter on the children, so every item in the folder, files and
        // subfolders alike, is listed.
        val query = Query.Builder()
                .build()
        val queryFilesInFolder = driveResourceClient!!.queryChildren(folder,query)
        // Listeners tied to this activity are removed when it stops, so a result that arrives
        // after that is not shown.
        queryFilesInFolder
                .addOnSuccessListener(
                        this,
                        OnSuccessListener<MetadataBuffer> { metadataBuffer ->
                            mResultsAdapter?.append(metadataBuffer)

                            // Logs each child's original file name and shared flag for tracing.
                            for(metadata in metadataBuffer){
                                Settings.vprint(metadata.originalFilename,metadata.isShared.toString())
                            }
                        })
                .addOnFailureListener(this, OnFailureListener { e ->
                    Settings.vprint("Error retrieving files" + e)
                    showMessage(getString(R.string.query_failed))
                    finish()
                })
    }

    /**
     * Looks up folders with the given title and lists the files of the newest match.
     */
    private fun listContentsOfGoogleFileFolder(googleDriveTargetFolderName: String) {
        // The title must match exactly, and the search covers all of Drive, not one parent folder.
        // Only folders match, not a file of the same title.
        val query = Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE,googleDriveTargetFolderName))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .build()
        val queryFolderForFiles = driveResourceClient!!.query(query)
        queryFolderForFiles
                .addOnSuccessListener(
                        this,
                        OnSuccessListener<MetadataBuffer> { metadataBuffer ->
                            Settings.vprint("listContentsOfGoogleFileFolder Success " + metadataBuffer.count())
                            // The count of matching folders decides the path: none closes the
                            // screen, one is used as is, and several are narrowed to the newest.
                            when (metadataBuffer.count()) {
                                0 -> {
                                    metadataBuffer.release()
                                    Settings.vprint("listContentsOfGoogleFileFolder found 0 folders")
                                    finish()

                                }
                                1 -> {
                                    Settings.vprint("listContentsOfGoogleFileFolder found 1 folder")
                                    val folderToQuery = metadataBuffer.first().driveId.asDriveFolder()
                                    listFilesInFolder(folderToQuery)
                                    Settings.vprint(metadataBuffer.first().title,metadataBuffer.first().isShared.toString())
                                    metadataBuffer.release()
                                }
                                else -> {
                                    Settings.vprint("listContentsOfGoogleFileFolder found duplicate folders")
                                    // sortedBy orders by creation date, oldest first, and keeps
                                    // ties in buffer order, so last() is the newest folder; with
                                    // two folders, the one created later is listed.
                                    val mostRecentTargetFolderInGoogleDrive = metadataBuffer.sortedBy { f -> f.createdDate }.last()
                                    Settings.vprint( mostRecentTargetFolderInGoogleDrive.title,mostRecentTargetFolderInGoogleDrive.isShared.toString())
                                    val folderToQuery = mostRecentTargetFolderInGoogleDrive.driveId.asDriveFolder()
                                    listFilesInFolder(folderToQuery)
                                    metadataBuffer.release()
                                }
                            }
                        })
                .addOnFailureListener(this, OnFailureListener { e ->
                    Settings.vprint("Error retrieving files" + e)
                    // A failed folder lookup ends the screen without listing anything.
                    showMessage(getString(R.string.query_failed))
                    finish()
                })
    }

}
