/*
 * Base for recorded payloads, which must supply a typed copy through clone_2.
 */
package com.brarolia.V1Driver

abstract class RecorderEventCloneable() : Cloneable {
    abstract fun clone_2() : RecorderEventCloneable
}
