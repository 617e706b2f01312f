// Stand-in for the radar detector's library: its Bluetooth client, with no detector behind it.
package com.brarolia.V1Driver.ESPLibrary;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.brarolia.V1Driver.ESPLibrary.bluetooth.BluetoothDeviceBundle;
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType;
import com.brarolia.V1Driver.ESPLibrary.bluetooth.VRScanCallback;
import com.brarolia.V1Driver.ESPLibrary.constants.Devices;
import com.brarolia.V1Driver.ESPLibrary.constants.ESPLibraryLogController;
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A detector counts as present when Android's BluetoothAdapter is on and has a bonded device whose
 * name starts with "V1connection-" (the app's own test).
 * <ul>
 * <li>scanForDevices reports those devices on the main thread, to the VRScanCallback, or when a
 * PendingIntent is given, through it as an LE scan does; then onScanComplete after the given
 * seconds unless the scan was stopped.</li>
 * <li>startUpAsync connects to such a device and calls the named method of the given Context with
 * the ordinal of BluetoothScanConnectStatus. With a PendingIntent the device is first reported
 * through it and the connection waits for mExternalPendingIntentCallback.</li>
 * <li>Every reply goes by reflection to the named public method of its target, on a worker thread,
 * REPLY_DELAY_MS later.</li>
 * <li>It makes up no display frames and no alert tables: registerForDisplayData and
 * registerForAlertData only keep their target. Whoever plays the detector calls the app's
 * displayCallback and didReceiveAlertTable.</li>
 * <li>Of the values a detector reports, only those the app waits for before it goes on are
 * answered: user settings, serial number and the two versions, from the static fields below (plain
 * defaults a test may change). Speed and voltage requests go unanswered, as there is no source for
 * them, and readRemoteRssiForDevices gives 0, which the app reads as no reading.</li>
 * <li>Commands reach no detector; while not connected they are reported to the error handler.</li>
 * <li>ShutdownAsync drops the link and calls its method back; the client can scan and connect
 * again afterwards.</li>
 * </ul>
 */
public class ValentineClient {
    public enum BluetoothScanConnectStatus {
        CONNECTION_STATE_CONNECTED,
        CONNECTION_STATE_FAILURE,
        /** already connected */
        CHECK_CONNECTION_STATE_CONNECTED,
        /** the device was not found in time */
        CHECK_CONNECTION_STATE_FAILURE
    }

    public static UserSettings userSettings = new UserSettings();
    public static String serialNumber = "000000";
    /** Equal to the lowest versions the app accepts without a warning. */
    public static String v1Version = "V3.8940";
    public static String connectionVersion = "L1.0010";

    public static final long REPLY_DELAY_MS = 200;

    private static final String TAG = "ValentineClient";
    private static final String NAME_PREFIX = "V1connection-";
    private static HandlerThread linkThread;

    private static final class Callback {
        final Object target;
        final String method;

        Callback(Object target, String method) {
            this.target = target;
            this.method = method;
        }
    }

    private final Context context;
    private final Handler link = new Handler(linkLooper());
    private final Handler scan = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile int scanId;
    private volatile Callback errorHandler;
    private volatile Callback displayData;
    private volatile Callback alertData;
    // a connection waiting for its device to come back through the PendingIntent
    private BluetoothDevice awaited;
    private Callback awaitedResult;

    /** displayTimeoutSecs and macAddress are not used by the stand-in. */
    public ValentineClient(Context context, int displayTimeoutSecs, ConnectionType connectionType, String macAddress) {
        this.context = context;
    }

    private static synchronized Looper linkLooper() {
        if (linkThread == null || !linkThread.isAlive()) {
            linkThread = new HandlerThread(TAG);
            linkThread.start();
        }
        return linkThread.getLooper();
    }

    public static boolean checkBluetoothLESupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** The bonded devices named as a detector, or null without a working adapter. */
    private static List<BluetoothDevice> pairedDetectors() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null || !adapter.isEnabled()) return null;
            List<BluetoothDevice> found = new ArrayList<>();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (name != null && name.trim().startsWith(NAME_PREFIX)) found.add(device);
            }
            return found;
        } catch (SecurityException e) {
            Log.e(TAG, "Bluetooth not permitted", e);
            return null;
        }
    }

    private static boolean isPairedDetector(BluetoothDevice device) {
        List<BluetoothDevice> found = pairedDetectors();
        if (found == null) return false;
        for (BluetoothDevice paired : found) {
            if (paired.getAddress().equals(device.getAddress())) return true;
        }
        return false;
    }

    /** Calls the public method of that name and argument count; its exceptions are thrown on. */
    private static void call(Object target, String method, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.invoke(target, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new RuntimeException(cause);
                }
                return;
            }
        }
        Log.e(TAG, "No method " + method + " on " + target.getClass().getName());
    }

    private void reply(final Object target, final String method, final Object... args) {
        link.postDelayed(() -> call(target, method, args), REPLY_DELAY_MS);
    }

    private void report(Callback result, BluetoothScanConnectStatus status) {
        call(result.target, result.method, status.ordinal());
    }

    /** True when connected; otherwise the failure goes to the log and the error handler. */
    private boolean write(String what) {
        if (connected) return true;
        if (ESPLibraryLogController.LOG_WRITE_ERROR) Log.e(TAG, "Not connected, " + what + " not sent");
        Callback handler = errorHandler;
        if (handler != null) reply(handler.target, handler.method, "Not connected, " + what + " not sent");
        return false;
    }

    // ------------------------------------------------------------------ scanning

    public boolean scanForDevices(final ConnectionType connectionType, final VRScanCallback callback, int seconds, final PendingIntent pendingIntent) {
        final List<BluetoothDevice> found = pairedDetectors();
        if (found == null) return false;
        stopScanningForDevices(pendingIntent != null);
        final int id = scanId;
        scan.post(() -> {
            if (pendingIntent != null) {
                if (!found.isEmpty()) sendScanResults(pendingIntent, found);
                return;
            }
            for (BluetoothDevice device : found) {
                if (id != scanId) return;
                callback.onDeviceFound(new BluetoothDeviceBundle(device, 0), connectionType);
            }
        });
        if (seconds > 0) {
            scan.postDelayed(() -> {
                if (id == scanId) callback.onScanComplete(connectionType);
            }, seconds * 1000L);
        }
        return true;
    }

    public void stopScanningForDevices(boolean usingPendingIntents) {
        scanId++;
        scan.removeCallbacksAndMessages(null);
    }

    private void sendScanResults(PendingIntent pendingIntent, List<BluetoothDevice> devices) {
        ArrayList<ScanResult> results = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            results.add(new ScanResult(device, null, 0, SystemClock.elapsedRealtimeNanos()));
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        fillIn.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Scan PendingIntent cancelled");
        }
    }

    // ------------------------------------------------------------------ connecting

    /**
     * 0 already connected, 1 no device, 2 LE not supported, 3 no callback method or object,
     * 4 no connection type, 5 connecting, 6 connecting once the device comes back through
     * pendingIntent (and mExternalPendingIntentCallback).
     */
    public int startUpAsync(final BluetoothDevice device, ConnectionType connectionType, String method, Context target, PendingIntent pendingIntent, final int timeoutMs) {
        if (device == null) return 1;
        if (method == null || target == null) return 3;
        if (connectionType == null) return 4;
        if (connectionType == ConnectionType.V1Connection_LE && !checkBluetoothLESupport(target)) return 2;
        if (connected) return 0;
        final Callback result = new Callback(target, method);
        if (pendingIntent == null) {
            link.postDelayed(() -> connect(device, result, timeoutMs), REPLY_DELAY_MS);
            return 5;
        }
        synchronized (this) {
            awaited = device;
            awaitedResult = result;
        }
        link.postDelayed(() -> {
            synchronized (this) {
                if (awaited != device) return;
                awaited = null;
            }
            report(result, BluetoothScanConnectStatus.CHECK_CONNECTION_STATE_FAILURE);
        }, timeoutMs);
        link.post(() -> {
            if (isPairedDetector(device)) {
                List<BluetoothDevice> found = new ArrayList<>();
                found.add(device);
                sendScanResults(pendingIntent, found);
            }
        });
        return 6;
    }

    /** The scan result the PendingIntent of startUpAsync brought back; connects to its device. */
    public void mExternalPendingIntentCallback(ScanResult scanResult) {
        final Callback result;
        final BluetoothDevice device;
        synchronized (this) {
            if (awaited == null || !awaited.getAddress().equals(scanResult.getDevice().getAddress())) return;
            device = awaited;
            result = awaitedResult;
            awaited = null;
        }
        link.postDelayed(() -> connect(device, result, 0), REPLY_DELAY_MS);
    }

    private void connect(BluetoothDevice device, final Callback result, int timeoutMs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            report(result, BluetoothScanConnectStatus.CONNECTION_STATE_FAILURE);
        } else if (!isPairedDetector(device)) {
            link.postDelayed(() -> report(result, BluetoothScanConnectStatus.CHECK_CONNECTION_STATE_FAILURE), timeoutMs);
        } else {
            connected = true;
            report(result, BluetoothScanConnectStatus.CONNECTION_STATE_CONNECTED);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Drops the link and anything still pending, then calls method on target. */
    public void ShutdownAsync(String method, Object target) {
        connected = false;
        stopScanningForDevices(false);
        synchronized (this) {
            awaited = null;
        }
        link.removeCallbacksAndMessages(null);
        reply(target, method);
    }

    // ------------------------------------------------------------------ callbacks

    public void setErrorHandler(Object target, String method) {
        errorHandler = new Callback(target, method);
    }

    public void registerForDisplayData(Object target, String method) {
        displayData = new Callback(target, method);
    }

    public void registerForAlertData(Object target, String method) {
        alertData = new Callback(target, method);
    }

    public void clearAllCallbacks() {
        errorHandler = null;
        displayData = null;
        alertData = null;
    }

    // ------------------------------------------------------------------ requests

    public void getUserSettings(Object target, String method) {
        if (write("user settings request")) reply(target, method, userSettings);
    }

    public void getV1SerialNumber(Object target, String method) {
        if (write("serial number request")) reply(target, method, serialNumber);
    }

    public void getV1Version(Object target, String method) {
        if (write("version request")) reply(target, method, v1Version);
    }

    /** V1CONNECT is the only device there is to ask. */
    public void getVersion(Object target, String method, Devices device) {
        if (write("version request")) reply(target, method, connectionVersion);
    }

    public void getVehicleSpeed(Object target, String method) {
        write("speed request");
    }

    public void getBatteryVoltage(Object target, String method) {
        write("voltage request");
    }

    public double readRemoteRssiForDevices() {
        return 0;
    }

    // ------------------------------------------------------------------ commands

    public void sendAlertData(boolean on) {
        write("alert data request");
    }

    public void mute(boolean on) {
        write("mute");
    }

    public void turnMainDisplayOnOff(boolean on) {
        write("display on/off");
    }

    public void changeMode(byte mode) {
        write("mode change");
    }

    public void setOverrideThumbwheel(byte speed) {
        write("thumbwheel override");
    }
}
