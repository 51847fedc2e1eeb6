/*
 * Pure helpers over a trip's JSON stops. Stops that are pending or boarded count as open, and
 * stops that are delivered or absent count as done. canFinish and schoolDropoffs also check queued
 * records, so actions not yet sent can block finishing a trip or remove stops from the drop-off
 * list.
 */
package com.taltetia.core

import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

object DriverFlow {
    fun completed(stops: List<JSONObject>): Int =
        stops.count { it.str("status") in listOf("delivered", "absent") }

    /**
     * True only when no records are queued and no stop is open; for example, a single boarded stop
     * keeps it false.
     */
    fun canFinish(trip: JSONObject, queueCount: Int): Boolean =
        trip.str("status") == "in_progress" && queueCount == 0 &&
            trip.list("stops").none { it.str("status") in listOf("pending", "boarded") }

    /**
     * Any pending stop wins over every boarded one, whatever the list order; returns null when
     * neither exists.
     */
    fun nextStop(trip: JSONObject): JSONObject? =
        trip.list("stops").firstOrNull { it.str("status") == "pending" } ?:
        trip.list("stops").firstOrNull { it.str("status") == "boarded" }

    /** A queued record that settles the stop (a queued boarding still leaves it to deliver). */
    fun hasQueuedStop(entries: List<JSONObject>, stopId: Int): Boolean =
        entries.any { it.str("action") != "board_student" && it.obj("data").optInt("stop_id") == stopId }

    /**
     * Returns an empty list unless the trip is in progress and of type "ida"; otherwise returns
     * the ids of boarded stops that are among the selected ids.
     */
    fun schoolDropoffs(
        trip: JSONObject,
        selected: List<Int>,
        entries: List<JSONObject>,
    ): List<Int> =
        if (trip.str("status") != "in_progress" || trip.str("type") != "ida") emptyList() else
            trip.list("stops")
                .filter {
                    // A stop whose outcome is already queued is skipped.
                    it.str("status") == "boarded" && it.optInt("id") in selected &&
                        !hasQueuedStop(entries, it.optInt("id"))
                }
                .map { it.optInt("id") }

    /**
     * For example, 3 done out of 4 stops gives 0.75; an empty list returns 0 rather than the NaN
     * of 0f/0f.
     */
    fun progress(stops: List<JSONObject>): Float =
        if (stops.isEmpty()) 0f else completed(stops).toFloat() / stops.size.toFloat()
}
