/*
 * Shows Google Drive file metadata in a list, one simple_list_item_1 row per item, with the file's
 * title as the row text.
 */
package com.brarolia.V1Driver.GoogleDrive

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.drive.Metadata
import com.google.android.gms.drive.widget.DataBufferAdapter

/**
 * An adapter for a list of files in Drive.
 */
class ResultsAdapter (context:Context):DataBufferAdapter<Metadata>(context,android.R.layout.simple_list_item_1)
{
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var convertView = convertView;
		// The list may hand back an old row to reuse; a new one is inflated only when it doesn't.
		if (convertView == null) {
			convertView = View.inflate(context, android.R.layout.simple_list_item_1, null);
		}
		var metadata = getItem(position);
		// text1 is the single TextView inside simple_list_item_1.
		var titleTextView = convertView!!.findViewById(android.R.id.text1) as TextView
		titleTextView.setText(metadata.getTitle());
		return convertView!!
	}
}
