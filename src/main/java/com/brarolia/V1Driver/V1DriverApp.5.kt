package com.brarolia.V1Driver

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.app.UiModeManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.app.Activity
import android.widget.Toast
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType
import com.brarolia.V1Driver.ESPLibrary.bluetooth.VRScanCallback
import com.brarolia.V1Driver.ESPLibrary.constants.ESPLibraryLogController

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    /**
     * The trailing numbers are the ordinals. Inserting or reordering entries changes every ordinal
     * after that point.
     */
    enum class ConnectedType {
        bt_Online,   //0
        v1_Online,   //1
        bt_Trying,   //2
        bt_OffLine,  //3
        userOff,     //4
        userOn,      //5
        notFound,    //6
        powerOff,    //7
        v1_Lost,     //8
        excluded,    //9
        v1_Trying,   //10
        bt_Init,     //11
        bt_Pre,      //12
        bt_Found,    //13
        bt_trig,     //14
        bt_retry,    //15
        v1_time,     //16
        bt_time,     //17
        v1_bad,      //18
        bt_fail,     //19
        v1_wait,     //20
        bt_batt,     //21
        userExp      //22
    }

    private lateinit var m_bluetoothScanTimeoutTask: Runnable

    private var mConnectionType: ConnectionType? = null
    private var mValentineClient: ValentineClient? = null
    private var mValentineClientShutdown: Boolean = false
    private var mRun = true
    private var mHandler: Handler? = null
    private var mPendingIntentLE: PendingIntent? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null

    /**
     * Returns true only when fine location is already granted. When it is not granted, the request
     * result arrives later at the activity, and this call still returns false.
     */
    fun checkLocationPermission(startOnTrue: Boolean): Boolean {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // requestPermissions needs an Activity. With no activity alive, the user only sees a
            // toast and nothing is requested.
            if (MainNavigationActivity.instance == null) {
                Toast.makeText(instance, "Permission\r\nWaiting on Location Permission Grant",
                    Toast.LENGTH_LONG).show()
                Settings.vprint("Can't prompt user for permissions with no UI")
                return false
            }
            ActivityCompat.requestPermissions(
                MainNavigationActivity.instance!! as Activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                99
            )
            return false
        } else if (startOnTrue) {
            blueToothButtonClicked(false)
        }
        return true
    }

    private var usingPendingIntents = false

    private fun onCreateV1(lowPowerLEScan: Boolean, skipScan: Boolean)
    { mConnectionType = when (Settings.sharedInstance.useBluetoothLEEnable) {
        true -> ConnectionType.V1Connection_LE
        false -> ConnectionType.V1Connection
    }
    // A new client is built only after an earlier shutdown. Otherwise the existing client is
    // reused with whatever connection type and MAC address it was created with.
    if (mValentineClientShutdown) { ESPLibraryLogController.LOG_WRITE_ERROR = true
        mValentineClient = ValentineClient(applicationContext, Settings.sharedInstance.timeoutDisplayDataSecs, mConnectionType, Settings.sharedInstance.bluetoothMACAddress)
        mValentineClientShutdown = false
    }
    if (mHandler == null) mHandler = Handler()
    // With no adapter, or with Bluetooth off, both statuses become userOff and the run stops
    // before any receiver is registered. The status text is updated after the short shutdown
    // delay, for example 2 seconds gives 2000 ms. If mUiHandler is null, no update is posted.
    if (mBluetoothAdapter == null) {
        connectedStatus = ConnectedType.userOff
        disconnectedStatus = ConnectedType.userOff
        destination = 0
        shutdownV1Data("Bluetooth none")
        Settings.vprint("Bluetooth none")
        shutdownBluetoothConnectionMonitor("Bluetooth none")
        Settings.vprint(lastData)
        mUiHandler?.postDelayed( {
            setLastData("Bluetooth none")
            refreshStatus(false) }, Settings.sharedInstance.timeoutShortBluetoothShutdownSecs * 1000L)
        return

    } else if (!mBluetoothAdapter!!.isEnabled) {
        connectedStatus = ConnectedType.userOff
        disconnectedStatus = ConnectedType.userOff
        destination = 0
        shutdownV1Data("Bluetooth Off")
        Settings.vprint("Bluetooth Off")
        shutdownBluetoothConnectionMonitor("Bluetooth Off")
        Settings.vprint(lastData)
        mUiHandler?.postDelayed( {
            setLastData("Bluetooth Off")
            refreshStatus(false) }, Settings.sharedInstance.timeoutShortBluetoothShutdownSecs * 1000L)
        return
    }

    // LE was requested but is unsupported, so the run stops here with v1_wait and no receivers are
    // registered.
    if (ConnectionType.V1Connection_LE == mConnectionType && !ValentineClient.checkBluetoothLESupport(this)) {
        lastData = "Bluetooth No LE"
        disconnectedStatus = ConnectedType.v1_wait;Settings.vprint(lastData); return
    }
    // A classic connection needs at least one bonded device whose trimmed name starts with
    // "V1connection-". Otherwise the run stops unless bit 0x100 of debugMask is set.
    if (ConnectionType.V1Connection == mConnectionType) { var found = false
        for (device in mBluetoothAdapter!!.bondedDevices) {
            val name = device.name
            // a bonded device may not report a name yet
            if (name == null) {
                continue
            }
            if (name.trim().toString().startsWith("V1connection-")) {
                found = true
                break
            }  }
        if (!found) {
            lastData = "No Non LE Paired"
            disconnectedStatus = ConnectedType.v1_wait; Settings.vprint(lastData)
            for (device in mBluetoothAdapter!!.bondedDevices) { Settings.vprint("bonded device name = [" + device.name + "]") }
            if ((Settings.sharedInstance.debugMask and 0x100) == 0) {
                return
            }; Settings.vprint("Bonded Device name check bypassed")
        }
    }


    // The pairing receiver is registered only with BLUETOOTH_ADMIN. The ACL receiver also requires
    // backgroundBluetoothA2DPEnable.
    if (ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_ADMIN )
        == PackageManager.PERMISSION_GRANTED
    ) { registerReceiver(m_pairingReceiver, IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED )  )
        if (Settings.sharedInstance.backgroundBluetoothA2DPEnable) { registerReceiver( m_aclReceiver, IntentFilter( BluetoothDevice.ACTION_ACL_CONNECTED ) )
        }  }
    val mfilter = IntentFilter()
    mfilter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
    mfilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
    registerReceiver(m_AndroidAutoReceiver, mfilter )
    // When skipScan is set, the run returns after registering receivers, so mRun is left
    // unchanged. Every early return above does the same.
    if (skipScan) return
    // Clears any earlier timeout so that only one scan timeout is pending.
    m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)

    // Without fine location nothing is scanned and refreshStatus is not called.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED ) {

        lastData = "Scanning for ${when (Settings.sharedInstance.useBluetoothLEEnable) {
            true -> "LE"
            false -> "Non LE" } } $scanRetryCount"
        var scandelay = 0
        val scanBegun = if (Settings.sharedInstance.quickConnectBluetoothEnable &&
            BluetoothAdapter.checkBluetoothAddress(Settings.sharedInstance.bluetoothMACAddress)
        ) {
            Settings.vprint("Trying Quick connect with MAC Address")
            connectedStatus = ConnectedType.bt_Trying
            val device = mBluetoothAdapter!!.getRemoteDevice(  Settings.sharedInstance.bluetoothMACAddress )
            // The stored address is cleared before connecting. A later run therefore scans instead
            // of retrying the same address, unless the address is saved again.
            Settings.sharedInstance.bluetoothMACAddress = ""
            handleBluetoothCallback(device, mConnectionType!!,"with Mac Address")
            true
        } else {

            val intent = Intent(applicationContext, BluetoothOreoLEBroadcastReceiver::class.java)
            BluetoothOreoLEBroadcastReceiver.setV1DriverAppInstance(this)
        // A sleep scan posts no timeout and passes a duration of 0. Results come back through the
        // broadcast pending intent.
        if (lowPowerLEScan) { Settings.vprint("Setup LE Oreo Sleep")
            connectedStatus = ConnectedType.bt_trig
            intent.action = "V1 Sleep Scan"
            mPendingIntentLE = PendingIntent.getBroadcast(applicationContext, BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            V1DForegroundService.updateForegroundNotification(applicationContext, NotificationType.bt, intent.action.toString(), Color.GREEN)
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.SleepWait)
        }
        else if (!lowPowerLEScan) {
            connectedStatus = ConnectedType.bt_Trying
            // The timeout fires at bluetoothScanTimeOutSeconds plus 5, or minus 5 when bit 0x80000
            // of debugMask is set. For example, a 30 s setting gives 35 s normally, or 25 s with
            // the bit set, which is before the scan ends.
            scandelay =  when ((Settings.sharedInstance.debugMask and 0x80000) == 0) { true -> 5
                false -> -5 }
            m_handler.postDelayed( m_bluetoothScanTimeoutTask, (Settings.sharedInstance.bluetoothScanTimeOutSeconds + scandelay) * 1000L)
            intent.action = "V1 Loop Scan"
            V1DForegroundService.updateForegroundNotification(applicationContext, NotificationType.bt, intent.action.toString(), Color.RED)
            // Without pending intents, a null intent is passed, and vrScanCallback is the only
            // result path handed to the client.
            if (usingPendingIntents) {
                Settings.vprint("Setup LE and Oreo Loop")
                V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.LoopWait)
                mPendingIntentLE = PendingIntent.getBroadcast(
                    applicationContext,
                    BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else if (!usingPendingIntents) {
                Settings.vprint("Setup No Pending Loop")
                mPendingIntentLE = null
                V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.LoopNoPending)
            }
            // from here on scandelay is the scan duration handed to the client
            scandelay = Settings.sharedInstance.bluetoothScanTimeOutSeconds
        } else scandelay = 0

            // In this branch, scanBegun takes the result of scanForDevices.
            mValentineClient!!.scanForDevices(  mConnectionType, vrScanCallback,
                       scandelay, mPendingIntentLE)
    }
    // When the scan did not begin, the timeout is removed so that it never fires for a scan that
    // never started.
    if (!scanBegun) {
        lastData += " FAILED"
        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
        Settings.vprint(lastData)
    }

    refreshStatus(false)
    }
    mRun = true
    }
    lateinit var vrScanCallback: VRScanCallback

    private val m_pairingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBluetoothReceive(context, intent)
        }
    }

    private val m_aclReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBluetoothReceive(context, intent)
        }
    }

    private val m_AndroidAutoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBluetoothReceive(context, intent)
        }
    }

    /**
     * This handler is shared by all three receivers. Each matched action returns, and only
     * unmatched actions reach the log line at the end.
     */
    fun onBluetoothReceive(context: Context, intent: Intent) { val action = intent.action
        if (action != null) when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                if (Settings.sharedInstance.backgroundBluetoothA2DPEnable) {
                    // Below API 26, with the trigger service enabled, that service is stopped
                    // before the A2DP auto connect.
                    if (Build.VERSION.SDK_INT < 26 &&
                        Settings.sharedInstance.backgroundBluetoothA2DPServiceEnable) {
                        V1DTriggerService.stopActionService(context) }
                    autoConnectA2DP(intent.action.toString(), intent,"")
                }
                return
            }
            Intent.ACTION_BATTERY_LOW ->  {
                if (Settings.sharedInstance.backgroundBluetoothLowBatteryEnable) {
                    if ( isConnectingBattery() ) {
                        disconnectedStatus = ConnectedType.bt_batt
                        autoConnectTrigger(intent.action.toString())
                    } }
                return
            }
            Intent.ACTION_POWER_CONNECTED -> {
                if (Settings.sharedInstance.backgroundBluetoothPowerEnable) {
                    @Suppress("UsePropertyAccessSyntax")
                    if (  (getSystemService(Context.
                            BATTERY_SERVICE) as BatteryManager).isCharging ) {
                        autoConnectTrigger(intent.action.toString())
                    } }
                return
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // A missing extra gives -1. That can never equal BOND_BONDING, so such a broadcast
                // only gets logged.
                val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)

                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                Settings.vprint("BluetoothDevice.ACTION_BOND_STATE_CHANGED: ",
                    when (device == null) {
                        true -> "no device"
                        false -> device!!.name }, previousBondState.toString(), bondState.toString())

                // Only transitions out of BOND_BONDING are acted on. A fall back to BOND_NONE
                // means the pairing did not complete, so the user is prompted to retry.
                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                    when (bondState) {
                        BluetoothDevice.BOND_BONDED -> {
                            Settings.vprint("BluetoothDevice.BOND_BONDED")
                        }
                        BluetoothDevice.BOND_NONE -> {
                            Settings.vprint("BluetoothDevice.BOND_NONE")
                            alertOK("Unable to connect", "Please check the notification area for a pairing request, enter 1234 for the pin and please try again")
                        }
                        else -> {
                            Settings.vprint("Unexpected Bond State", bondState.toString())
                        }
                    }
                }
                return
            }
        } // end of when
        Settings.vprint( "onReceive "  + intent.toString() )
    }


    companion object {
        /**
         * Set to 0 whenever Bluetooth is missing or off.
         */
        var destination: Byte? = 3
        var lastData = "Start Init"
        var connectedStatus = ConnectedType.bt_Init
        var disconnectedStatus = ConnectedType.bt_Init

        private var scanRetryCount = 0

        @Suppress("StaticFieldLeak")
        private var instance: V1DriverApp? = null
        /**
         * Handler() binds to the looper of the thread that first initialises the companion. It
         * throws if that thread has no looper.
         */
        private val m_handler = Handler()

        var mUiHandler: Handler? = null

    }
}
