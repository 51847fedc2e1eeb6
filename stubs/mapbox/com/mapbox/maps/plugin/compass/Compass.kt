// Stand-in for the Mapbox Maps SDK compass plugin (not served here): the stand-in map draws no compass.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassSettings { var enabled = false }

private val settings = java.util.WeakHashMap<MapView, CompassSettings>()

val MapView.compass: CompassSettings get() = settings.getOrPut(this) { CompassSettings() }
