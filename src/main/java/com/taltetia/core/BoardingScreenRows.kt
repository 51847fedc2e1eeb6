/*
 * Shows the boarding place beside the student's school, a divider, then the stop's scheduled time,
 * as two rows whose tap handlers do nothing.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun ColumnScope.BoardingScreenRows(trip: JSONObject, stop: JSONObject, student: JSONObject) {
    // Return trips show fixed school-boarding text instead of the stop address.
    ParentRow(
        TaltetiaIcons.pin,
        if (str(trip, "type") == "retorno") "Embarque na escola" else str(stop, "address"),
        str(student, "school_name"),
        onClick = {}
    )
    HorizontalDivider(color = line)
    // take(5) turns "07:30:00" into "07:30", and shorter strings pass through unchanged.
    ParentRow(TaltetiaIcons.schedule, str(stop, "scheduled_time").take(5), "Horário da parada", onClick = {})
}
