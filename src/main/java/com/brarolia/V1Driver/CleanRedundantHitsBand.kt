/*
 * Selector lambda that reads the band field of a Location.
 */
package com.brarolia.V1Driver

val cleanRedundantHitsBand: (Location) -> Int = { it.band }
