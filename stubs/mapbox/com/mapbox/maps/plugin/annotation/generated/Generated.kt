// Stand-in for the Mapbox Maps SDK point and polyline annotations (not served here): managers keep the options they
// are given and the stand-in MapView draws them.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PointAnnotationOptions {
    var point: Point? = null
        private set
    var iconImage: Bitmap? = null
        private set
    var iconAnchor = IconAnchor.CENTER
        private set
    var iconOpacity = 1.0
        private set
    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(image: Bitmap) = apply { iconImage = image }
    fun withIconAnchor(anchor: IconAnchor) = apply { iconAnchor = anchor }
    fun withIconOpacity(opacity: Double) = apply { iconOpacity = opacity }
}

class PolylineAnnotationOptions {
    var points: List<Point> = emptyList()
        private set
    var lineColor = "#000000"
        private set
    var lineWidth = 1.0
        private set
    fun withPoints(points: List<Point>) = apply { this.points = points.toList() }
    fun withLineColor(color: String) = apply { lineColor = color }
    fun withLineWidth(width: Double) = apply { lineWidth = width }
}

class PointAnnotationManager internal constructor(private val plugin: AnnotationPlugin) {
    internal val points = mutableListOf<PointAnnotationOptions>()
    var iconAllowOverlap: Boolean? = null
    var iconIgnorePlacement: Boolean? = null
    /**
     * create returns nothing in this stub, unlike the Mapbox SDK, whose create returns the new
     * PointAnnotation and whose list overload returns a list.
     */
    fun create(options: PointAnnotationOptions) { points += options; plugin.mapView.invalidate() }
    fun create(options: List<PointAnnotationOptions>) { points += options; plugin.mapView.invalidate() }
    fun deleteAll() { points.clear(); plugin.mapView.invalidate() }
}

class PolylineAnnotationManager internal constructor(private val plugin: AnnotationPlugin) {
    internal val lines = mutableListOf<PolylineAnnotationOptions>()
    /**
     * Returns nothing here, unlike the Mapbox SDK, which returns the new PolylineAnnotation.
     */
    fun create(options: PolylineAnnotationOptions) { lines += options; plugin.mapView.invalidate() }
    fun deleteAll() { lines.clear(); plugin.mapView.invalidate() }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager =
    PointAnnotationManager(this).also { mapView.pointManagers += it }

fun AnnotationPlugin.createPolylineAnnotationManager(): PolylineAnnotationManager =
    PolylineAnnotationManager(this).also { mapView.lineManagers += it }
