package com.brarolia.V1Driver

import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts MainNavigationActivity as Android would, with V1DForegroundService answering its bind. */
fun startMain(): MainNavigationActivity {
    val app = RuntimeEnvironment.getApplication()
    // Opened here: Room 1.1 deadlocks if a worker opens the database while teardown's onTerminate closes it.
    AppDatabase.appDatabase.openHelper.writableDatabase
    val service = Robolectric.buildService(V1DForegroundService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, V1DForegroundService::class.java), service.onBind(Intent(app, V1DForegroundService::class.java)))
    val activity = Robolectric.buildActivity(MainNavigationActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper()
    return activity
}
