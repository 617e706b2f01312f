/*
 * Hex integer preference: init switches the radix to 16 and allows plain-text input so letters can
 * be typed. Values are saved as ints with persistInt, and the edit box and summary both show them
 * as upper-case hex.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.content.res.TypedArray
import android.text.InputType
import android.util.AttributeSet

import com.brarolia.V1Driver.Settings

class EditIntHexPreference : AbstractIntPreference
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
		radix = 16;
		editText.inputType = (InputType.TYPE_CLASS_TEXT);
		onPreferenceChangeListener = this;
	}
	override fun getPersistedString(defaultReturnValue: String?): String?
	{
		if (sharedPreferences.contains(key))
		{
			return getPersistedInt(0).toString(radix).toUpperCase();
		}
		return defaultReturnValue;
	}
	override fun persistString(value: String?): Boolean
	{
		var intValue:Int;
		try
		{
			// Text such as "1f" parses to 31 and is saved as 31; getPersistedString then shows
			// "1F".
			intValue = Integer.parseInt(value, radix);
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
	override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
		// Called from the base constructor before init() sets the radix, so hex is used explicitly
		var intValue = Integer.decode(a.getString(index));
		return intValue.toString(16).toUpperCase();
	}
}
