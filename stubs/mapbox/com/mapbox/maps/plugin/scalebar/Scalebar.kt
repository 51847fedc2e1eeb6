// Stand-in for the Mapbox Maps SDK scale bar plugin (not served here): the stand-in map draws no scale bar.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

class ScaleBarSettings { var enabled = false }

private val settings = java.util.WeakHashMap<MapView, ScaleBarSettings>()

val MapView.scalebar: ScaleBarSettings get() = settings.getOrPut(this) { ScaleBarSettings() }
