/*
 * Keeps a list preference's summary showing the display entry that matches the chosen value. The
 * change listener updates it and accepts every choice.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.preference.ListPreference
import android.preference.Preference
import android.util.AttributeSet

import com.brarolia.V1Driver.Settings

abstract class AbstractListPreference : ListPreference, Preference.OnPreferenceChangeListener
{
	constructor(context: Context):super(context)
	{
	}
	constructor(context: Context,attrs:AttributeSet):super(context,attrs)
	{
	}
	override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean
	{
		Settings.vprint("onPreferenceChange",preference.toString(),newValue.toString());
		refreshSummary(newValue);
		return true;
	}
	fun refreshSummary(value: Any?)
	{
		var entryIndex = findIndexOfValue(value.toString());
		var desc:CharSequence? = null;
		// findIndexOfValue gives -1 for a value not in the list, so the summary is set to null and
		// cleared.
		if (entryIndex >= 0)
			desc = entries[entryIndex];
		summary = desc;
	}
}
