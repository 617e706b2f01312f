/*
 * Enumerates laser and the ka, k, x and ku bands, plus badBand.
 */
package com.brarolia.V1Driver

enum class band {
    laser,
    ka,
    k,
    x,
    ku,
    badBand
}
