/*
 * Either relaunches the app or sends it back to MainNavigationActivity, using the static
 * V1DriverApp.instance as its Context. With restart true, it schedules the launch through
 * AlarmManager and then kills the process. Otherwise, it starts the activity on a fresh task with
 * an EXIT extra.
 */
package com.brarolia.V1Driver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class RestartDelayed (val restart: Boolean) : Runnable
{
    override fun run()
    {
        // Without an application instance there is no Context, so the run does nothing.
        if (V1DriverApp.instance != null)
        {
            if (restart)
            {
                val pendingIntent = PendingIntent.getActivity(V1DriverApp.instance!!, V1DriverApp.RESTART_REQUEST_CODE, Intent(V1DriverApp.instance!!, MainNavigationActivity::class.java), Intent.FLAG_ACTIVITY_NEW_TASK);
                V1DriverApp.instance!!.applicationContext.getSystemService(Context.ALARM_SERVICE).let {
                    (it as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent)
                    // The alarm is registered first, so the launch outlives the exiting process.
                    System.exit(0);
                }
            }
            else
            {
                val intent = Intent(V1DriverApp.instance!!, MainNavigationActivity::class.java);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXIT", true);
                try
                {
                    V1DriverApp.instance!!.startActivity(intent);
                }
                catch (e: RuntimeException)
                {
                    // Ignore if it fails
                }
            }
        }
    }

}
