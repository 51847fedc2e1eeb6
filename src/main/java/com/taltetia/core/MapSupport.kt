/*
 * Draws the map a parent sees while following a trip or editing a student's address, and supplies
 * the helpers it uses. Coordinates from JSON records are checked by StudentLocations, marker
 * bitmaps come from mapMarker, and the road geometry is fetched in the background and then drawn
 * as a line. ParentMap keeps the road, an error flag and a style-ready flag in Compose state, and
 * its effects run in order: the style loads, the road is fetched, the camera fits the route, and
 * annotations are redrawn. Van freshness compares the position timestamp to a clock that ticks
 * every five seconds.
 */
package com.taltetia.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.scalebar.scalebar
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.abs

object StudentLocations {
    /** (latitude, longitude) of a record, or null when either is missing, not a number or both are 0. */
    fun coordinate(o: JSONObject?): Pair<Double, Double>? {
        // optDouble gives NaN for a missing or non-numeric field, so only a null record returns
        // here; the NaN checks below catch the rest.
        val lat = o?.optDouble("latitude") ?: return null; val lng = o.optDouble("longitude")
        // Values outside the valid ranges are also rejected, so 91.0 latitude or 181.0 longitude
        // gives null just like a 0,0 pair.
        return if (lat.isNaN() || lng.isNaN() || (lat == 0.0 && lng == 0.0) || abs(lat) > 90 || abs(lng) > 180) null else lat to lng
    }
}

object SchoolJourney {
    fun color(type: String): String = if (type == "retorno") "#E8590C" else "#355CFA"
}

object ParentRoads {
    class Road(val points: List<Point>)

    /** The road through the points, from the directions service at `TaltetiaModel.apiBase`. */
    suspend fun load(points: List<Point>, token: String): Road = withContext(Dispatchers.IO) {
        /**
         * Points are sent as "lng,lat" joined by semicolons, e.g. two points give
         * "-46.6,-23.5;-46.7,-23.6". The token is appended only when it is not blank.
         */
        val query = points.joinToString(";") { "${it.longitude()},${it.latitude()}" } + if (token.isBlank()) "" else "&access_token=" + URLEncoder.encode(token, "UTF-8")
        val connection = URL("${TaltetiaModel.apiBase}/directions?points=$query").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000; connection.readTimeout = 15_000
            // Any status outside 2xx throws, so the caller sees a failure rather than an empty
            // road.
            if (connection.responseCode !in 200..299) throw IOException("Traçado indisponível (${connection.responseCode})")
            val line = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optJSONArray("points") ?: JSONArray()
            // Entries that are not arrays or have fewer than two numbers are dropped. Each
            // remaining entry is read as [lng, lat].
            Road((0 until line.length()).mapNotNull { i -> line.optJSONArray(i)?.takeIf { it.length() >= 2 }?.let { Point.fromLngLat(it.getDouble(0), it.getDouble(1)) } })
        } finally { connection.disconnect() }
    }
}

/** A position is fresh within 2 minutes of its capture (or report, when the capture time is missing), either side for clock skew. */
fun positionFresh(location: JSONObject?, nowMillis: Long = System.currentTimeMillis()): Boolean {
    // captured_at wins, and reported_at is used only when captured_at is blank. A null location or
    // two blank stamps leave an empty string, which fails both parses.
    val stamp = location?.let { str(it, "captured_at").ifBlank { str(it, "reported_at") } }.orEmpty()
    // Offset timestamps are tried first, then plain UTC instants, and anything unparseable counts
    // as stale.
    val at = runCatching { OffsetDateTime.parse(stamp).toInstant() }.recoverCatching { Instant.parse(stamp) }.getOrNull() ?: return false
    // The absolute difference makes future stamps count too. With now at 12:00:00, a stamp of
    // 11:58:01 or 12:01:59 is fresh, and one of 11:57:59 is not.
    return abs(nowMillis - at.toEpochMilli()) <= 120_000L
}

/** Whether the trip's last position is fresh, re-checked every 5 seconds as time passes. */
@Composable
fun rememberPositionFresh(trip: JSONObject): Boolean {
    // Only this tick changes between recompositions, so freshness can lapse without the trip JSON
    // changing.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop lives as long as the composable and is cancelled when it leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(5_000); now = System.currentTimeMillis() } }
    return positionFresh(trip.optJSONObject("location"), now)
}

/** Plain marker images: "school" (square with a roof), "van" (rounded bus), "home" (house), anything else a pin dot. */
fun mapMarker(kind: String, density: Float): Bitmap {
    // Drawing uses a 36-unit square scaled by density, so at density 2.0 the bitmap is 72 by 72
    // pixels and every coordinate below doubles.
    val size = (36 * density).toInt(); val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); val canvas = Canvas(bitmap); canvas.scale(density, density)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG); val white = android.graphics.Color.WHITE
    when (kind) {
        "school", "home" -> {
            val roof = Path().apply { moveTo(18f, 3f); lineTo(33f, 16f); lineTo(3f, 16f); close() }
            // The white shapes are drawn slightly larger than the coloured ones, leaving a white
            // outline. The copy Path(roof) keeps this offset off the original roof.
            paint.color = white; canvas.drawPath(Path(roof).apply { offset(0f, -1f) }, paint); canvas.drawRect(5f, 14f, 31f, 35f, paint)
            // This offset moves the original roof itself, 1.5 units below where it started.
            paint.color = android.graphics.Color.parseColor(if (kind == "school") "#E8590C" else "#16894E"); canvas.drawPath(roof.apply { offset(0f, 1.5f) }, paint); canvas.drawRect(7.5f, 16f, 28.5f, 33f, paint)
            // The white door is painted last so it sits on top of the coloured body.
            paint.color = white; canvas.drawRect(15f, 23f, 21f, 33f, paint)
        }
        "van" -> {
            paint.color = white; canvas.drawRoundRect(RectF(1f, 5f, 35f, 31f), 8f, 8f, paint)
            paint.color = android.graphics.Color.parseColor("#FFC400"); canvas.drawRoundRect(RectF(3.5f, 7.5f, 32.5f, 28.5f), 6f, 6f, paint)
            paint.color = android.graphics.Color.parseColor("#1F2A44"); canvas.drawRect(7f, 10.5f, 29f, 17f, paint); canvas.drawCircle(11f, 25f, 2.5f, paint); canvas.drawCircle(25f, 25f, 2.5f, paint)
        }
        else -> {
            paint.color = white; canvas.drawCircle(18f, 18f, 12f, paint)
            paint.color = android.graphics.Color.parseColor("#355CFA"); canvas.drawCircle(18f, 18f, 9f, paint)
        }
    }
    return bitmap
}

/**
 * DriverMap's twin for the parent's tracking and the address fields: the trip's road, stops, school and van, plus the
 * editable student's point (a house) and taps on the map reported as a point.
 */
@Composable
fun ParentMap(
    trip: JSONObject,
    schools: List<JSONObject>,
    height: Int = 280,
    online: Boolean = true,
    editableStudent: JSONObject? = null,
    onMapTap: ((Point) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The trip's school is the one whose id matches the trip settings' school_id, and it is null
    // when nothing matches.
    val school = schools.firstOrNull { it.optInt("id") == obj(trip, "settings").optInt("school_id") }
    val coordinates = DriverMapPlan.coordinates(trip, school)
    // Coordinates are taken as (latitude, longitude) pairs and swapped into Mapbox's
    // longitude-first points.
    val points = coordinates.map { Point.fromLngLat(it.second, it.first) }
    val home = StudentLocations.coordinate(editableStudent)?.let { (lat, lng) -> Point.fromLngLat(lng, lat) }
    // The van is shown only while the trip status is "in_progress".
    val location = if (str(trip, "status") == "in_progress") StudentLocations.coordinate(trip.optJSONObject("location"))?.let { (lat, lng) -> Point.fromLngLat(lng, lat) } else null
    // Offline always counts as stale, whatever the timestamp says.
    val fresh = rememberPositionFresh(trip) && online
    // Changing the trip, its type or any stop coordinate gives a new key, which resets road and
    // roadError and restarts the effects keyed on it.
    val routeKey = "${trip.optInt("id")}:${str(trip, "type")}:${coordinates.joinToString()}"
    var road by remember(routeKey) { mutableStateOf<List<Point>>(emptyList()) }
    var roadError by remember(routeKey) { mutableStateOf(false) }
    // The flag is not keyed, so it stays true once the style has loaded for this map.
    var ready by remember { mutableStateOf(false) }
    // The click listener is registered only once, so it reads the latest handler through this
    // state.
    val tap by rememberUpdatedState(onMapTap)
    val map = remember {
        MapView(context, MapInitOptions(context, textureView = true)).apply {
            compass.enabled = false; scalebar.enabled = false
            // The click is consumed only when a tap handler exists; otherwise the map handles it
            // as usual.
            mapboxMap.addOnMapClickListener { point -> tap?.invoke(point); tap != null }
        }
    }
    // Both managers are created once per MapView, and every redraw reuses them.
    val lines = remember(map) { map.annotations.createPolylineAnnotationManager() }
    val markers = remember(map) { map.annotations.createPointAnnotationManager() }
    val density = context.resources.displayMetrics.density
    val stops = list(trip, "stops")
    LaunchedEffect(map) { map.mapboxMap.loadStyle("mapbox://styles/mapbox/streets-v12") { ready = true } }
    LaunchedEffect(routeKey, online) {
        road = emptyList(); roadError = false
        // The road is fetched only when online and with stops and at least two points. A single
        // point leaves road empty and draws no line.
        if (online && stops.isNotEmpty() && points.size > 1) {
            try {
                road = loadRoad(points, context.getString(R.string.mapbox_access_token))
            } catch (error: CancellationException) { throw error } catch (_: Exception) { roadError = true }
        }
    }
    // The camera follows the route and the edited point, not each new van position.
    LaunchedEffect(routeKey, home, ready) {
        // The van position is used for framing only when there are no route points and no home.
        // Otherwise the map would move on each van update.
        if (ready) fitCamera(points + listOfNotNull(home) + (if (points.isEmpty() && home == null) listOfNotNull(location) else emptyList()), map, schools)
    }
    LaunchedEffect(ready, road, location, fresh, home, routeKey) {
        // Annotation managers are drawn only after the style has loaded.
        if (!ready) return@LaunchedEffect
        // All markers are cleared and rebuilt, so every run reflects the current stops, school,
        // home and van.
        lines.drawRoad(road, trip); markers.deleteAll()
        val annotations = mutableListOf<PointAnnotationOptions>()
        // Absent stops are hidden, and delivered stops stay visible at half opacity.
        stops.filter { str(it, "status") != "absent" }.forEach { stop ->
            StudentLocations.coordinate(stop)?.let { (lat, lng) -> annotations += PointAnnotationOptions().withPoint(Point.fromLngLat(lng, lat)).withIconImage(mapMarker("stop", density)).withIconOpacity(if (str(stop, "status") == "delivered") 0.5 else 1.0).withIconAnchor(IconAnchor.CENTER) }
        }
        StudentLocations.coordinate(school)?.let { (lat, lng) -> annotations += PointAnnotationOptions().withPoint(Point.fromLngLat(lng, lat)).withIconImage(mapMarker("school", density)).withIconAnchor(IconAnchor.BOTTOM) }
        home?.let { annotations += PointAnnotationOptions().withPoint(it).withIconImage(mapMarker("home", density)).withIconAnchor(IconAnchor.BOTTOM) }
        // A stale van is drawn at 0.6 opacity instead of being hidden.
        location?.let { annotations += PointAnnotationOptions().withPoint(it).withIconImage(mapMarker("van", density)).withIconOpacity(if (fresh) 1.0 else 0.6).withIconAnchor(IconAnchor.CENTER) }
        // Overlap is allowed so that close markers, such as the van at a stop, are all drawn.
        markers.iconAllowOverlap = true; markers.iconIgnorePlacement = true; markers.create(annotations)
    }
    MapLifecycle(map)
    Box(Modifier.fillMaxWidth().height(height.dp).background(Color(0xFFE9EDF0))) {
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
        // The banner shows only when the fetch failed and no road is drawn.
        if (roadError && road.isEmpty()) Surface(Modifier.align(Alignment.BottomCenter).padding(12.dp), shape = RoundedCornerShape(10.dp), color = Color.White) {
            Text("Traçado indisponível. Exibindo as paradas cadastradas.", Modifier.padding(10.dp), color = muted, fontSize = 11.sp)
        }
    }
}

/** Centres on the points with a zoom that fits them; with none, on the first located school or else on Brazil. */
private fun fitCamera(points: List<Point>, map: MapView, schools: List<JSONObject>) {
    // With no points, only the first school that has valid coordinates is used.
    val all = points.ifEmpty { listOfNotNull(schools.firstNotNullOfOrNull(StudentLocations::coordinate)?.let { (lat, lng) -> Point.fromLngLat(lng, lat) }) }
    if (all.isEmpty()) map.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(-47.93, -15.78)).zoom(3.0).build()) else fit(all, null, map)
}
