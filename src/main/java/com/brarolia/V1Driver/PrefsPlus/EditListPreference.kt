/*
 * A list setting that, from each constructor, registers itself as its own change listener; what
 * happens on a change comes from its base class.
 */
package com.brarolia.V1Driver.PrefsPlus

import android.content.Context
import android.util.AttributeSet

class EditListPreference : AbstractListPreference
{
	constructor(context: Context):super(context)
	{
		init();
	}
	constructor(context: Context,attrs:AttributeSet):super(context,attrs)
	{
		init();
	}
	// The chosen value is kept as a string, as ListPreference keeps it.
	fun init()
	{
		onPreferenceChangeListener = this;
	}
}
