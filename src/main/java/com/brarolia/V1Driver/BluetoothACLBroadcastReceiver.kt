/*
 * Holds no state: each broadcast is passed on unchanged, together with the receiving context, to
 * onBluetoothReceive on the current V1DriverApp.instance, which is read afresh for every
 * broadcast.
 */
package com.brarolia.V1Driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Bluetooth ACL receiver registered by V1DTriggerService. It hands each broadcast to the app's
 * shared Bluetooth handler; with no app instance there is nothing to hand it to, so it is dropped.
 */
class BluetoothACLBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        V1DriverApp.instance?.onBluetoothReceive(context, intent)
    }
}
