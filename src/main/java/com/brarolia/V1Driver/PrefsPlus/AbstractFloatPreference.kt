/*
 * Base for text preferences that hold a float. The change listener parses the typed text and
 * rejects it when it falls outside the optional inclusive "min" and "max" extras. Otherwise it
 * rewrites the summary using the "format" and "units" extras.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.preference.EditTextPreference
import android.preference.Preference
import android.util.AttributeSet

import com.brarolia.V1Driver.Settings

abstract class AbstractFloatPreference : EditTextPreference, Preference.OnPreferenceChangeListener
{
	constructor(context: Context) : super(context)
	{
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
	{
	}

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
	{
	}

	override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean
	{
		Settings.vprint("onPreferenceChange", preference.toString(), newValue.toString());
		var newVal: Float;
		try
		{
			newVal = (newValue as String).toFloat();
		}
		catch (e: NumberFormatException)
		{
			// Returning false makes the framework drop the change, so unparsable text leaves the
			// stored value as it was.
			return false;
		}
		var minVal = getRangeValue("min");
		if (minVal != null && newVal < minVal)
			return false;
		var maxVal = getRangeValue("max");
		if (maxVal != null && newVal > maxVal)
			return false;
		refreshSummary(newVal);
		return true;
	}
	fun refreshSummary(floatValue: Float)
	{
		// With the default format, 2.6 shows as "3"; any units follow after a space.
		var format = "%.0f";
		if (extras.containsKey("format"))
			format = extras.getString("format");
		summary = String.format(format, floatValue);
		if (extras.containsKey("units"))
			summary = String.format(format, floatValue) + " " + extras.getString("units");
	}
	private fun getRangeValue(key:String):Float?
	{
		if (extras.containsKey(key))
			return extras.getFloat(key);
		return null;
	}
}
