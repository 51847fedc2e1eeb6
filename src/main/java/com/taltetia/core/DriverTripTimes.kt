/*
 * Shows a trip's scheduled date, start time and end time as three rows, with a text placeholder
 * wherever a timestamp is still blank.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

/** Data, início e término da viagem. */
@Composable
internal fun ColumnScope.DriverTripTimes(trip: JSONObject) {
        // The scheduled date is shown only in the form driverDate returns, with no blank check.
        ParentRow(TaltetiaIcons.calendarMonth, driverDate(str(trip, "scheduled_date")), "Data") {}
        ParentRow(
            TaltetiaIcons.schedule,
            str(trip, "started_at").takeIf { it.isNotBlank() }?.let { timeLabel(it) } ?: "Não iniciado",
            "Início",
        ) {}
        ParentRow(
            TaltetiaIcons.schedule,
            str(trip, "finished_at").takeIf { it.isNotBlank() }?.let { timeLabel(it) } ?: "Não finalizado",
            "Término",
        ) {}
}
