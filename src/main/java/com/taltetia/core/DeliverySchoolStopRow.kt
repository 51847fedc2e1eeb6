/*
 * Renders a checkbox beside a school stop's student row and keeps the caller's selectedSchoolStops
 * list of stop ids in step with it. Because the list is snapshot state, adding or removing an id
 * recomposes the composables that read it.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
fun ColumnScope.DeliverySchoolStopRow(
    selectedSchoolStops: SnapshotStateList<Int>,
    schoolStop: JSONObject,
    model: TaltetiaModel
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // optInt gives 0 when "id" is missing or not numeric, so all such stops share one
        // selection entry.
        val selected = selectedSchoolStops.contains(schoolStop.optInt("id"))
        Checkbox(
            checked = selected,
            onCheckedChange = { checked ->
                val id = schoolStop.optInt("id")
                if (checked) selectedSchoolStops.add(id) else selectedSchoolStops.remove(id)
            }
        )
        // weight(1f) lets the student row take the width the checkbox leaves.
        Box(Modifier.weight(1f)) { DriverStudentRow(model, schoolStop) }
    }
}
