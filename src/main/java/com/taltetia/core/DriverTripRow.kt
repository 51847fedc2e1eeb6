/*
 * Renders one tappable driver trip entry from a trip JSON object, with date, name, start time and
 * stop count on the left and a status badge and chevron on the right. Tapping records the trip id
 * and sets model.screen to "trip_summary", so navigation happens by changing those two model
 * fields.
 */
package com.taltetia.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
private fun ColumnScope.DriverTripRow(model: TaltetiaModel, trip: JSONObject) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                // optInt gives 0 when "id" is missing.
                model.selectedTripId = trip.optInt("id")
                model.screen = "trip_summary"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) makes this column fill the leftover width, pushing the status column to the
        // right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(driverDate(str(trip, "scheduled_date")), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(str(trip, "name"), color = muted, fontSize = 12.sp)
            // take(5) keeps the first five characters, so "08:30:00" with three stops shows "08:30
            // · 3 paradas".
            Text(
                str(trip, "start_time").take(5) + " · " + list(trip, "stops").size + " paradas",
                color = muted,
                fontSize = 11.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Only "completed" is green; every other status, empty included, is blue.
            Status(statusLabel(str(trip, "status")), if (str(trip, "status") == "completed") "green" else "blue")
            Icon(TaltetiaIcons.chevronRight, null, Modifier
                .padding(top = 10.dp)
                .size(17.dp),
            )
        }
    }
}
