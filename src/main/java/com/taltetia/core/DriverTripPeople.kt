/*
 * Shows the trip's driver and vehicle as two rows, both read from nested objects inside the trip
 * JSON.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

/** Motorista e veículo da viagem. */
@Composable
internal fun ColumnScope.DriverTripPeople(trip: JSONObject) {
        ParentRow(TaltetiaIcons.person, str(obj(trip, "driver"), "name"), "Motorista") {}
        // The vehicle object is looked up twice: its model becomes the row's title and its plate
        // the secondary text.
        ParentRow(TaltetiaIcons.directionsBus, str(obj(trip, "vehicle"), "model"), str(obj(trip, "vehicle"), "plate")) {}
}
