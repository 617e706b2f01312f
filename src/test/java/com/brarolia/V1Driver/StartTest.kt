package com.brarolia.V1Driver

import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsMainScreen() {
        val app = RuntimeEnvironment.getApplication() as V1DriverApp
        assertSame(app, V1DriverApp.instance)
        val activity = startMain()
        assertNotNull(activity.findViewById<UIChartButton>(R.id.muteButton))
        assertNotNull(activity.findViewById<UIBottomNavigationView>(R.id.navigation))
    }
}
