/*
 * Runs an Android service that keeps a foreground status notification for the Bluetooth connection
 * and shows radar alerts (band and frequency text, ramp, signal strength, direction arrow) both as
 * a notification and as a floating overlay window. Most state lives in the companion object: the
 * current ConnectStates value, the cached notification builders and the mNotifyState/mOverlayState
 * pair, so static helpers can drive the running service through instance. startupService starts
 * the service with an action chosen from bluetoothConnectionState, and onStartCommand turns that
 * action into the foreground notification. updateForegroundNotification later replaces that
 * notification's text, updateNotification(alerts) renders and posts the alert outputs, and
 * cancelLowPriorityNotification takes them down. Binding a client drops foreground status, and
 * unbinding starts the service again unless the state is Shutdown.
 */
package com.brarolia.V1Driver

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Toast
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType

/**
 * The service is also the touch and click listener of its own overlay view: a touch anywhere on
 * the overlay dismisses it and opens MainNavigationActivity, while a click on the close image only
 * dismisses the overlay.
 */
class V1DForegroundService : Service(), View.OnTouchListener, View.OnClickListener {
    private var mChangingConfiguration = false
    /**
     * Inflated lazily by ensureOverlayView and added to the window in updateNotification; it is
     * set back to null whenever it is removed, so the next alert inflates a fresh view with the
     * current theme.
     */
    var mOverlayView: View? = null
    /**
     * Returned from onBind; LocalBinder hands in-process clients the running service object
     * directly rather than going through an IPC interface.
     */
    private val mBinder = LocalBinder()

    inner class LocalBinder : Binder() {
        internal val service: V1DForegroundService
            get() = this@V1DForegroundService
    }

    override fun onCreate() {
        super.onCreate()
        // Companion helpers reach the running service only through this static reference, and
        // onDestroy clears it, so every caller checks it for null first.
        instance = this
        // The setup runs once per process, because mPendingIntent being non-null skips the whole
        // block on later calls.
        ensureNotificationSetup(applicationContext)

        Settings.vprint("onCreate()")
    }

    /**
     * Builds the custom layout only when mRemoteViews is null; updateNotification nulls it after
     * each successful post, so every alert notification gets a fresh RemoteViews built from the
     * current theme layout.
     */
    fun ensureRemoteViews(context: Context) {
        if (mRemoteViews == null) {

            mRemoteViews = RemoteViews(
                    applicationContext.packageName,
                    themedNotificationResourceID())

            val closeIntent =
                    Intent(applicationContext, NotificationCloseButtonHandler::class.java)
            closeIntent.putExtra("action", "close")

            // With flags 0, an existing matching PendingIntent is returned as is instead of being
            // updated; the extra put on closeIntent is the same on every call.
            val sender = PendingIntent.getBroadcast(
                    this, 0, closeIntent, 0)
            mRemoteViews!!.setOnClickPendingIntent(R.id.closeImage, sender)
        }
    }

    // Receives the close button press of the custom alert notification.
    class NotificationCloseButtonHandler : BroadcastReceiver() {
        /**
         * Runs as a broadcast receiver and may fire after the service has been destroyed; the null
         * check then skips the cancel, but the toast still shows.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (instance != null) {
                // UserNotify takes down only the notification side and leaves mNotifyState as
                // canceled, so updateNotification stops reposting the alert notification until an
                // Auto cancel (alert count dropping to zero) resets the state to off.
                instance!!.cancelLowPriorityNotification(CancelState.UserNotify)
            }
            Toast.makeText(context, "Close Clicked", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The same layout feeds both the RemoteViews and the overlay view, so both carry the same
     * image ids; "night" and any other or unset theme name fall back to the default layout.
     */
    private fun themedNotificationResourceID(): Int {
        val themeName = Settings.sharedInstance.themeName
        return when (themeName) {
            "day" -> R.layout.notification_day
            "night" -> R.layout.notification
            else -> R.layout.notification
        }
    }

    /**
     * A client binding while the service is in the foreground removes the foreground notification
     * and clears the tracking sets; the current connection state is kept by passing it back in.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Settings.vprint("onBind")
        stopForegroundAndReset(bluetoothConnectionState)

        return mBinder
    }

    /**
     * Same reset as onBind, because a client coming back after onUnbind returned true arrives here
     * instead of at onBind.
     */
    override fun onRebind(intent: Intent?) {
        Settings.vprint("onRebind")
        stopForegroundAndReset(bluetoothConnectionState)

        super.onRebind(intent)
    }

    /**
     * In Shutdown, this returns false and does not start the service again, so after the last
     * client leaves nothing keeps it alive.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Settings.vprint("onUnbind", bluetoothConnectionState.toString())
        when (bluetoothConnectionState) {
            ConnectStates.Shutdown -> {
                return false
            }
            else -> {}
        }

        // Any other state starts the service again, and onStartCommand then posts the foreground
        // notification with the action for the current state, so the service keeps running after
        // its clients unbind.
        startupService(baseContext, "unbind")


        return true // Ensures onRebind() is called when a client re-binds.
    }

    /**
     * Clearing wasBound makes isServiceRunningInForegroundOrStopped return true without querying
     * ActivityManager until wasBound is set again.
     */
    override fun onDestroy() {
        Settings.vprint("onDestroy")
        instance = null
        wasBound = false
        // The overlay window is this instance's view, so it is taken down, and the shared state
        // goes back to off so that a later instance adds its own.
        if (mOverlayState == OverlayState.on) {
            mOverlayView?.let { mWindowManager?.removeView(it) }
            mOverlayView = null
            mOverlayState = OverlayState.off
        }
    }

    /**
     * The view is inflated only once per service object, and touch and click on it come back to
     * this service. The companion textSize is computed only the first time in the process and
     * reused afterwards, so a later change in display density is not picked up.
     */
    fun ensureOverlayView() {
        if (mOverlayView == null) {
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            mOverlayView = layoutInflater.inflate(themedNotificationResourceID(), null)
            mOverlayView!!.setOnTouchListener(this)
            mOverlayView!!.findViewById<ImageView>(R.id.closeImage).setOnClickListener(this@V1DForegroundService)
            if (textSize == null) {
                textSize = (MainNavigationActivity.scaleFonts(mTextSize * resources.displayMetrics.scaledDensity) * MainNavigationActivity.convertToPixel)
            }
        }
    }

    /**
     * Base size that is multiplied by scaledDensity before scaling; for example, a scaledDensity
     * of 2.0 gives 50 before scaleFonts and convertToPixel are applied.
     */
    val mTextSize: Float = 25F

    /**
     * Rebuilt on every updateNotification call, so the width and position settings are read fresh
     * each time; an overlay already on screen keeps the params it was added with, because nothing
     * here applies them to it again.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun ensureOverlayLayout() {
        // Overlay windows have to use TYPE_APPLICATION_OVERLAY from Android O onward; older
        // releases use the system alert type.
        val overlayType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT

        val width = if (Settings.sharedInstance.overlayMatchParentOn)
            WindowManager.LayoutParams.MATCH_PARENT
        else
            WindowManager.LayoutParams.WRAP_CONTENT

        // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay's bounds pass through to the
        // windows behind it.
        mOverlayLayoutParams = WindowManager.LayoutParams(
                width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888)
        // With bottom gravity, y counts upward from the bottom edge of the screen rather than down
        // from the top.
        mOverlayLayoutParams!!.gravity = Gravity.BOTTOM or Gravity.CENTER

        mScreenSize = MainNavigationActivity.getScreenSize(mWindowManager!!)
        // Worked example: with overlayVerticalPositionOn at 20 on a screen 1920 pixels high,
        // percent is 0.2 and y is 384 pixels above the bottom.
        val percent = Settings.sharedInstance.overlayVerticalPositionOn / 100.0

        mOverlayLayoutParams!!.x = 0
        mOverlayLayoutParams!!.y = (mScreenSize!!.height * percent).toInt()
        // The shorter screen side, for example 1080 on a 1080x1920 screen, so the bitmap sizes in
        // updateNotification stay the same in either orientation.
        mMinorScreenSize = when {
            mScreenSize!!.height > mScreenSize!!.width -> mScreenSize!!.width
            else -> mScreenSize!!.height
        }
    }

    /**
     * Shared between calls to updateNotification, which resets paint before each use so that no
     * earlier settings carry over.
     */
    val bounds = Rect()
    val paint = Paint()

    /**
     * Clicking the close image dismisses only the overlay and leaves the alert notification alone.
     */
    override fun onClick(v: View?) {
        this@V1DForegroundService.cancelLowPriorityNotification(CancelState.UserOverlay)
    }

    /**
     * Any touch event, starting with the first down, dismisses the overlay and brings up the main
     * activity; returning true consumes the event.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        this@V1DForegroundService.cancelLowPriorityNotification(CancelState.UserOverlay)
        val nIntent = Intent(this, MainNavigationActivity::class.java)
        nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Starting an activity from a service context needs NEW_TASK; CLEAR_TOP brings an existing
        // MainNavigationActivity forward and closes anything above it.
        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(nIntent)
        return true
    }

    /**
     * Resets the notification tracking and then calls startForegroundNotification with startup
     * true, which skips every check and goes straight to startForeground, as a service started
     * through startForegroundService must do. The title is the action that startupService set,
     * such as "V1 Loop Scan", so the intent has to carry an action. A null intent only logs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foregroundNotificationsActive = setOf()
        previousNotification = NotificationType.off
        previousNotificationMessage = ""

        if (intent != null) {
            Settings.vprint("V1DForegroundService::onStartCommand", intent.action!!)
            startForegroundNotification(true, applicationContext, NotificationType.bt, "onStartCommand", intent.action!!, Color.RED)
        } else {
            Settings.vprint("V1DForegroundService::onStartCommand", "action == null")
        }

        return START_NOT_STICKY
    }

    /**
     * Swiping the app away from recents marks the app as not running and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        Settings.vprint("ClearFromRecentService", "END")
        Settings.sharedInstance.running = false
        this.stopSelf()
    }

    /**
     * Removes the foreground notification and clears the tracking, so the next
     * updateForegroundNotification finds the type missing from foregroundNotificationsActive and
     * goes back through startForegroundNotification; the BT builder is dropped so that it is built
     * again.
     */
    fun stopForegroundAndReset(state: ConnectStates) {
        stopForeground(true)
        foregroundNotificationsActive = setOf()
        previousNotification = NotificationType.off
        previousNotificationMessage = ""
        bluetoothConnectionState = state
        mNotificationBT = null
    }


    /**
     * alerts.first is the alert list and alerts.second is the count; whenever the count is above
     * zero, the list must hold at least one entry because first[0] is read. A zero count cancels
     * both outputs as Auto. Otherwise four bitmaps are drawn and pushed into the overlay view and
     * the RemoteViews, and the notification is posted according to notifyAlertType.
     */
    fun updateNotification(alerts: Pair<List<Alert>, Int>, context: Context) {
        if (alerts.second == 0) {
            cancelLowPriorityNotification(CancelState.Auto)
            return
        }

        // True when muted alerts are to be shown or when that debugMask bit is set; it bypasses
        // both the state gate below and the running check.
        val outOfRangeAlertsOn =
                (Settings.sharedInstance.notifyOnMutedAlertOn || (Settings.sharedInstance.debugMask and 0x200000) != 0)

        // Drawing goes ahead only when the notification or overlay state is prepare or on, which
        // the companion updateNotification sets when it receives an alert-category call.
        when (mNotifyState) {
            OverlayState.off, OverlayState.canceled ->
                when (mOverlayState) {
                    OverlayState.off, OverlayState.canceled ->
                        when (outOfRangeAlertsOn) {
                            false -> return // no overlay and out of range not enabled returning without updating anything.
                            else -> {}
                        }
                    else -> {}
                }
            else -> {}
        }

        // When wasBound is false, isServiceRunningInForegroundOrStopped returns true, so this
        // check can fail only while a client has marked the service as bound and it is not in the
        // foreground.
        val running = isServiceRunningInForegroundOrStopped(context) || outOfRangeAlertsOn

        if (!running) {
            // Only updating Notification if the foreground service is running.
            return
        }

        // Has to run before the sizing below, because it sets mMinorScreenSize, which is read with
        // !!.
        ensureOverlayLayout()

        // Has to run before textSize!! is read below, since textSize is first computed inside
        // ensureOverlayView.
        ensureOverlayView()

        ensureRemoteViews(context)
        val primaryAlert = alerts.first[0]
        val abbreviation = Location.BandPubShort(primaryAlert.band.ordinal)
        val frequency = primaryAlert.FrequencyText()
        // Worked example: three alerts give "+2" after the frequency; a single alert gives two
        // spaces, which keeps the label width roughly steady.
        val plusCount = (if (alerts.second > 1) (("+" + (alerts.second - 1))) else ("  "))
        val text = "$abbreviation $frequency$plusCount"
        var textBackgroundColor = V1DriverApp.textBackgroundColor
        var textColor = V1DriverApp.textBackgroundColor
        var textOutlineColor = V1DriverApp.textBackgroundColor
        // The text is drawn in textBackgroundColor, which becomes alertColor for a high alert;
        // textOutlineColor goes to the ramp drawing.
        if (Location.isHighAlert(primaryAlert.hit)) {
            textBackgroundColor = V1DriverApp.alertColor
            textColor = V1DriverApp.textColor
            textOutlineColor = V1DriverApp.alertColor
        }

        paint.reset()
        paint.textSize = textSize!!
        paint.color = textBackgroundColor
        // Measures the tight bounds of the text at the current size, and the bitmap below is sized
        // from those bounds.
        paint.getTextBounds(text, 0, text.length, bounds)
        paint.style = Paint.Style.FILL

        if (bounds.isEmpty) { // backstop when text is empty nothing more to do
            Settings.vprint("Bounds of text is empty [$text]")
            return
        }

        // Worked example: bounds of 200x40 give a 220x44 canvas with offsets of 10 and 2, and the
        // baseline is drawn at y = 44 - 2 = 42.
        val expandPercent = 1.1F
        val canvasWidth: Float = bounds.width() * expandPercent
        val canvasHeight: Float = bounds.height() * expandPercent
        val canvasX: Float = (canvasWidth - bounds.width()) / 2f
        val canvasY: Float = (canvasHeight - bounds.height()) / 2f

        // These locals shadow the companion constants notificationMaxHeight and
        // notificationMaxWidth, so the values 224 and 478 are not used here.
        val notificationMaxHeight = (mMinorScreenSize!! * ASPECT_RATIO).toInt()
        // Worked example with mMinorScreenSize 1080: maximum height 135, ramp width 108, strength
        // bitmap 324x67 (67.5 truncated), direction bitmap 216x135.
        val notificationMaxWidth = (mMinorScreenSize!! * 0.1).toInt()
        val directionNotificationHeight = (notificationMaxHeight * 0.5).toInt()
        val directionNotificationWidth = (mMinorScreenSize!! * 0.3).toInt()
        val textOverlayBitmap = Bitmap.createBitmap(canvasWidth.toInt(), canvasHeight.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(textOverlayBitmap).also { canvas ->
            canvas.drawText(text, canvasX, (canvasHeight - canvasY), paint)
        }

        val rampOverlayView =
                UIBandFrequencyLabel(context)
        val rampBitmap = Bitmap.createBitmap(notificationMaxWidth, notificationMaxHeight, Bitmap.Config.ARGB_8888)
        rampOverlayView.drawRamp(
                Canvas(rampBitmap),
                primaryAlert.rising.toFloat(),
                V1DriverApp.fallingColor,
                textOutlineColor)

        val progress = UISegmentedProgressView(context)
        // The normal value is divided by 8 to make the segment fraction, so a normal of 4 draws
        // 0.5.
        progress.segmentProgress = (primaryAlert.normal / 8.0).toFloat()
        val signalStrengthBitmap = Bitmap.createBitmap(directionNotificationWidth, directionNotificationHeight, Bitmap.Config.ARGB_8888)
        progress.drawStrengthProgress(Canvas(signalStrengthBitmap))
        val chartView = UIChartButton(context)
        val directionBitmap = Bitmap.createBitmap((mMinorScreenSize!! * 0.2).toInt(), notificationMaxHeight, Bitmap.Config.ARGB_8888)
        // The arrow takes 80% of the bitmap height and is centred vertically; with a height of 135
        // it is 108 high, starts at 13.5 and spans 70% of the width.
        val arrowHeight = directionBitmap.height * 0.8f

        chartView.drawArrow(0f, (directionBitmap.height - arrowHeight) / 2f, directionBitmap.width * 0.7f,
                arrowHeight, directionBitmap.width.toFloat(), Canvas(directionBitmap), Paint(), primaryAlert)

        // The overlay needs both the setting and the draw-over-apps permission. The images are
        // swapped on every call, but addView runs only on the move from off or prepare to on;
        // while canceled, the re-inflated view gets its images but is never added.
        if (Settings.sharedInstance.notifyViaOverlayOn && android.provider.Settings.canDrawOverlays(context)) {
            if (mOverlayView != null) {
                (mOverlayView!!.findViewById(R.id.rampImage) as ImageView).setImageBitmap(rampBitmap)
                (mOverlayView!!.findViewById(R.id.textImage) as ImageView).setImageBitmap(textOverlayBitmap)
                (mOverlayView!!.findViewById(R.id.signalStrengthImage) as ImageView).setImageBitmap(signalStrengthBitmap)
                (mOverlayView!!.findViewById(R.id.directionImage) as ImageView).setImageBitmap(directionBitmap)

                when (mOverlayState) {
                    OverlayState.off, OverlayState.prepare -> {
                        mOverlayState = OverlayState.on
                        mWindowManager?.addView(mOverlayView, mOverlayLayoutParams)
                    }
                    else -> {}
                }
            }
        }

        // The notification title adds the direction and the hit value to the overlay label text.
        val title = "$abbreviation $frequency$plusCount ${V1DriverApp.directionString(primaryAlert.direction)} (${primaryAlert.hit})"

        // The builder is reused until a cancel nulls it, so the color passed here only takes
        // effect when it is first built; setColor in case 1 changes the cached builder for later
        // posts too.
        ensureNotificationAlert(context, Color.BLUE)

        when (Settings.sharedInstance.notifyAlertType) {
            1, 2 -> {
                mRemoteViews!!.setImageViewBitmap(com.brarolia.V1Driver.Trial.R.id.rampImage, rampBitmap)
                mRemoteViews!!.setImageViewBitmap(com.brarolia.V1Driver.Trial.R.id.textImage, textOverlayBitmap)
                mRemoteViews!!.setImageViewBitmap(com.brarolia.V1Driver.Trial.R.id.signalStrengthImage, signalStrengthBitmap)
                mRemoteViews!!.setImageViewBitmap(com.brarolia.V1Driver.Trial.R.id.directionImage, directionBitmap)
            }
        }

        // Type 0 posts a plain title, type 1 a collapsed custom view, and type 2 an expanded
        // custom view; any other value gives null and nothing is posted, although the overlay
        // above has already been updated.
        val notification = when (Settings.sharedInstance.notifyAlertType) {
            0 -> mNotificationAlert!!
                    .setContentTitle(title)
                    .build()
            1 -> mNotificationAlert!!
                    .setContentTitle(title)
                    .setColor(Color.RED)
                    .setCustomContentView(mRemoteViews)
                    .build()
            2 -> mNotificationAlert!!
                    .setContentTitle(title)
                    .setCustomBigContentView(mRemoteViews)
                    .build()
            else -> null
        }

        if (notification != null) {
            when (mNotifyState) {
                // A notification the user closed stays suppressed; the return comes before the
                // state is set to on, so this alert is not shown.
                OverlayState.canceled -> {
                    return
                }
                else -> {}
            }

            // The state is set to on before notify, so the cancel in the catch below, or a later
            // one, actually removes the notification.
            mNotifyState = OverlayState.on
            try {
                mNotificationManager?.notify(NOTIFICATION_CHANNEL_LOW_ID, notification)
                // On success the RemoteViews is dropped so the next post builds a new one. On
                // failure, the UserNotify cancel sees the state as on, cancels the notification
                // and leaves it canceled, so later alerts do not try again until an Auto cancel.
                mRemoteViews = null
            } catch (e: RuntimeException) {
                Settings.vprint ("Error Alert notify $e")
                cancelLowPriorityNotification(CancelState.UserNotify)
            }
        }
        return
    }


    /**
     * Two independent halves: the notification half runs for UserNotify and Auto, and the overlay
     * half for UserOverlay and Auto. Where a side is on, it is removed and its state becomes
     * canceled for the user who closed that side, or off for Auto; a side in canceled or prepare
     * goes to off. In this way an Auto cancel clears an earlier user cancel so that the next alert
     * can show again.
     */
    private fun cancelLowPriorityNotification(user: CancelState) {
        when (user) {
            CancelState.UserNotify, CancelState.Auto -> {
                when (mNotifyState) {
                    OverlayState.on -> {
                        mNotificationManager?.cancel(NOTIFICATION_CHANNEL_LOW_ID)
                        mNotificationAlert = null
                        mRemoteViews = null
                        // The alert and message types leave the active set, since the LOW id
                        // notification that carried them is gone.
                        foregroundNotificationsActive -= NotificationType.alert
                        foregroundNotificationsActive -= NotificationType.message
                        mNotifyState = when (user) {
                            CancelState.Auto -> OverlayState.off
                            CancelState.UserOverlay -> OverlayState.off
                            CancelState.UserNotify -> OverlayState.canceled
                        }
                    }
                    OverlayState.canceled, OverlayState.prepare -> {
                        mNotifyState = OverlayState.off
                    }
                    else -> {}
                }
            }
            else -> {}
        }

        when (user) {
            CancelState.UserOverlay, CancelState.Auto -> {
                when (mOverlayState) {
                    OverlayState.on -> {
                        if (mOverlayView != null) {
                            try {
                                // removeView throws IllegalArgumentException if the view is not
                                // attached to the window; the error is logged and the view
                                // reference is dropped anyway.
                                mWindowManager?.removeView(mOverlayView)
                            } catch (e: IllegalArgumentException) {
                                Settings.vprint("IllegalArgumentException", e.toString())
                            }

                            mOverlayView = null
                        }

                        mOverlayState = when (user) {
                            CancelState.UserOverlay -> OverlayState.canceled
                            CancelState.UserNotify -> OverlayState.off
                            CancelState.Auto -> OverlayState.off
                        }
                    }
                    OverlayState.canceled, OverlayState.prepare -> {
                        mOverlayState = OverlayState.off
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Three scan phases (Loop, Second, Sleep), each with Event, Wait, Done and NoPending states.
     * handleBroadcastCallback acts only in an Event state and moves it to Done, NoPending moves to
     * Done without acting, and Wait is ignored. startupService maps each phase to an action, and
     * Shutdown or Destroyed start nothing.
     */
    enum class ConnectStates {
        LoopEvent,
        LoopWait,
        LoopDone,
        LoopNoPending,
        SecondEvent,
        SecondWait,
        SecondDone,
        SecondNoPending,
        SleepEvent,
        SleepWait,
        SleepDone,
        SleepNoPending,
        Connected,
        Startup,
        Shutdown,
        Destroyed
    }

    /**
     * Shared by mNotifyState and mOverlayState: off goes to prepare on an alert-category update,
     * prepare goes to on when posted or added, and cancelLowPriorityNotification moves a state
     * back to off or to canceled.
     */
    enum class OverlayState {
        off,
        on,
        canceled,
        prepare
    }

    companion object {

        /**
         * Only the service itself sets this, in onCreate and onDestroy.
         */
        var instance: V1DForegroundService? = null
            private set
        /**
         * While false, isServiceRunningInForegroundOrStopped returns true without querying
         * ActivityManager; onDestroy and stopForegroundNotification clear it.
         */
        var wasBound = false

        /**
         * Who asked for the cancel: the notification's close button, a touch or click on the
         * overlay, or updateNotification when no alerts remain.
         */
        enum class CancelState {
            UserNotify,
            UserOverlay,
            Auto
        }

        /**
         * Kept in the companion, so it outlives a single service object; ensureRemoteViews builds
         * it and a successful post or a cancel nulls it.
         */
        var mRemoteViews: RemoteViews? = null

        const val notificationMaxHeight = 224
        const val notificationMaxWidth = 478

        /**
         * Set by ensureOverlayLayout on each alert render and used by addView in
         * updateNotification.
         */
        var mOverlayLayoutParams: WindowManager.LayoutParams? = null
        /**
         * Set once by ensureNotificationSetup; the overlay is added and removed through it.
         */
        var mWindowManager: WindowManager? = null

        /**
         * Starts at Startup; it decides which action startupService sends and whether a scan
         * broadcast is acted on, and stopForegroundAndReset and handleBroadcastCallback write it.
         */
        var bluetoothConnectionState: ConnectStates = ConnectStates.Startup

        // Handles a BLE scan result broadcast according to the current connection state.
        @TargetApi(Build.VERSION_CODES.O)
        fun handleBroadcastCallback(intent: Intent) {
            when (bluetoothConnectionState) {
                ConnectStates.LoopWait -> {
                    Settings.vprint("Callback LoopWait No Action", intent.action)
                }
                ConnectStates.LoopEvent -> {
                    bluetoothConnectionState = ConnectStates.LoopDone
                    Settings.vprint("Callback LoopEvent Executed", intent.action)
                    // This is the framework's extra key for the list of scan results delivered to
                    // a PendingIntent-based BLE scan.
                    val scanResults = intent.getParcelableArrayListExtra<ScanResult>("android.bluetooth.le.extra.LIST_SCAN_RESULT")
                    if (scanResults != null && scanResults.size > 0) {
                        val device = scanResults.first().device
                        // A Loop scan hit stores the device's MAC address in Settings before
                        // handing the device over as an LE connection.
                        Settings.sharedInstance.bluetoothMACAddress = device.address
                        V1DriverApp.instance!!.handleBluetoothCallback(device, ConnectionType.V1Connection_LE, "BluetoothLEBroadcastReceiver")
                    }
                }
                ConnectStates.LoopNoPending -> {
                    bluetoothConnectionState = ConnectStates.LoopDone
                    Settings.vprint("Callback LoopNoPending No Action", intent.action)
                }
                ConnectStates.SecondWait -> {
                    Settings.vprint("Callback SecondWait No Action", intent.action)
                }
                ConnectStates.SecondEvent -> {
                    bluetoothConnectionState = ConnectStates.SecondDone
                    Settings.vprint("Callback SecondEvent Executed", intent.action)
                    val scanResults = intent.getParcelableArrayListExtra<ScanResult>("android.bluetooth.le.extra.LIST_SCAN_RESULT")
                    val result: ScanResult? = when (scanResults != null && scanResults.size > 0) {
                        true -> scanResults.first()
                        false -> null
                    }
                    if (result != null) {
                        // The Second phase hands over the whole ScanResult rather than only the
                        // device.
                        V1DriverApp.instance!!.handleBluetoothCallback(result)
                    }
                }
                ConnectStates.SecondNoPending -> {
                    bluetoothConnectionState = ConnectStates.SecondDone
                    Settings.vprint("Callback SecondNoPending No Action", intent.action)
                }
                ConnectStates.SleepWait -> {
                    Settings.vprint("Callback SleepWait No Action", intent.action)
                }
                ConnectStates.SleepEvent -> {
                    bluetoothConnectionState = ConnectStates.SleepDone
                    Settings.vprint("Callback SleepEvent Executed", intent.action)
                    val scanResults = intent.getParcelableArrayListExtra<ScanResult>("android.bluetooth.le.extra.LIST_SCAN_RESULT")
                    val device: BluetoothDevice? = when (scanResults != null && scanResults.size > 0) {
                        true -> scanResults.first().device
                        false -> null
                    }
                    // A Sleep hit is handed over as a connection only when a device was found and
                    // that debugMask bit is clear; otherwise an external trigger event fires
                    // instead.
                    if (device != null && (Settings.sharedInstance.debugMask and 0x1000) == 0) {
                        V1DriverApp.instance!!.handleBluetoothCallback(device, ConnectionType.V1Connection_LE, "BluetoothLEBroadcastReceiverSleep")
                    } else {
                        V1DriverApp.instance!!.externalTriggerEvent("LE Seen Event")
                    }
                }
                ConnectStates.SleepNoPending -> {
                    bluetoothConnectionState = ConnectStates.SleepDone
                    Settings.vprint("Callback SleepNoPending No Action", intent.action)
                }
                else -> {
                }
            }
        }

        /**
         * Returns false without starting anything for Shutdown and Destroyed. The action string
         * becomes the foreground notification title in onStartCommand.
         */
        fun startupService(context: Context, who: String): Boolean {
            Settings.vprint("Attempting Start Service", bluetoothConnectionState.toString(), who)

            val startIntent = Intent(context, V1DForegroundService::class.java)

            when (bluetoothConnectionState) {
                ConnectStates.Startup -> {
                    startIntent.action = "V1 Startup"
                }
                ConnectStates.LoopEvent, ConnectStates.LoopWait, ConnectStates.LoopDone,ConnectStates.LoopNoPending -> {
                    startIntent.action = "V1 Loop Scan"
                }
                ConnectStates.SecondEvent, ConnectStates.SecondWait, ConnectStates.SecondDone,ConnectStates.SecondNoPending -> {
                    startIntent.action = "V1 Second Scan"
                }
                ConnectStates.SleepEvent, ConnectStates.SleepWait, ConnectStates.SleepDone,ConnectStates.SleepNoPending -> {
                    startIntent.action = "V1 Sleep Scan"
                }
                ConnectStates.Connected -> {
                    startIntent.action = "GPS & V1 Online..."
                }
                else -> return false
            }


            // Unless that debugMask bit is set, Android O and later use startForegroundService,
            // which requires startForeground soon after; onStartCommand meets that. The same bit
            // also skips channel creation in ensureNotificationSetup.
            if ((Settings.sharedInstance.debugMask and 0x8000) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Settings.vprint("Starting foreground service", bluetoothConnectionState.toString())
                context.startForegroundService(startIntent)
            } else {
                Settings.vprint("Starting service", bluetoothConnectionState.toString())
                context.startService(startIntent)
            }

            return true
        }

        private var previousNotification = NotificationType.off
        private var previousNotificationMessage = ""

        /**
         * Notification types posted since the last reset; updateForegroundNotification uses
         * membership to choose between updating in place and starting over.
         */
        private var foregroundNotificationsActive = emptySet<NotificationType>()

        /**
         * Cached builders, where null means build again; mNotificationText is nulled after every
         * post, so it is built fresh each time.
         */
        var mNotificationText: NotificationCompat.Builder? = null
        var mNotificationAlert: NotificationCompat.Builder? = null
        var mNotificationBT: NotificationCompat.Builder? = null

        /**
         * With startup true (from onStartCommand), all checks are skipped. Otherwise, off and trig
         * post a text notification when the service counts as running. With no service object, off
         * and trig return and other types start the service, which comes back here through
         * onStartCommand. With a service, off and trig shut foreground down, and other types
         * continue only if running. Only bt actually calls startForeground; other types are only
         * recorded.
         */
        fun startForegroundNotification(startup: Boolean, context: Context, noteType: NotificationType, why: String, message: String, color: Int) {
            if (!startup) {
                val serviceRunning = isServiceRunningInForegroundOrStopped(context)
                if (serviceRunning) {
                    when (noteType) {
                        NotificationType.off, NotificationType.trig -> {
                            updateNotification(context, message, color, noteType)
                        }
                        else -> {}
                    }

                    foregroundNotificationsActive += noteType
                    previousNotification = noteType
                    previousNotificationMessage = message
                }

                when (instance) {
                    null -> {
                        when (noteType) {
                            NotificationType.off, NotificationType.trig -> {
                                return
                            }
                            else -> {
                                startupService(context, "startForegroundNotification")
                            }
                        }
                        return
                    }
                    else -> {
                        when (noteType) {
                            NotificationType.off, NotificationType.trig -> {
                                // Setting Shutdown means onUnbind will not start the service again
                                // and startupService will refuse to.
                                stopForegroundNotification(why, ConnectStates.Shutdown)
                                return
                            }
                            else -> {
                            if (!serviceRunning) {
                                return
                            }
                            }
                        }
                    }
                }
            }

            when (noteType) {
                NotificationType.bt -> {
                    ensureNotificationBT(context)
                    // Later updateForegroundNotification posts on the same id and replace this
                    // foreground notification in place instead of adding a second one.
                    instance?.startForeground(NOTIFICATION_CHANNEL_HIGH_ID, mNotificationBT!!
                            .setContentTitle(message)
                            .setColor(color)
                            .build())
                }
                else -> {}
            }

            foregroundNotificationsActive += noteType
            previousNotification = noteType
            previousNotificationMessage = message
        }

        /**
         * Returns true whenever wasBound is false; otherwise it looks for this service class among
         * the running services and reports whether that entry is in the foreground. Passing
         * Integer.MAX_VALUE puts no limit on the number of entries returned.
         */
        fun isServiceRunningInForegroundOrStopped(context: Context): Boolean {
            if (!wasBound) {
                return true
            }

            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (V1DForegroundService::class.java.name == service.service.className) {
                    if (service.foreground) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Does nothing when no service object exists, so alerts arriving before onCreate or after
         * onDestroy are dropped.
         */
        fun updateNotification(alerts: Pair<List<Alert>, Int>, context: Context) {
            if (instance != null) {
                instance!!.updateNotification(alerts, context)
            }
        }

        /**
         * Each id is used both as the notification id and, as a string, as the channel id; alerts
         * and text messages share 101, so a text post replaces an alert notification that is
         * showing.
         */
        const val NOTIFICATION_CHANNEL_LOW_ID = 101
        const val NOTIFICATION_CHANNEL_LOW_NAME = "V1Driver-Alert"
        const val NOTIFICATION_CHANNEL_HIGH_ID = 100
        const val NOTIFICATION_CHANNEL_HIGH_NAME = "V1Driver-Status"
        const val NOTIFICATION_CHANNEL_SERVICE_ID = 102
        const val NOTIFICATION_CHANNEL_SERVICE_NAME = "V1Driver-Service"
        /**
         * Makes the overlay bitmap height one eighth of the shorter screen side.
         */
        const val ASPECT_RATIO = 0.125F

        var mScreenSize: Size? = null
        var mMinorScreenSize: Int? = null
        var textSize: Float? = null

        /**
         * Also serves as the flag that ensureNotificationSetup has already run.
         */
        var mPendingIntent : PendingIntent? = null

        private var mNotificationManager: NotificationManager? = null

        /**
         * Creates the shared PendingIntent that opens MainNavigationActivity, the notification
         * manager, both channels at high importance, and the window manager. Every
         * ensureNotification helper calls it first, so a builder can be created before the service
         * exists.
         */
        fun ensureNotificationSetup(context: Context) {
            if (mPendingIntent == null) {
                mPendingIntent = PendingIntent.getActivity(context, 0,
                        Intent(context, MainNavigationActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT)

                mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                if ((Settings.sharedInstance.debugMask and 0x8000) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager!!.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_LOW_ID.toString(), NOTIFICATION_CHANNEL_LOW_NAME, NotificationManager.IMPORTANCE_HIGH))
                    mNotificationManager!!.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_HIGH_ID.toString(), NOTIFICATION_CHANNEL_HIGH_NAME, NotificationManager.IMPORTANCE_HIGH))
                }

                mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            }
        }

        fun ensureNotificationText(context: Context, color: Int) {
            if (mNotificationText == null) {
                ensureNotificationSetup(context)
                mNotificationText =
                        NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_LOW_ID.toString())
                                .setColor(color)
                                .setContentIntent(mPendingIntent)
                                .setOnlyAlertOnce(true)
                                .setSmallIcon(R.drawable.ic_drive)
                                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                // Before Android O there are no channels, so sound and priority are set on the
                // builder instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mNotificationText = mNotificationText!!.setDefaults(Notification.DEFAULT_SOUND).setPriority(Notification.PRIORITY_HIGH)
                }
            }
        }


        /**
         * Posts on the HIGH id channel; this builder backs both startForeground and the in-place
         * updates in updateForegroundNotification.
         */
        fun ensureNotificationBT(context: Context) {
            if (mNotificationBT == null) {
                ensureNotificationSetup(context)
                mNotificationBT =
                        NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_HIGH_ID.toString())
                                .setContentIntent(mPendingIntent)
                                .setSmallIcon(R.drawable.ic_drive)
                                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                                .setChannelId(NOTIFICATION_CHANNEL_HIGH_ID.toString())
                // As with the other builders, pre-O devices get sound and priority from the
                // builder because channels do not exist there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mNotificationBT = mNotificationBT!!.setDefaults(Notification.DEFAULT_SOUND).setPriority(Notification.PRIORITY_HIGH)
                }
            }
        }

        /**
         * Same channel and settings as the text builder, but cached across alerts until a cancel
         * clears it.
         */
        fun ensureNotificationAlert(context: Context, color: Int) {
            if (mNotificationAlert == null) {
                ensureNotificationSetup(context)
                mNotificationAlert =
                        NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_LOW_ID.toString())
                                .setColor(color)
                                .setContentIntent(mPendingIntent)
                                .setOnlyAlertOnce(true)
                                .setSmallIcon(R.drawable.ic_drive)
                                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mNotificationAlert = mNotificationAlert!!.setDefaults(Notification.DEFAULT_SOUND).setPriority(Notification.PRIORITY_HIGH)
                }
            }
        }

        /**
         * Together these decide whether updateNotification draws anything and whether the overlay
         * is added, posted or suppressed.
         */
        var mNotifyState = OverlayState.off
        var mOverlayState = OverlayState.off

        /**
         * An alert-category call only moves off states to prepare: the notification state when
         * notifyAlertType is 0, 1 or 2, and the overlay state when notifyViaOverlayOn is set. The
         * drawing waits for the alert-list updateNotification. Any other category posts a plain
         * text notification on the LOW id and then discards its builder.
         */
        fun updateNotification(context: Context, msg: String, color: Int, category: NotificationType) {
            when (category) {
                NotificationType.alert -> {
                    when (mNotifyState) {
                        OverlayState.off -> {
                            mNotifyState = when (Settings.sharedInstance.notifyAlertType) {
                                0 -> OverlayState.prepare
                                1 -> OverlayState.prepare
                                2 -> OverlayState.prepare
                                else -> mNotifyState
                            }
                        }
                        else -> {}
                    }

                    when (mOverlayState) {
                        OverlayState.off -> {
                            when (Settings.sharedInstance.notifyViaOverlayOn) {
                                true -> {
                                    mOverlayState = OverlayState.prepare
                                }
                                else -> {}
                            }
                        }
                        else -> {}
                    }

                    return
                }
                else -> {}
            }

            ensureNotificationText(context, color)
            try {
                mNotificationManager?.notify(NOTIFICATION_CHANNEL_LOW_ID, mNotificationText!!.setContentTitle(msg).build())
            } catch (e: RuntimeException) {
                Settings.vprint ("Error Text notify $e")
            }
            mNotificationText = null
        }

        /**
         * Without a service object, this starts the service and returns. If the service does not
         * count as running, nothing happens. For a type already active, only bt with a changed
         * message is posted again on the HIGH id, which replaces the foreground notification's
         * text; an unchanged message just logs. An inactive type goes through
         * startForegroundNotification.
         */
        fun updateForegroundNotification(context: Context, noteType: NotificationType, message: String, color: Int) {
            if (instance == null) {
                startupService(context, "updateForegroundNotification $message")
                return
            }

            if (!isServiceRunningInForegroundOrStopped(context)) {
                return
            }

            when (noteType in foregroundNotificationsActive) {
                true -> {
                    if (previousNotificationMessage != message) {
                        when (noteType) {
                            NotificationType.bt -> {
                                ensureNotificationBT(context)
                                try {
                                    mNotificationManager?.notify(NOTIFICATION_CHANNEL_HIGH_ID, mNotificationBT!!.setContentTitle(message).setColor(color).build())
                                } catch (e: RuntimeException) {
                                    Settings.vprint ("Error High notify $e")
                                }
                            }
                            else -> {}
                        }
                    }

                    Settings.vprint("updateForegroundNotification",  message, noteType.toString())
                }

                else -> {
                    Settings.vprint("updateForegroundNotification starting foreground")
                    startForegroundNotification(false, context, noteType, "update", message, color)
                }
            }

            previousNotification = noteType
            previousNotificationMessage = message
        }

        /**
         * wasBound is cleared first, so later running checks return true; the foreground reset
         * runs only if a service object exists.
         */
        fun stopForegroundNotification(why: String, state: ConnectStates) {
            wasBound = false
            instance?.stopForegroundAndReset(state)
            Settings.vprint("stopForegroundNotification", why)
        }
    }
}
