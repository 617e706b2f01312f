/*
 * Runs scheduled jobs by replaying a power-connected broadcast into the app's receiver. It also
 * records itself in a companion field so other code can reach the running service.
 */
package com.brarolia.V1Driver

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.BatteryManager
import android.os.Build

class V1DJobService : JobService()
{
    override fun onCreate()
    {
        super.onCreate()
        V1DJobService.setInstance(this)
    }

    /**
     * Builds the intent the system would send when AC power is plugged in and passes it
     * synchronously to V1DriverApp.instance. That instance must be set, or the !! throws.
     */
    override fun onStartJob(params: JobParameters): Boolean
    {
        Settings.vprint("onStartJob",params.jobId.toString())

        // simulate a power-connected broadcast to the app's receiver
        val intent = Intent()
        intent.action = Intent.ACTION_POWER_CONNECTED
        intent.putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC)

        V1DriverApp.instance!!.onBluetoothReceive(V1DriverApp.instance!!,intent)
        // The work is done by the time this returns, so false reports the job finished.
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean
    {
        Settings.vprint("onStopJob", params.jobId.toString())
        // Returning false asks the scheduler not to reschedule a stopped job.
        return false
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int
    {
        Settings.vprint("onStartCommand")
        // From API 26 a killed service is restarted with its last intent redelivered. Older
        // versions are not restarted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Service.START_REDELIVER_INTENT
        }
        else Service.START_NOT_STICKY
    }

    override fun onDestroy()
    {
        super.onDestroy()
        Settings.vprint("onDestroy")
    }

    override fun onTaskRemoved(rootIntent: Intent)
    {
        Settings.vprint("onTaskRemoved")
        // Clears the shared running flag before stopping, so the flag no longer reports the
        // service as running once its task is removed.
        Settings.sharedInstance.running = false
        stopSelf()
    }

    companion object
    {
        private var serviceInstance: V1DJobService? = null

        private fun setInstance(serviceInstance: V1DJobService)
        {
            this.serviceInstance = serviceInstance
        }

        fun getInstance(): V1DJobService?
        {
            return serviceInstance
        }
    }
}
