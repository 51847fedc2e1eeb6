// Stand-in for the Mapbox Maps SDK (com.mapbox.maps), which is not served here: a plain Android view with just the
// members the app calls. It keeps its camera, annotations and click listeners and draws them as plain shapes on a
// flat Web-Mercator plane (no tiles, no styles, no network).
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * textureView is stored but has no effect in this stub, unlike Mapbox, where it makes the map
 * render into a TextureView.
 */
class MapInitOptions(val context: Context, val textureView: Boolean = false)

class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun build() = CameraOptions(center, zoom)
    }
}

class MapboxMap internal constructor(private val view: MapView) {
    internal var center: Point = Point.fromLngLat(0.0, 0.0)
    internal var zoom = 0.0
    internal val clickListeners = mutableListOf<OnMapClickListener>()
    private val loadingErrors = mutableListOf<(String) -> Unit>()

    fun setCamera(camera: CameraOptions) { camera.center?.let { center = it }; camera.zoom?.let { zoom = it }; view.invalidate() }

    /** No style is fetched: the callback runs at once. */
    fun loadStyle(style: String, onStyleLoaded: () -> Unit = {}) { view.styleUri = style; onStyleLoaded() }

    /** Kept for the callers' shape; the stand-in never fails to load. */
    fun subscribeMapLoadingError(callback: (String) -> Unit) { loadingErrors += callback }
}

class MapView(context: Context, val options: MapInitOptions = MapInitOptions(context)) : FrameLayout(context) {
    val mapboxMap = MapboxMap(this)
    internal var styleUri = ""
    internal val pointManagers = mutableListOf<PointAnnotationManager>()
    internal val lineManagers = mutableListOf<PolylineAnnotationManager>()
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var downX = 0f
    private var downY = 0f

    init { setWillNotDraw(false); isClickable = true }

    /**
     * Empty bodies here, unlike Mapbox, where these start and pause the map's rendering.
     */
    fun onStart() {}
    fun onStop() {}
    fun onDestroy() { pointManagers.clear(); lineManagers.clear(); mapboxMap.clickListeners.clear() }

    private val worldSize get() = 512.0 * density * 2.0.pow(mapboxMap.zoom)

    private fun mercator(point: Point, world: Double): Pair<Double, Double> {
        val phi = point.latitude().coerceIn(-85.0511, 85.0511) * PI / 180.0
        return (point.longitude() + 180.0) / 360.0 * world to (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0 * world
    }

    private fun project(point: Point): Pair<Float, Float> {
        val world = worldSize; val (x, y) = mercator(point, world); val (cx, cy) = mercator(mapboxMap.center, world)
        return (x - cx + width / 2.0).toFloat() to (y - cy + height / 2.0).toFloat()
    }

    /** The geographic point under a pixel of this view, from the current camera. */
    internal fun pointAt(px: Float, py: Float): Point {
        val world = worldSize
        val (cx, cy) = mercator(mapboxMap.center, world)
        val x = cx + px - width / 2.0; val y = cy + py - height / 2.0
        val lng = x / world * 360.0 - 180.0
        val lat = atan(sinh(PI * (1.0 - 2.0 * y / world))) * 180.0 / PI
        return Point.fromLngLat(lng, lat)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.clipRect(0, 0, width, height); canvas.drawColor(Color.rgb(0xE9, 0xED, 0xF0))
        paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
        lineManagers.flatMap { it.lines }.forEach { line ->
            if (line.points.size < 2) return@forEach
            val path = Path(); line.points.map(::project).forEachIndexed { i, (x, y) -> if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
            paint.color = runCatching { Color.parseColor(line.lineColor) }.getOrDefault(Color.BLUE); paint.strokeWidth = (line.lineWidth * density).toFloat()
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        pointManagers.flatMap { it.points }.forEach { marker ->
            val bitmap = marker.iconImage ?: return@forEach
            val at = marker.point ?: return@forEach
            val (x, y) = project(at)
            paint.alpha = (marker.iconOpacity.coerceIn(0.0, 1.0) * 255).toInt()
            val top = if (marker.iconAnchor == IconAnchor.BOTTOM) y - bitmap.height else y - bitmap.height / 2f
            canvas.drawBitmap(bitmap, x - bitmap.width / 2f, top, paint)
            paint.alpha = 255
        }
    }

    /**
     * Only a tap within touch slop is handled, calling the click listeners; no drag or pinch moves
     * the camera, unlike Mapbox, whose gestures pan and zoom the map.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
            MotionEvent.ACTION_UP -> {
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                if (abs(event.x - downX) <= slop && abs(event.y - downY) <= slop) {
                    val point = pointAt(event.x, event.y)
                    mapboxMap.clickListeners.toList().any { it.onMapClick(point) }
                    performClick()
                }
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
