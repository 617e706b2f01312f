package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.content.res.TypedArray
import android.preference.EditTextPreference
import android.preference.Preference
import android.text.InputType
import android.util.AttributeSet
import com.brarolia.V1Driver.Settings

class EditSpeedPreference : EditTextPreference, Preference.OnPreferenceChangeListener
{
    constructor(context: Context) : super(context)
    { init() }

    // Returning false stops the entered value from being persisted.
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        Settings.vprint("onPreferenceChange", preference.toString(), newValue.toString())

        // Check that we have a real float, if not, just reject it
        var floatValue: Float
        try {
            floatValue = java.lang.Float.parseFloat(newValue as String)
        }
        catch (e: NumberFormatException) {
            return false
        }

        // Check it's within the range given in the preference extras
        val minimum: Float? = getRangeValue("min")
        if (minimum != null && floatValue < minimum)
            return false
        else
        {
            val maximum: Float? = getRangeValue("max")
            if (maximum != null && floatValue > maximum)
                return false
        }

        // It's a float, it's valid, update the summary appropriately
        refreshSummary(floatValue/Settings.sharedInstance.speedConversionToMetric.toFloat())
        return true
    }

    private fun getRangeValue(key: String): Float?
    {
        return if (extras.containsKey(key))
            extras.getFloat(key)
        else
            null
    }

    // Returns the default unconverted when nothing is stored yet; otherwise the stored float times
    // the factor, rounded to one decimal, so with factor 2 a stored 5.0 shows as "10.0".
    override fun getPersistedString(defaultReturnValue: String?): String? {
        var value: String? = defaultReturnValue

        // Stored locally in metric, so convert it into the display unit
        if (sharedPreferences.contains(key))
            value = java.lang.String.format("%.1f",
                    getPersistedFloat(0.0f) * Settings.sharedInstance.speedConversionToMetric)
        return value
    }

    override fun persistString(value: String?): Boolean
    {
        // Always store it in metric
        val metric: Float

        try {
            // Stores the entered value divided by the factor, the inverse of getPersistedString.
            metric = java.lang.Float.valueOf(value)/Settings.sharedInstance.speedConversionToMetric.toFloat()
        }
        catch (e: NumberFormatException)
        {
            Settings.vprint("Unable to parse preference value: $value")
            this.setSummary("Invalid value")
            return false
        }

        refreshSummary(metric)
        return persistFloat(metric)
    }

    fun refreshSummary(floatValue: Float)
    {
        // The stored metric value will be in the metric it's stored in, not the metric
        // that we want to display it in, so convert it first
        val metric = floatValue * Settings.sharedInstance.speedConversionToMetric

        this.setSummary(java.lang.String.format("%.1f", metric) + " "
                + Settings.sharedInstance.speedConversionToMetricUnit)
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        // Parsing and re-stringifying turns a default such as "60" into "60.0".
        val value = java.lang.Float.valueOf(a.getString(index))
        return value.toString()
    }

    fun init()
    {
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // Makes onPreferenceChange vet every edit before persistString runs.
        this.onPreferenceChangeListener = this
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    { init() }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    { init() }
}
