/*
 * Lists the operation's routes and edits a single route. RoutesScreen draws a card per route from
 * the snapshot and opens the form with editId 0 for a new route. RouteForm keys all of its state
 * on model.editId and seeds it from the matching route or from defaults. It checks that state on
 * every composition and enables both save buttons only when it is valid. Both buttons hand the
 * same state holders to saveRoute, which reads their values at tap time, builds the "save_route"
 * payload and returns to the "routes" screen when the action completes.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

@Composable fun RoutesScreen(model: TaltetiaModel) {
    val routes = list(model.snapshot, "routes")
    Page("") {
        Text("Rotas", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        Text("Organize os dias, os horários e os alunos\nde cada rota.", color = muted, fontSize = 13.sp)
        if (routes.isEmpty()) Empty("Cadastre a primeira rota da sua operação.")
        // RouteCardContent returns a receiver, and its Content is drawn inside each card.
        routes.forEach { route -> ParentCard { with(RouteCardContent(model, route)) { Content() } } }
        // editId 0 matches no route, so the form opens empty with its defaults.
        ActionButton("Adicionar rota", { model.editId = 0; model.screen = "route_form" }, icon = TaltetiaIcons.add)
    }
}

/**
 * Indexed by day - 1, where 1 is Sunday, the same numbering stored in "weekdays".
 */
private val weekdayNames = listOf("Domingo", "Segunda", "Terça", "Quarta", "Quinta", "Sexta", "Sábado")

@Composable fun RouteForm(model: TaltetiaModel) {
    // Every remember below is keyed on this id. Opening another route resets the fields, while
    // recompositions of the same route keep the edits.
    val id = model.editId
    // A zero or unknown id finds nothing and yields an empty object, so each field falls back to
    // its default.
    val route = list(model.snapshot, "routes").firstOrNull { it.optInt("id") == id } ?: JSONObject()
    // The server's date is used first; the device date only when the snapshot has none.
    val today = str(model.snapshot, "today").ifBlank { LocalDate.now().toString() }
    val name = remember(id) { mutableStateOf(str(route, "name")) }
    val type = remember(id) { mutableStateOf(str(route, "type").ifBlank { "ida" }) }
    // Seconds are cut off, e.g. "06:30:00" becomes "06:30".
    val time = remember(id) { mutableStateOf(str(route, "start_time").take(5).ifBlank { "06:30" }) }
    // A new route runs Monday to Friday (2..6, with 1 = Sunday).
    val days = remember(id) { (route.optJSONArray("weekdays")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: listOf(2, 3, 4, 5, 6)).distinct().toMutableStateList() }
    // 0 means no school, which the validity check rejects until one is chosen.
    val school = remember(id) { mutableIntStateOf(route.optInt("school_id")) }
    val vehicle = remember(id) { mutableIntStateOf(route.optInt("vehicle_id")) }
    // A new route defaults to the signed-in user as driver.
    val driver = remember(id) { mutableIntStateOf(route.optInt("driver_user_id", obj(model.snapshot, "user").optInt("id"))) }
    val active = remember(id) { mutableStateOf(route.optBoolean("is_active", true)) }
    val validFrom = remember(id) { mutableStateOf(str(route, "valid_from").take(10).ifBlank { today }) }
    // Both a JSON null and a blank value count as open-ended.
    val noEnd = remember(id) { mutableStateOf(route.isNull("valid_until") || str(route, "valid_until").isBlank()) }
    // When open-ended, the hidden end date is pre-filled one year after the start, or today if the
    // start doesn't parse. Turning the end date on then shows that value.
    val validUntil = remember(id) { mutableStateOf(if (noEnd.value) runCatching { LocalDate.parse(validFrom.value).plusYears(1).toString() }.getOrDefault(today) else str(route, "valid_until").take(10)) }
    // The stops hold the student records in route order.
    val stops = remember(id) { list(route, "stops").sortedBy { it.optInt("sequence") }.mapNotNull { stop -> model.students.firstOrNull { it.optInt("id") == stop.optInt("student_id") } }.toMutableStateList() }
    // Accepts 00:00 to 23:59 with two-digit hours; "6:30" and "24:00" fail.
    val timeValid = Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(time.value)
    // Dates are compared as text, which orders well-formed yyyy-MM-dd values like the dates
    // themselves. The parse check on the next line rejects text that is not a real date.
    val valid = name.value.isNotBlank() && timeValid && days.isNotEmpty() && school.intValue > 0 && vehicle.intValue > 0 && driver.intValue > 0 && (noEnd.value || validUntil.value >= validFrom.value) &&
        runCatching { LocalDate.parse(validFrom.value); if (!noEnd.value) LocalDate.parse(validUntil.value) }.isSuccess
    val vehicles = list(model.snapshot, "vehicles")
    Page(if (id > 0) "Editar rota" else "Nova rota") {
        Field("Nome da rota", name.value, { name.value = it })
        Choice(listOf("ida" to "Ida para escola", "retorno" to "Retorno para casa"), type.value) { type.value = it }
        // Input is cut to five characters, so a typed seconds part never reaches the value.
        Field("Horário de saída (HH:mm)", time.value, { time.value = it.take(5) })
        if (!timeValid) Text("Informe o horário no formato HH:mm, por exemplo 06:30.", color = muted, fontSize = 11.sp)
        SectionTitle("Dias da semana")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Days are toggled by number; the list keeps insertion order and is sorted only when
            // saved.
            for (day in 1..7) {
                val on = day in days
                Surface(
                    { if (on) days.remove(day) else days.add(day) },
                    Modifier.weight(1f).height(38.dp).semantics { contentDescription = weekdayNames[day - 1] },
                    shape = RoundedCornerShape(8.dp), color = if (on) blue else softBlue,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The letters repeat (two Q, three S), so the content description above
                        // carries the full day name.
                        Text(listOf("D", "S", "T", "Q", "Q", "S", "S")[day - 1], color = if (on) Color.White else blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // Changing the school drops stops whose student belongs to another school. This keeps the
        // stops in line with the candidate list below.
        Select("Escola", list(model.snapshot, "schools").map { it.optInt("id") to str(it, "name") }, school.intValue, { selected ->
            school.intValue = selected; stops.removeAll { it.optInt("school_id") != selected }
        })
        Select("Veículo", vehicles.map { it.optInt("id") to "${str(it, "plate")} · ${str(it, "model")}" }, vehicle.intValue, { selected ->
            vehicle.intValue = selected
            // Picking a vehicle also picks its assigned driver when it has one (id above 0);
            // otherwise the driver is left as it was.
            vehicles.firstOrNull { it.optInt("id") == selected }?.optInt("driver_user_id")?.takeIf { it > 0 }?.let { driver.intValue = it }
        })
        Select("Motorista", list(model.snapshot, "team").map { it.optInt("id") to str(it, "name") }, driver.intValue, { driver.intValue = it })
        RouteSwitch("Rota ativa", active)
        SectionTitle("Vigência")
        DateField("Válida a partir de", validFrom.value) { validFrom.value = it }
        RouteSwitch("Sem data de término", noEnd)
        if (!noEnd.value) DateField("Válida até", validUntil.value) { validUntil.value = it }
        if (!noEnd.value && validUntil.value < validFrom.value) Text("O término deve ser depois do início.", color = muted, fontSize = 11.sp)
        ParentCard { RouteFormCalendarRow(model) }
        // The closure captures the state holders, not their values, so the save sends what the
        // fields hold when tapped.
        ActionButton("Salvar rota", routeFormFirstSaveAction(days, stops, id, model, name, type, time, school, vehicle, driver, active, validFrom, noEnd, validUntil), enabled = valid, icon = TaltetiaIcons.check)
        SectionTitle("Paradas (${stops.size})")
        if (stops.isEmpty()) Hint("Adicione os alunos na ordem em que a rota passa por eles.")
        // A copy is iterated, and each button captures its row's index.
        stops.toList().forEachIndexed { index, student ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${index + 1}. ${str(student, "name")}", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Moves one place up: removeAt takes the student out and add puts it at index - 1,
                // e.g. index 2 becomes index 1. It is disabled on the first row.
                IconButton({ stops.add(index - 1, stops.removeAt(index)) }, enabled = index > 0) { Icon(Icons.Filled.KeyboardArrowUp, "Subir ${str(student, "name")}") }
                // After the removal the list is one shorter, so index + 1 is at most its size and
                // the add stays in range. It is disabled on the last row.
                IconButton({ stops.add(index + 1, stops.removeAt(index)) }, enabled = index < stops.lastIndex) { Icon(Icons.Filled.KeyboardArrowDown, "Descer ${str(student, "name")}") }
                IconButton({ stops.removeAt(index) }) { Icon(TaltetiaIcons.close, "Remover ${str(student, "name")}") }
            }
        }
        if (school.intValue == 0) Hint("Escolha a escola para listar os alunos.")
        // Offers students of the chosen school that are not yet stops, matched by id; adding one
        // appends it to the end of the order.
        model.students.filter { it.optInt("school_id") == school.intValue && stops.none { stop -> stop.optInt("id") == it.optInt("id") } }.forEach { student ->
            DriverMenu(TaltetiaIcons.add, str(student, "name"), str(student, "pickup_address")) { stops.add(student) }
        }
        // Sends the same payload as the first button, placed after the stop list so the edited
        // order can be saved from there.
        ActionButton("Salvar alunos e ordem", routeFormSecondSaveAction(days, stops, id, model, name, type, time, school, vehicle, driver, active, validFrom, noEnd, validUntil), enabled = valid)
    }
}

@Composable private fun RouteSwitch(label: String, state: MutableState<Boolean>) {
    // The whole row toggles the state with switch semantics. The Switch gets a null callback, so
    // each tap is handled once, by the row.
    Row(Modifier.fillMaxWidth().toggleable(state.value, role = Role.Switch) { state.value = it }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(state.value, null)
    }
}

// Saves the route form's fields; both save actions call it.
internal fun saveRoute(
    days: SnapshotStateList<Int>, stops: SnapshotStateList<JSONObject>, id: Int, model: TaltetiaModel,
    name: MutableState<String>, type: MutableState<String>, time: MutableState<String>,
    school: MutableIntState, vehicle: MutableIntState, driver: MutableIntState, active: MutableState<Boolean>,
    validFrom: MutableState<String>, noEnd: MutableState<Boolean>, validUntil: MutableState<String>,
) {
    // Days are sorted before sending, e.g. picking Friday then Monday sends [2, 6]. An open-ended
    // route sends JSON null for valid_until, and student_ids keeps the on-screen stop order.
    val data = json(
        "name" to name.value.trim(), "type" to type.value, "start_time" to time.value, "weekdays" to JSONArray(days.sorted()),
        "school_id" to school.intValue, "vehicle_id" to vehicle.intValue, "driver_user_id" to driver.intValue, "is_active" to active.value,
        "valid_from" to validFrom.value, "valid_until" to if (noEnd.value) JSONObject.NULL else validUntil.value,
        "student_ids" to JSONArray(stops.map { it.optInt("id") }),
    )
    // Only an existing route carries its id; a new route is sent without one.
    if (id > 0) data.put("id", id)
    // The callback runs only after the action succeeds, so a failed save leaves the form open.
    model.action("save_route", data) { model.screen = "routes" }
}
