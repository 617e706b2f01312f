/*
 * Enumerates the five notification kinds, referred to by their names.
 */
package com.brarolia.V1Driver

enum class NotificationType {
    bt,alert,message,off,trig
}
