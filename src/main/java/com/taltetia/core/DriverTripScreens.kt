package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.roundToInt

/** The rules behind the stop screens: route order for home deliveries and the order by proximity. */
object DriverStops {
    private val done = listOf("delivered", "absent")

    /** True when a stop before this one (by sequence) is neither delivered nor absent, counting queued records as done. */
    fun outOfOrder(trip: JSONObject, stopId: Int, entries: List<JSONObject> = emptyList()): Boolean {
        val stops = list(trip, "stops"); val sequence = stops.firstOrNull { it.optInt("id") == stopId }?.optInt("sequence") ?: return false
        val queued = entries.filter { str(it, "action") in listOf("deliver_stop", "mark_absent") }.map { obj(it, "data").optInt("stop_id") }
        return stops.any { it.optInt("sequence") < sequence && str(it, "status") !in done && it.optInt("id") !in queued }
    }

    /**
     * All stop ids in a new order: finished stops (and, on an "ida" trip, boarded ones) keep their place at the front; the
     * rest follow nearest-first from the van's position, else from the last finished stop, else from the first stop.
     * Stops without a location go last in their current order.
     */
    fun byProximity(trip: JSONObject): List<Int> {
        val stops = list(trip, "stops").sortedBy { it.optInt("sequence") }
        val fixed = if (str(trip, "type") == "ida") done + "boarded" else done
        val (kept, open) = stops.partition { str(it, "status") in fixed }
        val (located, unlocated) = open.partition { StudentLocations.coordinate(it) != null }
        var from = StudentLocations.coordinate(trip.optJSONObject("location")) ?: kept.lastNotNullOf(StudentLocations::coordinate) ?: located.firstOrNull()?.let(StudentLocations::coordinate)
        val left = located.toMutableList(); val ordered = mutableListOf<JSONObject>()
        while (left.isNotEmpty()) {
            val next = from?.let { start -> left.minBy { distance(start, StudentLocations.coordinate(it)!!) } } ?: left.first()
            ordered += next; left -= next; from = StudentLocations.coordinate(next)
        }
        return (kept + ordered + unlocated).map { it.optInt("id") }
    }

    private fun <T, R : Any> List<T>.lastNotNullOf(transform: (T) -> R?): R? = asReversed().firstNotNullOfOrNull(transform)

    private fun distance(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = a.first - b.first; val dLng = (a.second - b.second) * cos(Math.toRadians((a.first + b.first) / 2))
        return dLat * dLat + dLng * dLng
    }
}

private fun stopOf(model: TaltetiaModel): JSONObject = list(model.currentTrip, "stops").firstOrNull { it.optInt("id") == model.selectedStopId } ?: JSONObject()

private fun studentOf(model: TaltetiaModel, stop: JSONObject): JSONObject =
    model.students.firstOrNull { it.optInt("id") == stop.optInt("student_id") } ?: json("id" to stop.optInt("student_id"), "name" to str(stop, "student_name"))

/** The trip's progress: completed stops (delivered or absent) of all, with a bar. */
@Composable
fun DriverProgress(trip: JSONObject) {
    val stops = list(trip, "stops"); val progress = DriverFlow.progress(stops)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${DriverFlow.completed(stops)} de ${stops.size} paradas concluídas", Modifier.weight(1f), color = muted, fontSize = 12.sp)
            Text("${(progress * 100).roundToInt()}%", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth().height(8.dp), color = blue, trackColor = softBlue)
    }
}

/** A stop's child: its number in the route (when given), name, address and time, and the stop status. */
@Composable
fun DriverStudentRow(model: TaltetiaModel, stop: JSONObject, number: Int = 0, onClick: () -> Unit = {}) {
    val status = str(stop, "status"); val queued = DriverFlow.hasQueuedStop(model.outbox.entries(), stop.optInt("id"))
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(32.dp).background(if (status == "delivered") softGreen else softBlue, CircleShape), contentAlignment = Alignment.Center) {
            if (number > 0) Text("$number", color = if (status == "delivered") green else blue, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            else Icon(TaltetiaIcons.person, null, Modifier.size(17.dp), blue)
        }
        Column(Modifier.weight(1f)) {
            Text(parentStop(stop), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(listOf(str(stop, "address"), str(stop, "scheduled_time").take(5)).filter { it.isNotBlank() }.joinToString(" • "), color = muted, fontSize = 12.sp, lineHeight = 16.sp)
            if (status == "absent") Text(parentStopSecondary(stop), color = muted, fontSize = 11.sp)
        }
        Status(if (queued) "Na fila" else statusLabel(status), when { queued -> "amber"; status == "delivered" -> "green"; else -> "blue" })
    }
}

/** The trip in progress: map, progress, GPS state, the next stop with its action and the trip's menu. */
@Composable
fun ActiveTripScreen(model: TaltetiaModel, startTrip: (Int) -> Unit) {
    val trip = model.currentTrip; val id = trip.optInt("id"); val stops = list(trip, "stops"); val status = str(trip, "status")
    val fresh = rememberPositionFresh(trip) && !model.offline
    Page("") {
        if (status != "in_progress") {
            Empty(if (id == 0) "Nenhuma viagem em andamento." else "Esta viagem está ${statusLabel(status).lowercase()}.")
            if (status == "scheduled") ActionButton("Iniciar viagem", { startTrip(id) }, primary = true, enabled = !model.offline, icon = TaltetiaIcons.directionsBus)
            if (status == "completed") ActionButton("Ver resumo", { model.screen = "trip_summary" }, secondary = true)
            ActionButton("Voltar para hoje", { model.screen = "home" }, secondary = true)
            return@Page
        }
        DriverMap(trip, list(model.snapshot, "schools"), online = !model.offline)
        ParentCard {
            Text(str(trip, "name"), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            Text("${tripType(trip)} • iniciada às ${Formatters.time(str(trip, "started_at"))}", color = muted, fontSize = 12.sp)
            DriverProgress(trip)
        }
        val next = DriverFlow.nextStop(trip)
        if (next != null) ParentCard {
            Text("Próxima parada", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            DriverStudentRow(model, next, stops.indexOfFirst { it.optInt("id") == next.optInt("id") } + 1) { model.pendingStop = next }
            if (str(next, "status") == "pending") ActionButton("Registrar embarque", { model.pendingStop = next }, primary = true, icon = TaltetiaIcons.check)
            else ActionButton(if (str(trip, "type") == "ida") "Entregar na escola" else "Registrar entrega", { model.pendingStop = next }, primary = true, icon = TaltetiaIcons.shield)
        } else {
            ParentNote("Todas as paradas foram registradas. Confira e finalize a viagem.", icon = TaltetiaIcons.check, primary = true)
            ActionButton("Finalizar viagem", { model.screen = "finish_trip" }, primary = true, icon = TaltetiaIcons.check)
        }
        ParentCard(if (fresh) Color.White else softYellow) {
            with(DriverConnectionGpsRow(fresh, trip.optJSONObject("location"))) { Content() }
            if (!fresh) {
                with(DriverConnectionScheduleRow(trip.optJSONObject("location"))) { Content() }
                if (obj(trip, "driver").optInt("id") == obj(model.snapshot, "user").optInt("id")) ActionButton("Retomar compartilhamento", { startTrip(id) }, secondary = true, enabled = !model.offline, icon = TaltetiaIcons.pin)
            }
        }
        DriverMenu(TaltetiaIcons.map, "Paradas", "${DriverFlow.completed(stops)} de ${stops.size} concluídas • reorganizar") { model.screen = "stops" }
        DriverMenu(TaltetiaIcons.flag, "Registrar ocorrência", "Atrasos, trânsito ou problemas no veículo") { model.screen = "occurrence" }
        DriverMenu(TaltetiaIcons.info, "Mais opções da viagem", "Conexão, registros pendentes e finalização") { model.screen = "trip_more" }
    }
}

/** The stops in route order; "Reorganizar por proximidade" saves a nearest-first order. */
@Composable
fun StopsScreen(model: TaltetiaModel) {
    val trip = model.currentTrip; val stops = list(trip, "stops").sortedBy { it.optInt("sequence") }
    Page("") {
        ParentCard { Text(str(trip, "name").ifBlank { "Paradas" }, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold); with(DriverFinishTripProgress(trip)) { Content() } }
        if (stops.isEmpty()) Empty("Nenhuma parada nesta viagem.")
        ActionButton("Reorganizar por proximidade", {
            val order = DriverStops.byProximity(trip)
            if (order == stops.map { it.optInt("id") }) model.message("As paradas já estão na ordem mais próxima.")
            else model.action("reorder_stops", json("trip_id" to trip.optInt("id"), "stop_ids" to order)) { model.message("Paradas reorganizadas por proximidade.") }
        }, secondary = true, enabled = stops.size > 1 && str(trip, "status") in listOf("scheduled", "in_progress") && !model.offline, icon = TaltetiaIcons.map)
        stops.forEach { stop ->
            ParentCard {
                with(DriverFinishTripStopRow(model, stop, stops)) { Content() }
                Row(Modifier.padding(start = 42.dp), verticalAlignment = Alignment.CenterVertically) { DriverStopOrderScheduleText(stop) }
            }
        }
    }
}

/** Boarding at the selected stop, or a justified absence with its reason. */
@Composable
fun BoardingScreen(model: TaltetiaModel) {
    val trip = model.currentTrip; val stop = stopOf(model); val student = studentOf(model, stop); val stopId = stop.optInt("id")
    var absence by rememberSaveable { mutableStateOf(false) }; var reason by rememberSaveable { mutableStateOf("") }
    val queued = DriverFlow.hasQueuedStop(model.outbox.entries(), stopId)
    Page("") {
        if (stopId == 0) { Empty("Parada não encontrada."); ActionButton("Voltar para as paradas", { model.screen = "stops" }, secondary = true); return@Page }
        ParentCard { DeliveryStudentRow(model, student); BoardingScreenRows(trip, stop, student) }
        when {
            queued -> ParentNote("Registro salvo neste aparelho. Ele será enviado assim que houver conexão.", true, TaltetiaIcons.database)
            str(stop, "status") != "pending" -> ParentNote("Esta parada já foi registrada: ${statusLabel(str(stop, "status")).lowercase()}.", icon = TaltetiaIcons.check)
            !absence -> {
                ActionButton("Confirmar embarque", { model.action("board_student", json("stop_id" to stopId)) { model.message("Embarque de ${parentStop(stop)} registrado."); model.screen = "active_trip" } }, primary = true, icon = TaltetiaIcons.check)
                ActionButton("Ausência justificada", { absence = true }, secondary = true, icon = TaltetiaIcons.flag)
            }
            else -> {
                SectionTitle("Ausência justificada")
                Choice(listOf("Responsável avisou" to "Avisou", "Aluno doente" to "Doente", "Não estava no local" to "Não estava"), reason) { reason = it }
                Field("Motivo da ausência", reason, { reason = it })
                ActionButton("Registrar ausência", { model.action("mark_absent", json("stop_id" to stopId, "reason" to reason.trim())) { model.message("Ausência de ${parentStop(stop)} registrada."); model.screen = "active_trip" } }, primary = true, enabled = reason.isNotBlank(), icon = TaltetiaIcons.flag)
                ActionButton("Cancelar", { absence = false }, secondary = true)
            }
        }
    }
}

/** Delivery: on an "ida" trip the boarded children at the school at once; on a "retorno" trip the selected child, at home, with the guardian's code and in route order. */
@Composable
fun DeliveryScreen(model: TaltetiaModel) {
    val trip = model.currentTrip
    val school = list(model.snapshot, "schools").firstOrNull { it.optInt("id") == obj(trip, "settings").optInt("school_id") }
    val entries = model.outbox.entries()
    Page("") {
        if (str(trip, "type") == "ida") {
            val boarded = list(trip, "stops").filter { str(it, "status") == "boarded" && !DriverFlow.hasQueuedStop(entries, it.optInt("id")) }
            val selected = remember { mutableStateListOf<Int>().apply { addAll(boarded.map { it.optInt("id") }) } }
            val dropoffs = DriverFlow.schoolDropoffs(trip, selected, entries)
            school?.let { ParentCard { DeliverySchoolRow(it) } }
            SectionTitle("Alunos a bordo (${boarded.size})")
            if (boarded.isEmpty()) Empty("Nenhum aluno a bordo para entregar na escola.")
            else ParentCard { boarded.forEach { DeliverySchoolStopRow(selected, it, model) } }
            ActionButton("Confirmar entrega na escola (${dropoffs.size})", {
                model.action("deliver_school", json("trip_id" to trip.optInt("id"), "stop_ids" to dropoffs)) { model.screen = "delivery_success" }
            }, primary = true, enabled = dropoffs.isNotEmpty(), icon = TaltetiaIcons.school)
        } else {
            val stop = stopOf(model); val stopId = stop.optInt("id"); var code by rememberSaveable { mutableStateOf("") }
            if (stopId == 0) { Empty("Parada não encontrada."); ActionButton("Voltar para as paradas", { model.screen = "stops" }, secondary = true); return@Page }
            ParentCard { DeliveryStudentRow(model, studentOf(model, stop)); ParentRow(TaltetiaIcons.pin, str(stop, "address").ifBlank { "Endereço não informado" }, "Entrega em casa") {} }
            when {
                DriverFlow.hasQueuedStop(entries, stopId) -> ParentNote("Registro salvo neste aparelho. Ele será enviado assim que houver conexão.", true, TaltetiaIcons.database)
                str(stop, "status") != "boarded" -> ParentNote(if (str(stop, "status") == "pending") "Registre o embarque antes da entrega." else "Esta parada já foi registrada: ${statusLabel(str(stop, "status")).lowercase()}.", icon = TaltetiaIcons.info)
                else -> {
                    Text("Peça ao responsável o código de entrega de 4 dígitos.", Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
                    DriverDeliveryCode(code) { code = it }
                    ActionButton("Confirmar entrega", {
                        if (DriverStops.outOfOrder(trip, stopId, entries)) model.message("Confirme a entrega da parada anterior para manter a ordem da rota.")
                        else model.action("deliver_stop", json("stop_id" to stopId, "code" to code)) { model.screen = "delivery_success" }
                    }, primary = true, enabled = code.length == 4, icon = TaltetiaIcons.shield)
                }
            }
        }
    }
}

@Composable
fun DriverDeliverySuccess(model: TaltetiaModel) {
    val trip = model.currentTrip; val left = list(trip, "stops").count { str(it, "status") in listOf("pending", "boarded") }
    Page("") {
        ParentCard(softGreen) {
            SuccessBubble()
            Text("Entrega registrada", Modifier.fillMaxWidth(), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Text(if (str(trip, "type") == "ida") "Os alunos foram entregues na escola e as famílias serão avisadas." else stopOf(model).takeIf { it.has("id") }?.let { "${parentStop(it)} foi entregue ao responsável." } ?: "A entrega foi registrada.", Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        ParentCard { DriverProgress(trip) }
        if (left > 0) ActionButton("Continuar viagem", { model.screen = "active_trip" }, primary = true, icon = TaltetiaIcons.directionsBus)
        else ActionButton("Finalizar viagem", { model.screen = "finish_trip" }, primary = true, icon = TaltetiaIcons.check)
        ActionButton("Ver paradas", { model.screen = "stops" }, secondary = true, icon = TaltetiaIcons.map)
    }
}

/** An occurrence on the current trip (its kind is the label the server shows as the event title); it shows among the trip's events. */
@Composable
fun OccurrenceScreen(model: TaltetiaModel) {
    val trip = model.currentTrip
    var kind by rememberSaveable { mutableStateOf("Atraso") }; var description by rememberSaveable { mutableStateOf("") }
    val events = list(model.snapshot, "events").filter { it.optInt("trip_id") == trip.optInt("id") && str(it, "type") == "occurrence" }
    Page("") {
        SectionTitle("Registrar ocorrência")
        Text(str(trip, "name"), color = muted, fontSize = 13.sp)
        Choice(listOf("Atraso", "Trânsito", "Problema no veículo", "Outro").map { it to it }, kind) { kind = it }
        Field("Descreva o que aconteceu", description, { description = it })
        ActionButton("Registrar ocorrência", {
            model.action("report_occurrence", json("trip_id" to trip.optInt("id"), "kind" to kind, "description" to description.trim())) { model.message("Ocorrência registrada."); model.screen = "active_trip" }
        }, primary = true, enabled = trip.optInt("id") > 0 && description.isNotBlank(), icon = TaltetiaIcons.flag)
        if (events.isNotEmpty()) ParentCard { Checklist("Ocorrências desta viagem", "", events.map { eventTitle(it) to str(it, "description") }) }
    }
}
