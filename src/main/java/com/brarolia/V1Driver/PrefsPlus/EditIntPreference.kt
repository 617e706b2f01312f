/*
 * A text-edited preference whose value lives in shared preferences as an int. Reading it back
 * turns the stored int into decimal text for the editor. Saving parses the typed text, writes it
 * as an int and refreshes the summary. Each constructor calls init, which sets a number-only
 * keyboard and makes the preference its own change listener.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.content.res.TypedArray
import android.text.InputType
import android.util.AttributeSet

import com.brarolia.V1Driver.Settings

class EditIntPreference : AbstractIntPreference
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
		// TYPE_CLASS_NUMBER without the signed flag, so the keyboard offers digits only and no
		// minus sign.
		editText.inputType = (InputType.TYPE_CLASS_NUMBER);
		onPreferenceChangeListener = this;
	}
	// Stored as an int, since Settings reads these keys with getInt, and shown as decimal text.
	override fun getPersistedString(defaultReturnValue: String?): String?
	{
		// Without the key, getPersistedInt(0) would report 0 as if it had been stored, so the
		// caller's default is returned instead.
		if (sharedPreferences.contains(key))
		{
			return getPersistedInt(0).toString();
		}
		return defaultReturnValue;
	}
	override fun persistString(value: String?): Boolean
	{
		var intValue:Int;
		try
		{
			// A value such as "", "12a" or one beyond the Int range fails here; nothing is stored
			// and false tells the caller the save was refused.
			intValue = Integer.parseInt(value);
		}
		catch (e: NumberFormatException)
		{
			Settings.vprint("Unable to parse preference value: " + value);
			summary = "Invalid value";
			return false;
		}
		refreshSummary(intValue);
		return persistInt(intValue);
	}
	// Normalizes the default from XML, so "07" becomes "7"; a default that is not a number throws.
	override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
		var intValue = Integer.parseInt(a.getString(index));
		return intValue.toString();
	}
}
