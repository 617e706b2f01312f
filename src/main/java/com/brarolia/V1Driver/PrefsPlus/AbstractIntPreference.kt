/*
 * Base for text preferences that hold an int in the base set by radix. Typed text is parsed in
 * that base and checked against the optional inclusive "min" and "max" extras. An accepted value
 * is echoed as an upper-case summary.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.preference.EditTextPreference
import android.preference.Preference
import android.util.AttributeSet

import com.brarolia.V1Driver.Settings

/*
    Extras 'min' and 'max' bound the accepted values; 'radix' sets the number base (16 for hex).
 */
abstract class AbstractIntPreference : EditTextPreference, Preference.OnPreferenceChangeListener
{
	// Subclasses change this during construction, and both parsing and the summary text read it.
	var radix = 10;
	constructor(context: Context):super(context)
	{
	}
	constructor(context: Context,attrs:AttributeSet):super(context,attrs)
	{
	}
	constructor(context: Context,attrs:AttributeSet,defStyle:Int):super(context,attrs,defStyle)
	{
	}
	override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean
	{
		Settings.vprint("onPreferenceChange",preference.toString(),newValue.toString());
		var newVal:Int = 0;
		try
		{
			newVal = (newValue as String).toInt(radix);
		}
		catch (e: NumberFormatException)
		{
			return false;
		}
		var minVal = getRangeValue("min");
		// Bounds are plain ints compared after parsing, so with radix 16 the text "FF" is 255 and
		// fails a max of 200.
		if (minVal != null && newVal < minVal)
			return false;
		var maxVal = getRangeValue("max");
		if (maxVal != null && newVal > maxVal)
			return false;
		refreshSummary(newVal);
		return true;
	}

	private fun getRangeValue(key:String):Int?
	{
		if (extras.containsKey(key))
			return extras.getInt(key);
		return null;
	}
	fun refreshSummary(value:Int)
	{
		if (extras.containsKey("units"))
			// With radix 16, a value of 255 shows as "FF".
			summary = "" + value.toString(radix).toUpperCase() + " " + extras.getString("units");
		else
			summary = "" + value.toString(radix).toUpperCase();
	}
}
