/*
 * Shows one stop as a numbered student row; a tap selects that stop and switches the screen.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

class DriverFinishTripStopRow(
    private val model: TaltetiaModel,
    private val stop: JSONObject,
    private val stops: List<JSONObject>
) {
    @Composable
    fun ColumnScope.Content() {
        // Numbering starts at one; a stop that is not in stops gets number 0.
        DriverStudentRow(model, stop, stops.indexOf(stop) + 1) {
            model.selectedStopId = stop.optInt("id")
            // Only the status pending opens boarding; any other value opens delivery.
            model.screen = if (stop.str("status") == "pending") "boarding" else "delivery"
        }
    }
}
