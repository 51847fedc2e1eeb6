/*
 * Renders two summary rows for a trip, counting occurrence events and absent stops by scanning
 * both lists on each recomposition.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

/** Contagem de ocorrências e ausências da viagem. */
@Composable
internal fun ColumnScope.DriverTripCounts(
    events: List<JSONObject>,
    stops: List<JSONObject>,
) {
        // The label text is fixed in the plural, so an empty list shows 0 and a single match still
        // reads as plural.
        ParentRow(TaltetiaIcons.flag, "${events.count { str(it, "type") == "occurrence" }} ocorrências", "Registradas nesta viagem") {}
        ParentRow(TaltetiaIcons.shield, "${stops.count { str(it, "status") == "absent" }} ausências", "Paradas dispensadas") {}
}
