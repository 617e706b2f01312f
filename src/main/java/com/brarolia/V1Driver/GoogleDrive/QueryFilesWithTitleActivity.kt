/*
 * Lists every Drive item whose title exactly equals the launching Intent's data, once the base
 * class has signed in and built the Drive clients. Results are appended to the list adapter
 * created in onCreate, and the adapter is cleared when the screen stops.
 */
package com.brarolia.V1Driver.GoogleDrive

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
import android.os.Bundle
import android.widget.ListView

class QueryFilesWithTitleActivity : BaseGoogleDriveActivity(){
    private var mResultsAdapter: DataBufferAdapter<Metadata>? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_listfiles)
        val resultsVw = findViewById<ListView>(R.id.listViewResults)
        mResultsAdapter = ResultsAdapter(this)
        resultsVw.adapter = mResultsAdapter
    }

    override fun onDriveClientReady() {
        listFiles()
    }

    override fun onStop() {
        super.onStop()
        mResultsAdapter?.clear()
        driveClient?.requestSync()
    }

    /**
     * Queries Drive for files whose title is the intent's data and adds them to the results adapter.
     */
    private fun listFiles() {
        // The data Uri's text is taken as the title; the match is exact and covers all of Drive,
        // and with no MIME type filter, folders match too.
        val fileName = intent.data.toString()

        val query = Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE,fileName))
                .build()
        val query_v1files = driveResourceClient!!.query(query)
        // The whole buffer is appended in one step, so a query with no matches leaves the list
        // empty without closing the screen.
        query_v1files
                .addOnSuccessListener(
                        this,
                        OnSuccessListener<MetadataBuffer> { metadataBuffer ->

                                mResultsAdapter?.append(metadataBuffer)

                        })
                .addOnFailureListener(this, OnFailureListener { e ->
                    Settings.vprint("Error retrieving files" + e)
                    showMessage(getString(R.string.query_failed))
                    driveClient?.requestSync()
                    finish()
                })
    }
}
