/*
 * Edits a distance stored as a float divided by the distanceConversionToMetric factor from
 * Settings and shown multiplied by it, so the dialog and summary use the converted unit. With a
 * factor of 2, typing "10" stores 5.0, the edit box reads it back as "10", and the summary shows
 * "10" plus distanceConversionToMetricUnit. The change listener checks typed text before it is
 * persisted.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.content.res.TypedArray
import android.preference.EditTextPreference
import android.preference.Preference
import android.text.InputType
import android.util.AttributeSet

import com.brarolia.V1Driver.Settings

class EditDistancePreference : EditTextPreference, Preference.OnPreferenceChangeListener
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
	override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean
	{
		var newVal: Float;
		try
		{
			newVal = (newValue as String).toFloat();
		}
		catch (e: NumberFormatException)
		{
			return false;
		}
		// The "min" and "max" bounds apply to the number as typed, before conversion.
		var minVal = getRangeValue("min");
		if (minVal != null && newVal < minVal)
			return false;
		var maxVal = getRangeValue("max");
		if (maxVal != null && newVal > maxVal)
			return false;
		// Dividing first undoes the multiplication in refreshSummary, so the summary shows the
		// typed number rounded.
		refreshSummary(newVal/Settings.sharedInstance.distanceConversionToMetric.toFloat());
		return true;
	}
	private fun getRangeValue(key:String):Float?
	{
		if (extras.containsKey(key))
			return extras.getFloat(key);
		return null;
	}
	override fun getPersistedString(defaultReturnValue: String?): String?
	{
		// The stored value is scaled by the distance conversion factor for editing
		if (sharedPreferences.contains(key))
		{
			var distance = getPersistedFloat(0f)*Settings.sharedInstance.distanceConversionToMetric;
			// Not rounded like the summary, so confirming the dialog unchanged stores the same
			// distance again; a whole distance shows without its ".0".
			return distance.toFloat().toString().removeSuffix(".0");
		}
		return defaultReturnValue;
	}
	override fun persistString(value: String?): Boolean
	{
		var floatValue:Float;
		try
		{
			floatValue = value!!.toFloat();
			var distance = floatValue/Settings.sharedInstance.distanceConversionToMetric.toFloat();
			refreshSummary(distance);
			// Stored with persistFloat, so the key holds a float and getPersistedString must turn
			// it back into text.
			return persistFloat(distance);
		}
		catch (e: NumberFormatException)
		{
			Settings.vprint("Unable to parse preference value: " + value);
			// A parse failure marks the summary and saves nothing.
			summary = "Invalid value";
			return false;
		}
	}
	fun refreshSummary(floatValue: Float)
	{
		val distance = floatValue *Settings.sharedInstance.distanceConversionToMetric;
		summary = String.format("%.0f",distance) + " " + Settings.sharedInstance.distanceConversionToMetricUnit;
	}
	override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
		// Turns an XML default such as "5" into "5.0".
		var distance = a.getString(index).toFloat();
		return distance.toString();
	}
}
