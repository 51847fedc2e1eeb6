// Stand-in for the Mapbox Maps SDK annotation plugin (not served here): the entry to a map's annotation managers.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

class AnnotationPlugin internal constructor(val mapView: MapView)

val MapView.annotations: AnnotationPlugin get() = AnnotationPlugin(this)
