/*
 * Shows a driver's trip on a Mapbox map inside Compose. The trip's stop and school coordinates
 * become points, and a road is fetched through them in batches and drawn as a polyline. Numbered
 * stop markers, a school pin and a van icon are added only after the map style has loaded.
 * DriverMap keeps one MapView for as long as it stays in the composition and ties it to the screen
 * lifecycle through MapLifecycle. It moves the camera with fit when the style loads, when the
 * route key changes and when the button is tapped.
 */
package com.taltetia.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.scalebar.scalebar
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.max

@Composable
fun DriverMap(trip: JSONObject, schools: List<JSONObject>, height: Int = 280, online: Boolean = true) {
    val context = LocalContext.current
    // Picks the first school whose id equals the trip's settings school_id, or null when none
    // matches.
    val school = schools.firstOrNull { it.optInt("id") == obj(trip, "settings").optInt("school_id") }
    val coordinates = DriverMapPlan.coordinates(trip, school)
    // Coordinates are (latitude, longitude) pairs, but Point.fromLngLat takes longitude first, so
    // the pair is swapped.
    val points = coordinates.map { Point.fromLngLat(it.second, it.first) }
    // The van position is used only while the trip status is "in_progress"; otherwise no van
    // marker is drawn and fit ignores it.
    val location = if (str(trip, "status") == "in_progress") StudentLocations.coordinate(trip.optJSONObject("location"))?.let { Point.fromLngLat(it.second, it.first) } else null
    // The van icon counts as current only when the position is recent and the device is online;
    // otherwise it is drawn at 0.6 opacity.
    val fresh = rememberPositionFresh(trip) && online
    // The key joins the trip id, type and every coordinate, so any change to them resets the
    // fetched road and its error flag and starts a new fetch and fit.
    val routeKey = "${trip.optInt("id")}:${str(trip, "type")}:${coordinates.joinToString()}"
    var road by remember(routeKey) { mutableStateOf<List<Point>>(emptyList()) }
    var roadError by remember(routeKey) { mutableStateOf(false) }
    // ready and mapError have no key because they describe the MapView, which outlives route
    // changes.
    var ready by remember { mutableStateOf(false) }
    var mapError by remember { mutableStateOf(false) }
    val map = remember { MapView(context, MapInitOptions(context, textureView = true)).apply { compass.enabled = false; scalebar.enabled = false } }
    val lines = remember(map) { map.annotations.createPolylineAnnotationManager() }
    val markers = remember(map) { map.annotations.createPointAnnotationManager() }
    val density = context.resources.displayMetrics.density
    // rememberUpdatedState lets the style-load callback, which is registered once, fit to the
    // latest points and location rather than those of the first composition.
    val fitAction = remember(points, location, map) { { fit(points, location, map) } }
    val currentFit by rememberUpdatedState(fitAction)
    LaunchedEffect(map) {
        map.mapboxMap.subscribeMapLoadingError { mapError = true }
        // A successful style load clears an earlier loading error and fits the camera.
        map.mapboxMap.loadStyle("mapbox://styles/mapbox/streets-v12") { ready = true; mapError = false; currentFit() }
    }
    // The road is cleared first, so a stale route never shows while a new one loads or while
    // offline; fewer than two points makes no request.
    LaunchedEffect(routeKey, online) {
        road = emptyList(); roadError = false
        if (online && points.size > 1) {
            try {
                // CancellationException is rethrown so that a restart on a new key is not reported
                // as an error. Any other failure sets roadError, and the stop markers still show.
                road = loadRoad(points, context.getString(R.string.mapbox_access_token))
            } catch (error: CancellationException) { throw error } catch (_: Exception) { roadError = true }
        }
    }
    // Refits the camera when the route changes while the style is already loaded.
    LaunchedEffect(routeKey, ready) { if (ready) fit(points, location, map) }
    // Rebuilds every annotation from scratch whenever one of its inputs changes, and does nothing
    // before the style is ready.
    LaunchedEffect(ready, road, location, fresh, routeKey) {
        if (!ready) return@LaunchedEffect
        lines.drawRoad(road, trip); markers.deleteAll()
        val annotations = mutableListOf<PointAnnotationOptions>()
        // The label uses the stop's position in the full list, so skipped absent stops keep their
        // gap. For example, if stop 1 is absent, the next stop is still labelled 2. Delivered
        // stops are drawn green.
        list(trip, "stops").forEachIndexed { index, stop ->
            StudentLocations.coordinate(stop)?.takeIf { str(stop, "status") != "absent" }?.let { (lat, lng) ->
                annotations += PointAnnotationOptions()
                    .withPoint(Point.fromLngLat(lng, lat))
                    .withIconImage(driverNumberMarker(index + 1, density, str(stop, "status") == "delivered"))
                    .withIconAnchor(IconAnchor.CENTER)
            }
        }
        // The school pin is anchored at its bottom edge, so its tip sits on the school's
        // coordinate.
        StudentLocations.coordinate(school)?.let { (lat, lng) ->
            annotations += PointAnnotationOptions().withPoint(Point.fromLngLat(lng, lat)).withIconImage(mapMarker("school", density)).withIconAnchor(IconAnchor.BOTTOM)
        }
        location?.let { annotations += PointAnnotationOptions().withPoint(it).withIconImage(mapMarker("van", density)).withIconOpacity(if (fresh) 1.0 else 0.6).withIconAnchor(IconAnchor.CENTER) }
        // Overlap and placement are ignored so that stops close together all stay visible.
        markers.iconAllowOverlap = true; markers.iconIgnorePlacement = true; markers.create(annotations)
    }
    MapLifecycle(map)
    Box(Modifier.fillMaxWidth().height(height.dp).background(Color(0xFFE9EDF0))) {
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
        // The spinner shows only while the style is loading and no loading error has been
        // reported.
        if (!ready && !mapError) CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.Center), strokeWidth = 2.dp)
        FilledIconButton(onClick = { fit(points, location, map) }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(36.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White, contentColor = blue)) { Icon(Icons.Rounded.School, "Centralizar a rota") }
        // Only one message shows, in this order of priority: map error, then no points, then road
        // failure.
        if (mapError || roadError || points.isEmpty()) Surface(Modifier.align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 35.dp), shape = RoundedCornerShape(10.dp), color = Color.White) { Text(if (mapError) "Não foi possível carregar o mapa." else if (points.isEmpty()) "Cadastre a localização das paradas e da escola." else "Traçado indisponível. Exibindo as paradas cadastradas.", Modifier.padding(10.dp), color = muted, fontSize = 11.sp) }
    }
}

/** Starts and stops [map] with the screen's lifecycle; destroys it when it leaves the composition. */
@Composable
internal fun MapLifecycle(map: MapView) {
    // The effect restarts if the lifecycle owner changes, which detaches the old observer and
    // destroys the map.
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(map, lifecycle) {
        val observer = LifecycleEventObserver { _, state -> when (state) { Lifecycle.Event.ON_START -> map.onStart(); Lifecycle.Event.ON_STOP -> map.onStop(); else -> Unit } }
        lifecycle.lifecycle.addObserver(observer); if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) map.onStart()
        // The map is stopped before it is destroyed.
        onDispose { lifecycle.lifecycle.removeObserver(observer); map.onStop(); map.onDestroy() }
    }
}

/** The road through [points], asked batch by batch; each later batch skips its first point when joined to the geometry so far. */
internal suspend fun loadRoad(points: List<Point>, token: String) = DriverMapPlan.batches(points).fold(emptyList<Point>()) { acc, batch ->
    val route = ParentRoads.load(batch, token)
    // Batches are requested one after another, and a failure in any batch propagates out, so no
    // partial road is returned. For example, routes of 5 and 4 points join into 8.
    acc + if (acc.isEmpty()) route.points else route.points.drop(1)
}

/** Clears the lines and draws [road] in the colour of the trip's type. */
internal fun PolylineAnnotationManager.drawRoad(road: List<Point>, trip: JSONObject) {
    // Old lines are always removed, so a road with fewer than two points leaves the map without
    // any line.
    deleteAll()
    if (road.size > 1) {
        // A wide white line is drawn first, then a narrower coloured line on top, which gives the
        // coloured route a white outline.
        create(PolylineAnnotationOptions().withPoints(road).withLineColor("#FFFFFF").withLineWidth(9.0))
        create(PolylineAnnotationOptions().withPoints(road).withLineColor(SchoolJourney.color(str(trip, "type"))).withLineWidth(5.0))
    }
}

/**
 * Centres on the average of the points and the van. The span is the larger of the latitude range
 * and the longitude range scaled by cos(latitude). Zoom is log2(360 / (3 × span)) clamped to 2–16,
 * so a span of 0.01 gives about 13.6. A single point, or a span below 0.0001, gets 15.5. An empty
 * list leaves the camera unchanged.
 */
internal fun fit(points: List<Point>, location: Point?, map: MapView) {
    val all = points + listOfNotNull(location)
    if (all.isEmpty()) return
    val latitude = all.map { it.latitude() }.average(); val longitude = all.map { it.longitude() }.average()
    val delta = maxOf(all.maxOf { it.latitude() } - all.minOf { it.latitude() }, (all.maxOf { it.longitude() } - all.minOf { it.longitude() }) * cos(PI * latitude / 180))
    val zoom = if (delta < 0.0001) 15.5 else log2(360.0 / max(delta * 3, 0.00001)).coerceIn(2.0, 16.0)
    map.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(longitude, latitude)).zoom(zoom).build())
}

private fun driverNumberMarker(number: Int, density: Float, completed: Boolean): Bitmap {
    // The bitmap is 34 dp square and the canvas is scaled by density, so the shapes below are
    // drawn in dp. At density 2 the bitmap is 68 px.
    val size = (34 * density).toInt(); val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); val canvas = Canvas(bitmap); canvas.scale(density, density)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG); paint.color = android.graphics.Color.WHITE; canvas.drawCircle(17f, 17f, 16f, paint)
    // A white circle of radius 16 around a coloured circle of radius 13 leaves a 3 dp white ring.
    paint.color = (if (completed) green else blue).toArgb(); canvas.drawCircle(17f, 17f, 13f, paint)
    paint.color = android.graphics.Color.WHITE; paint.textSize = 14f; paint.textAlign = Paint.Align.CENTER; paint.typeface = Typeface.DEFAULT_BOLD
    // A baseline at y 22 puts 14-unit bold digits roughly in the vertical centre of the 34-unit
    // circle.
    canvas.drawText(number.toString(), 17f, 22f, paint); return bitmap
}
