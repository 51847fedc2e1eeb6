// Stand-in for the Mapbox Maps SDK gestures plugin (not served here): map click listeners only.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap

fun interface OnMapClickListener { fun onMapClick(point: Point): Boolean }

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
