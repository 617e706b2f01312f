/*
 * Gives a PreferenceActivity AppCompat's action bar, menu inflater and theming by routing content
 * views, title, menu invalidation and lifecycle callbacks to one AppCompatDelegate. The delegate
 * is created lazily from this activity, with no callback, on first use, which onCreate triggers.
 * Apart from onCreate, each lifecycle override runs the platform method first and then the
 * delegate's.
 */
package com.brarolia.V1Driver

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

/**
 * A PreferenceActivity that gets the support action bar and AppCompat theming through an
 * AppCompatDelegate, to which it forwards the lifecycle and content-view calls.
 */
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    private val appCompatDelegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory and the delegate's onCreate must come before super.onCreate, so that
        // views the platform inflates go through AppCompat and its decor is ready.
        appCompatDelegate.installViewFactory()
        appCompatDelegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        appCompatDelegate.onPostCreate(savedInstanceState)
    }

    val supportActionBar: ActionBar?
        get() = appCompatDelegate.supportActionBar

    fun setSupportActionBar(toolbar: Toolbar?) {
        appCompatDelegate.setSupportActionBar(toolbar)
    }

    override fun getMenuInflater(): MenuInflater {
        return appCompatDelegate.menuInflater
    }

    override fun setContentView(layoutResID: Int) {
        // super is not called: the layout goes into the delegate's content area, below the support
        // action bar.
        appCompatDelegate.setContentView(layoutResID)
    }

    override fun setContentView(view: View?) {
        appCompatDelegate.setContentView(view)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        appCompatDelegate.setContentView(view, params)
    }

    override fun addContentView(view: View?, params: ViewGroup.LayoutParams?) {
        appCompatDelegate.addContentView(view, params)
    }

    override fun onPostResume() {
        super.onPostResume()
        appCompatDelegate.onPostResume()
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        // Keeps the support action bar's title in step with the activity title.
        appCompatDelegate.setTitle(title)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        appCompatDelegate.onConfigurationChanged(newConfig)
    }

    override fun onStop() {
        super.onStop()
        appCompatDelegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        appCompatDelegate.onDestroy()
    }

    override fun invalidateOptionsMenu() {
        // Rebuilding the menu is left to the delegate; super is not called.
        appCompatDelegate.invalidateOptionsMenu()
    }
}
