/*
 * Takes Bluetooth LE scan results delivered by pending intent on Android 8 and later and drops any
 * broadcast that is not a clean scan callback. When the intent's action fits the current wait
 * state, it moves V1DForegroundService.bluetoothConnectionState to the matching event state. While
 * V1DriverAppInstance is set, it forwards the whole intent to
 * V1DForegroundService.handleBroadcastCallback; otherwise it keeps the first result's device in
 * bluetoothLEBroadcastReceiverSleepDevice. All the state it shares is static: the connection state
 * and wasBound on the service, the retry fields on the app, and the MAC address in settings.
 */
package com.brarolia.V1Driver

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

class BluetoothOreoLEBroadcastReceiver : BroadcastReceiver() {

    /**
     * Companion fields are static, so every receiver instance reads and writes the same values
     * across broadcasts.
     */
    companion object {
        /**
         * These strings are compared with intent.action. In onReceive only the sleep, loop and
         * second actions select a state change.
         */
        const val BROADCAST_CONNECTED_SCAN = "GPS & V1 Online..."
        const val BROADCAST_START_SCAN = "V1 Startup"
        const val BROADCAST_SLEEP_SCAN = "V1 Sleep Scan"
        const val BROADCAST_LOOP_SCAN = "V1 Loop Scan"
        const val BROADCAST_SECOND_SCAN = "V1 Second Scan"
        var BROADCAST_SCAN_CODE = 100

        //Device from a scan received while V1DriverApp was not running.
        var bluetoothLEBroadcastReceiverSleepDevice : BluetoothDevice? = null

        //Set while V1DriverApp is running; scan results are only forwarded to the service then.
        var V1DriverAppInstance : V1DriverApp? = null
    }

    /**
     * Since let is inline, each return inside the let block returns from onReceive itself. Every
     * early return drops the broadcast with at most a log line and no state change.
     */
    @TargetApi(Build.VERSION_CODES.O)
    override fun onReceive(context:  Context, intent: Intent) {

        if (intent.action != null && intent.action != "")
        {
            intent.action?.let {

                //Ignore intents that are not scan callbacks.
                val scanCallbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)

                // -1 is the default for a missing extra, so an intent without a callback type is
                // dropped before the connection state is read.
                if (scanCallbackType == -1)
                {
                    Settings.vprint("BluetoothLeScanner.EXTRA_CALLBACK_TYPE does not exist, ignored")
                    return
                }

                //Scan errors are logged and ignored.
                when(val scanCallbackError = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1))
                {
                    -1 ->
                    {
                        //Valid bluetooth callback, continue...
                    }

                    // Any error code other than the -1 default ends handling here, so a failed
                    // scan never moves the connection state.
                    ScanCallback.SCAN_FAILED_ALREADY_STARTED -> {
                        Settings.vprint("BluetoothLeScanner.EXTRA_ERROR_CODE =", "SCAN_FAILED_ALREADY_STARTED")
                        return
                    }
                    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                        Settings.vprint("BluetoothLeScanner.EXTRA_ERROR_CODE =", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED")
                         return
                    }
                    ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> {
                        Settings.vprint("BluetoothLeScanner.EXTRA_ERROR_CODE =", "SCAN_FAILED_INTERNAL_ERROR")
                        return
                    }
                    ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                        Settings.vprint("BluetoothLeScanner.EXTRA_ERROR_CODE =", "SCAN_FAILED_FEATURE_UNSUPPORTED")
                        return
                    }
                    else -> {
                        Settings.vprint("BluetoothLeScanner.EXTRA_ERROR_CODE =", "Unknown BT Error code $scanCallbackError")
                        return
                    }
                }

                //Only actions matching the current wait state get past this.
                val forcedSleepEvent = when (V1DForegroundService.bluetoothConnectionState)
                {
                    // A non-sleep action in Startup or Shutdown does not return. It still reaches
                    // the forwarding below with forcedSleepEvent false, so wasBound is left as it is.
                    V1DForegroundService.ConnectStates.Startup -> {

                        // Example: in state Startup, V1 Sleep Scan becomes SleepEvent and yields
                        // true. V1 Loop Scan keeps Startup, yields false and still goes on to the
                        // forwarding below.
                        if (it == BROADCAST_SLEEP_SCAN)
                        {
                            Settings.vprint("Force ConnectStates.Startup -> V1DForegroundService.ConnectStates.SleepEvent")
                            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.SleepEvent
                            true
                        }
                        else
                        {
                            false
                        }
                    }
                    V1DForegroundService.ConnectStates.Shutdown ->
                    {
                        if (it == BROADCAST_SLEEP_SCAN)
                        {
                            Settings.vprint("Force ConnectStates.Shutdown -> V1DForegroundService.ConnectStates.SleepEvent")
                            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.SleepEvent
                            true
                        }
                        else
                        {
                            false
                        }
                    }
                    // A matching action moves the state to SleepEvent but yields forcedSleepEvent false, so
                    // only the Startup and Shutdown paths clear wasBound.
                    V1DForegroundService.ConnectStates.SleepWait ->
                    {
                        if (it != BROADCAST_SLEEP_SCAN)
                        {
                            Settings.vprint("Not SleepWait action, ignored", it)
                            return
                        }

                        V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.SleepEvent
                        false
                    }
                    // Example: in LoopWait, V1 Loop Scan moves to LoopEvent. V1 Sleep Scan or V1
                    // Second Scan is logged and dropped.
                    V1DForegroundService.ConnectStates.LoopWait -> {

                        if(it != BROADCAST_LOOP_SCAN)
                        {
                            Settings.vprint("Not LoopWait action, ignored", it)
                            return
                        }
                        V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.LoopEvent
                        false
                    }
                    V1DForegroundService.ConnectStates.SecondWait -> {

                        if(it != BROADCAST_SECOND_SCAN)
                        {
                            Settings.vprint("Not SecondWait action, ignored", it)
                            return
                        }
                        V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.SecondEvent
                        false
                    }
                    //All other states ignore the callback.
                    else -> {
                        return
                    }
                }

                // Only the first result is used. A missing or empty list leaves device and rssi
                // null, so the logged name and the stored address fall back to empty strings.
                val scanResultList = intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
                val scanResult = scanResultList?.firstOrNull()

                val device = scanResult?.device
                val pairedDeviceAddress = if (device != null) device.address else ""
                val pairedDeviceName = if (device != null) device.name else ""
                val pairedRssi = scanResult?.rssi

                //Only update state when the app is running.
                val app = V1DriverAppInstance
                // The state change above has already happened whether or not the app is running.
                // Only the retry and MAC updates depend on this check.
                if (app != null) {
                    Settings.vprint("Callback Forwarded to Service", it)
                    // A delivered result resets the retry count to zero and rereads the
                    // shutdown-on-limit setting before the pending scan for this action is
                    // cancelled.
                    V1DriverApp.scanRetryCount = 0

                    V1DriverApp.scanRetryShutdownOnLimit = Settings.sharedInstance.backgroundBluetoothShutdownTriggerEnable
                    V1DriverApp.instance!!.cancelPendingIntentScan(it)
                    //Remember the MAC address of the scanned device.
                    Settings.sharedInstance.bluetoothMACAddress = pairedDeviceAddress
                }

                //Sleep event forced from Startup or Shutdown: the service is no longer bound.
                if (forcedSleepEvent)
                {
                    // forcedSleepEvent is true only when Startup or Shutdown was forced into SleepEvent.
                    V1DForegroundService.wasBound = false
                }

                // V1DriverAppInstance is read again rather than reusing app, so this branch
                // follows the field's value at this point.
                if(V1DriverAppInstance != null) {

                    val context = V1DriverAppInstance!!.applicationContext

                    // The notification shows the action with an "(event)" suffix in red, for
                    // example "V1 Loop Scan (event)".
                    V1DForegroundService.updateForegroundNotification( context, NotificationType.bt, "$it (event)", Color.RED)

                    Settings.vprint("handleBroadcastCallback called", it, scanResultList?.size.toString(), "$pairedDeviceName [${pairedDeviceAddress}] rssi:$pairedRssi")
                    // The whole intent is passed on, so the service gets the full result list
                    // rather than only the first result logged here. By this call,
                    // bluetoothConnectionState already holds the new event state.
                    V1DForegroundService.handleBroadcastCallback(intent)
                }
                else
                {
                    //App not running: keep the device for when it starts.
                    Settings.vprint("Saved device assuming V1DriverApp will start", it, scanResultList?.size.toString(), "$pairedDeviceName [${pairedDeviceAddress}] rssi:$pairedRssi")
                    // Each such broadcast overwrites the saved device, and a broadcast with no
                    // result stores null.
                    bluetoothLEBroadcastReceiverSleepDevice = device
                }
            }

        }
        else
        {
            // A broadcast with a null or empty action is dropped before any extra is read.
            Settings.vprint("Null or Empty intent.action, ignored")
            return
        }

    }
}
