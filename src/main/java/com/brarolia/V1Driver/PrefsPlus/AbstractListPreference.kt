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
	override fun onPreferenceChange(p0: Preference?, p1: Any?): Boolean
	{
		Settings.vprint("onPreferenceChange",p0.toString(),p1.toString());
		refreshSummary(p1);
		return true;
	}
	fun refreshSummary(p1: Any?)
	{
		// The summary shows the label paired with the chosen value; a value not in the list sets
		// it to null.
		var entryIndex = findIndexOfValue(p1.toString());
		var desc:CharSequence? = null;
		if (entryIndex >= 0)
			desc = entries[entryIndex];
		summary = desc;
	}
}
