/*
 * Float preference saved as a real float rather than text. persistString parses the text and
 * stores it with persistFloat, and getPersistedString turns it back into text for the edit box.
 * The inherited change listener checks range and format.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.content.res.TypedArray
import android.text.InputType
import android.util.AttributeSet

import com.brarolia.V1Driver.Settings

class EditFloatPreference : AbstractFloatPreference
{
	constructor(context: Context):super(context)
	{
		init();
	}
	constructor(context: Context,attrs:AttributeSet):super(context,attrs)
	{
		init();
	}
	constructor(context: Context,attrs:AttributeSet,defStyle:Int):super(context,attrs,defStyle)
	{
		init();
	}
	fun init()
	{
		editText.inputType = (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL);
		onPreferenceChangeListener = this;
	}
	override fun getPersistedString(defaultReturnValue: String?): String?
	{
		if (sharedPreferences.contains(key))
		{
			return getPersistedFloat(0f).toString();
		}
		return defaultReturnValue;
	}
	override fun persistString(value: String?): Boolean
	{
		var floatValue:Float;
		try
		{
			floatValue = value!!.toFloat();
		}
		catch (e: NumberFormatException)
		{
			Settings.vprint("Unable to parse preference value: " + value);
			// Returning false stores nothing, so the earlier value stays.
			summary = "Invalid value";
			return false;
		}
		refreshSummary(floatValue);
		return persistFloat(floatValue);
	}
	override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
		// An XML default such as "3" becomes "3.0", the same form getPersistedString produces.
		var distance = a.getString(index).toFloat();
		return distance.toString();
	}
}
