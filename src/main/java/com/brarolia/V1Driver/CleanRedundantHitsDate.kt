/*
 * Selector lambda returning the Double date field of a Location.
 */
package com.brarolia.V1Driver

val cleanRedundantHitsDate: (Location) -> Double = { it.date }
