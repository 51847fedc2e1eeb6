/*
 * Builds the ordered map points for a driver's trip, leaving out stops whose status is "absent",
 * and splits those points into overlapping batches.
 */
package com.taltetia.core

import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

object DriverMapPlan {
    fun coordinates(trip: JSONObject, school: JSONObject?): List<Pair<Double, Double>> {
        val stops = list(trip, "stops")
            .filter { str(it, "status") != "absent" }
            .mapNotNull(StudentLocations::coordinate)
        val schoolPoint = StudentLocations.coordinate(school)
        // A "retorno" trip starts at the school point and any other type ends there; the fold then
        // drops a point equal to the one before it.
        return (if (str(trip, "type") == "retorno") {
            listOfNotNull(schoolPoint) + stops
        } else {
            stops + listOfNotNull(schoolPoint)
        }).fold(mutableListOf<Pair<Double, Double>>()) { points, point ->
            if (points.lastOrNull() != point) points.add(point)
            points
        }
    }

    /**
     * Each batch shares one point with the next, so 49 points give two batches of 25, and a single
     * leftover point is dropped.
     */
    fun <T> batches(points: List<T>): List<List<T>> =
        points.windowed(size = 25, step = 24, partialWindows = true).filter { it.size > 1 }
}
