/*
 * Runs a service that listens for Bluetooth ACL-connected broadcasts through a receiver registered
 * in onCreate and unregistered in onDestroy. startActionService starts it as a foreground service
 * on Android O and later when bit 0x8000 of debugMask is clear, and as a plain service otherwise.
 * onStartCommand repeats that same test and, on the foreground path, promotes the service with a
 * notification. The notification state lives in companion fields shared by every instance in the
 * process, and ensureNotificationService runs ensureNotificationSetup first so the pending intent
 * and channel exist before the builder uses them.
 */
package com.brarolia.V1Driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.widget.Toast

class V1DTriggerService : Service() {
    private val mBinder = LocalBinder()

    /**
     * Broadcast receiver for ACL connections, kept as a field so onDestroy can unregister the same
     * object that onCreate registered.
     */
    val m_aclReceiver = BluetoothACLBroadcastReceiver()

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Binder handing this service instance to local clients.
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns the enclosing service, so a bound local client can call its methods directly.
         */
        internal val service: V1DTriggerService
            get() = this@V1DTriggerService
    }

    override fun onCreate() {
        // setup the BroadcastReceiver
        val filter = IntentFilter().also {
            it.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        }
        this@V1DTriggerService.registerReceiver(m_aclReceiver, filter)
        super.onCreate()
    }

    fun ensureNotificationSetup (context: Context) {
        // mPendingIntent acts as the done flag: once set, the manager lookup and channel creation
        // are skipped, even for a later service instance, because companion fields outlive it.
        if (mPendingIntent == null) {
            mPendingIntent = PendingIntent.getActivity(
                context, 0, Intent(context, MainNavigationActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)

            mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only under the same condition that leads onStartCommand to
            // call startForeground with this channel.
            if ((Settings.sharedInstance.debugMask and 0x8000) == 0 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ) {
                // This channel id must equal the builder's channel id below.
                mNotificationManager!!.createNotificationChannel(NotificationChannel(V1DForegroundService.NOTIFICATION_CHANNEL_SERVICE_ID.toString(), "V1Driver-Service",
                    NotificationManager.IMPORTANCE_HIGH))
            }
        }
    }

    fun ensureNotificationService(context: Context) {
        // create service notification
        if (mNotificationService == null) {
            // Setup must run first so mPendingIntent is set when setContentIntent receives it.
            ensureNotificationSetup (context)
            mNotificationService = NotificationCompat.Builder (context, V1DForegroundService.NOTIFICATION_CHANNEL_SERVICE_ID.toString())
                .setContentIntent(mPendingIntent)
                .setSmallIcon(R.drawable.ic_drive)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                context.resources,
                                R.mipmap.ic_launcher
                            )
                    )
                    .setChannelId (V1DForegroundService.NOTIFICATION_CHANNEL_SERVICE_ID.toString())
            // Below O there are no channels, so sound and priority are set on the builder instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mNotificationService = mNotificationService!!
                        .setDefaults (Notification.DEFAULT_SOUND)
                        .setPriority(Notification.PRIORITY_HIGH)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // Must match the test in startActionService, because a service launched with
            // startForegroundService is expected to call startForeground soon after starting.
            if ((Settings.sharedInstance.debugMask and 0x8000) == 0 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Settings.vprint (
                    "V1DTriggerService::onStartCommand as Foreground",
                    intent.action
                )
                ensureNotificationService(baseContext)

                // NOTIFICATION_CHANNEL_SERVICE_ID serves as the notification id here and as the
                // channel id string elsewhere.
                startForeground(
                    V1DForegroundService.NOTIFICATION_CHANNEL_SERVICE_ID,
                    mNotificationService!!
                        .setContentTitle("A2DP Trigger Service Active")
                        .setColor(Color.RED)
                        .build()
                )
            } else {
                Settings.vprint (
                    "V1DTriggerService::onStartCommand as Service",
                    intent.action
                )
            }
        } else {
            Settings.vprint (
                "V1DTriggerService::onStartCommand",
                "action == null")
        }
        return Service.START_STICKY
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(m_aclReceiver)
        stopForegroundAndReset()
        super.onDestroy()
    }

    fun stopForegroundAndReset () {
        stopForeground (true)
        // Clearing the builder makes the next ensureNotificationService build a new one, while
        // mPendingIntent and mNotificationManager are kept.
        mNotificationService = null
    }

    companion object {
        private const val ACTION_SERVICE = "com.brarolia.V1Driver.action.TriggerService"
        /**
         * Shared across all instances and calls in the process, and not reset when the service is
         * destroyed.
         */
        var mPendingIntent: PendingIntent? = null
        var mNotificationService: NotificationCompat.Builder? = null
        var mNotificationManager: NotificationManager? = null

        fun startActionService(context: Context) {
            val intent = Intent(context, V1DTriggerService::class.java)
                .apply {
                    action = ACTION_SERVICE
                }
            // Same condition as in onStartCommand, so a foreground start always reaches
            // startForeground.
            if ((Settings.sharedInstance.debugMask and 0x8000) == 0 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Settings.vprint ("Starting foreground service")
                context.startForegroundService(intent)
            } else {
                Settings.vprint("Starting service")
                context.startService (intent)
            }
        }

        fun stopActionService(context: Context) {
            val intent = Intent(context, V1DTriggerService::class.java)
                .apply {
                    action = ACTION_SERVICE
                }
            // stopService returns true only when a matching service was running, so the toast
            // appears only then.
            if (context.stopService(intent)) {
                Toast.makeText(
                    context,
                    "V1Driver Service Stopped",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }
}
