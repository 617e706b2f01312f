/*
 * Holds a shared instance with an empty refreshSettings, and sharedInstance must be assigned
 * before it is read.
 */
package com.brarolia.V1Driver

class SettingsiCloudViewController {

    fun refreshSettings() {

    }

    companion object {
        lateinit var sharedInstance: SettingsiCloudViewController
    }
}
