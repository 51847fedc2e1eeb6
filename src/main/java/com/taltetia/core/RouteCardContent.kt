/*
 * Renders one route as a card inside a Compose column, reading every value from the route's JSON
 * object. A header row shows the name, an active/suspended status and an edit icon, followed by
 * weekday chips, start time with direction, school name, plate and stop count. The school name is
 * looked up in the model's snapshot by the route's school_id. Both the icon and the text button do
 * the same thing: they set model.editId to the route id and then set model.screen to "route_form".
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taltetia.platform.list
import com.taltetia.platform.str

import org.json.JSONObject

internal class RouteCardContent(
    private val model: TaltetiaModel,
    private val route: JSONObject,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                str(route, "name"),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Label and colour both come from is_active; optBoolean yields false when the key is
            // absent, so a route without it shows as suspended in amber.
            Status(if (route.optBoolean("is_active")) "● Ativa" else "Suspensa", if (route.optBoolean("is_active")) "green" else "amber")
            IconButton(
                onClick = {
                    model.editId = route.optInt("id")
                    model.screen = "route_form"
                },
                modifier = Modifier.size(30.dp),
            ) {
                Icon(TaltetiaIcons.edit, null, Modifier.size(18.dp))
            }
        }
        // One chip per weekday (1..7) listed in the route's "weekdays" array
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            for (day in 1..7) {
                val weekdays = route.optJSONArray("weekdays")
                // A missing "weekdays" array makes every day inactive, so no chips render; for
                // weekdays [2,4] only chips at list indexes 1 and 3 appear.
                val active = weekdays != null && (0 until weekdays.length()).any { weekdays.optInt(it) == day }
                if (!active) continue
                Surface(shape = RoundedCornerShape(5.dp), color = softBlue) {
                    Box(modifier = Modifier.width(27.dp).height(23.dp), contentAlignment = Alignment.Center) {
                        // day runs 1..7, so day - 1 indexes the seven-letter list from 0 to 6.
                        Text(listOf("D", "S", "T", "Q", "Q", "S", "S")[day - 1], color = blue, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(TaltetiaIcons.schedule, null, Modifier.size(16.dp))
            // take(5) cuts a value like "07:30:00" to "07:30"; any type other than "retorno",
            // including a missing one, is shown as the outbound trip.
            Text(str(route, "start_time").take(5) + if (str(route, "type") == "retorno") " · Retorno para casa" else " · Ida para escola", fontSize = 12.sp)
        }
        // optInt gives 0 for a missing id, and if no school matches, the next line prints an empty
        // string.
        val school = list(model.snapshot, "schools").firstOrNull { it.optInt("id") == route.optInt("school_id") }
        Text(school?.let { str(it, "name") }.orEmpty(), color = muted, fontSize = 12.sp)
        // The count shown is the number of entries in "stops", labelled as students.
        Text(str(route, "plate") + " · " + list(route, "stops").size + " alunos", color = muted, fontSize = 11.sp)
        TextButton(
            onClick = {
                model.editId = route.optInt("id")
                model.screen = "route_form"
            },
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("Editar placa do veículo →", color = pink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
