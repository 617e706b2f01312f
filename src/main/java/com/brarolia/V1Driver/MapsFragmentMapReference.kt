package com.brarolia.V1Driver

// Reference to the map property, used when the fragment is destroyed
internal fun MapsFragment.mMapReference() = this::mMap
