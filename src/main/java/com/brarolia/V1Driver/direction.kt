/*
 * Enumerates the front, side and rear directions, plus a badDir value.
 */
package com.brarolia.V1Driver

enum class direction {
    front,
    side,
    rear,
    badDir
}
