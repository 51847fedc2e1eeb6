/*
 * Compose screens for the driver during and after a trip: a four-digit delivery code field,
 * connection and GPS status, the offline record queue, trip completion, a trip summary, trip
 * history with a text export, and a shortcut menu. Every screen except the code field takes a
 * TaltetiaModel. Each reads the shared trip, snapshot, queue and offline state from it and
 * navigates by assigning a route string to model.screen. Server work goes through model.action and
 * model.refresh. Stop taps only hand the stop on by setting model.pendingStop.
 */
package com.taltetia.core

import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.ranges.coerceAtLeast

/**
 * Every edit is reduced to ASCII digits and cut to four before onValue sees it, so pasting
 * "12a345" reports "1234". Each of the four boxes shows value[i], or nothing when the code is
 * shorter, via getOrNull.
 */
@Composable
fun DriverDeliveryCode(value: String, onValue: (String) -> Unit) {
    // Campo invisível; cada dígito aparece numa caixa da decoração.
    BasicTextField(value, { onValue(it.filter { c -> c in '0'..'9' }.take(4)) }, Modifier.fillMaxWidth().height(65.dp).semantics { contentDescription = "Código de entrega de 4 dígitos" }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), textStyle = LocalTextStyle.current.copy(color = Color.Transparent), singleLine = true, cursorBrush = SolidColor(Color.Transparent), decorationBox = { inner ->
        Box { Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { repeat(4) { i -> Box(Modifier.weight(1f).height(65.dp).border(1.dp, line, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { Text(value.getOrNull(i)?.toString().orEmpty(), fontSize = 28.sp, fontWeight = FontWeight.Bold) } } }; Box(Modifier.fillMaxSize().padding(15.dp)) { inner() } }
    })
}

@Composable
fun DriverConnection(model: TaltetiaModel, startTrip: (Int) -> Unit) {
    // loc may be null when the trip has no location object. The position counts as fresh only if
    // rememberPositionFresh accepts the trip and the model is online, so going offline turns the
    // card yellow even with a recent fix.
    val trip = model.currentTrip; val loc = trip.optJSONObject("location"); val fresh = rememberPositionFresh(trip) && !model.offline
    Page("") {
        ParentCard(background = if (fresh) softGreen else softYellow) {
            // The title, body and footer all switch on the same fresh flag, so the green and
            // yellow states never mix.
            Checklist("Status da conexão", if (fresh) "Localização recente recebida" else "Nenhuma localização recente. Toque em reconectar ou retome o compartilhamento quando o GPS estiver disponível.", listOf(
                "GPS" to if (fresh) "Ativo" else "Aguardando sinal"
            ), if (fresh) "Localização compartilhada com segurança" else "Se o GPS continuar sem sinal, os recebimentos e entregas seguirão na fila deste aparelho; a posição volta a aparecer quando houver nova leitura.")
        }
        // Accuracy, speed and heading appear only when their key exists. Missing ones become blank
        // strings and are dropped by the filter, so with no loc the list is empty. Coordinates use
        // six decimals and the footer shows the relative age of reported_at.
        ParentCard { Checklist("Última posição", if (loc == null) "Sem posição registrada ainda" else "${sixDecimals(loc.doubleValue("latitude"))}, ${sixDecimals(loc.doubleValue("longitude"))}", listOf("Precisão" to loc?.takeIf { it.has("accuracy_meters") }?.let { "${it.doubleValue("accuracy_meters").oneDecimal()} m" }.orEmpty(), "Velocidade" to loc?.takeIf { it.has("speed_kmh") }?.let { "${it.doubleValue("speed_kmh").oneDecimal()} km/h" }.orEmpty(), "Rumo" to loc?.takeIf { it.has("heading_degrees") }?.let { "${it.doubleValue("heading_degrees").oneDecimal()}°" }.orEmpty()).filter { it.second.isNotBlank() }, if (loc == null) "Após ativar o compartilhamento, esta tela mostra a última posição enviada." else Formatters.relative(loc.optStr("reported_at"))) }
        // Reconnecting just calls model.refresh, the same call the pending screen uses to sync.
        ActionButton("Reconectar agora", { model.refresh() }, icon = TaltetiaIcons.refresh)
        // Resuming is allowed only on an in_progress trip whose driver id equals the snapshot
        // user's id. The trip id is passed to the caller's startTrip.
        ActionButton("Retomar compartilhamento", { startTrip(trip.optInt("id")) }, primary = true, enabled = str(trip, "status") == "in_progress" && obj(trip, "driver").optInt("id") == obj(model.snapshot, "user").optInt("id"), icon = TaltetiaIcons.pin)
        // The queue count shown here is model.queueCount, not the size of the outbox list.
        DriverMenu(TaltetiaIcons.database, "Registros pendentes", "${model.queueCount} aguardando sincronização") { model.screen = "pending_records" }
    }
}

@Composable
fun DriverPendingRecords(model: TaltetiaModel) {
    // Each outbox entry is read for action, created_at and a data object whose stop_id names the
    // stop.
    val entries = model.outbox.entries()
    Page("") {
        // The note's highlighted flag follows model.offline, so the offline wording is also the
        // emphasized one.
        ParentNote(if (model.offline) "Você está offline. Seus registros estão salvos neste aparelho e serão enviados quando houver conexão." else "Confira os registros que aguardam envio.", model.offline, TaltetiaIcons.info)
        SectionTitle("Registros na fila (${entries.size})")
        if (entries.isEmpty()) ParentNote("Tudo sincronizado. Não há registros pendentes.", icon = TaltetiaIcons.check)
        // The stop is looked up across the stops of every trip in model.trips, taking the first id
        // match. parentStop gets null when no trip holds that stop. Every entry is labeled
        // "Pendente" with a yellow badge.
        entries.forEach { entry -> val data = obj(entry, "data"); val stop = model.trips.flatMap { list(it, "stops") }.firstOrNull { it.optInt("id") == data.optInt("stop_id") }; ParentCard { StatusRow(labelFor(entry.optStr("action")), "${parentStop(stop)} • ${Formatters.relative(entry.optStr("created_at"))}", "Será enviado automaticamente. Você pode tentar agora.", "Pendente", Color.Unspecified, softYellow) } }
        ActionButton("Sincronizar agora", { model.refresh() }, icon = TaltetiaIcons.refresh)
        // The card appears only when the stored sync_errors string is non-blank. Its protocol line
        // falls back to "não informado" when the parsed error has no error_id.
        model.store.get("sync_errors").takeIf { it.isNotBlank() }?.let { ParentCard(background = softYellow) { Checklist("Último erro se houver", friendlyError(it), listOf("Protocolo" to error(it).optStr("error_id").ifBlank { "não informado" })) } }
    }
}

@Composable
fun DriverFinishTrip(model: TaltetiaModel) {
    // A stop is pending while its status is pending or boarded. Whether the trip may finish is
    // left to DriverFlow.canFinish, given the trip and the queue size.
    val trip = model.currentTrip; val stops = list(trip, "stops"); val pending = stops.filter { str(it, "status") in listOf("pending", "boarded") }; val canFinish = DriverFlow.canFinish(trip, model.queueCount)
    Page("") {
        ParentCard { Text(str(trip, "name"), fontWeight = FontWeight.Bold, fontSize = 16.sp); Text("${Formatters.time(str(trip, "started_at"))} • iniciada", style = MaterialTheme.typography.bodySmall, color = muted) }
        // Completed comes from DriverFlow.completed, pending from the local filter, and total from
        // the raw stop list.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { DriverMetric(DriverFlow.completed(stops).toString(), "Concluídas", TaltetiaIcons.check, Modifier.weight(1f), green); DriverMetric(pending.size.toString(), "Pendentes", TaltetiaIcons.schedule, Modifier.weight(1f)); DriverMetric(stops.size.toString(), "Total", TaltetiaIcons.groups, Modifier.weight(1f)) }
        ParentNote(if (pending.isEmpty()) "Todas as paradas foram registradas." else "Existem paradas pendentes. Finalize as confirmações antes de encerrar a viagem.", pending.isNotEmpty(), if (pending.isEmpty()) TaltetiaIcons.check else TaltetiaIcons.info)
        // The shortcut to the queue is shown only while at least one record is queued.
        if (model.queueCount > 0) DriverMenu(TaltetiaIcons.database, "Sincronize os registros pendentes", "${model.queueCount} registros aguardando envio") { model.screen = "pending_records" }
        // Delivery keeps route order: it is refused while any stop with a lower sequence is
        // neither delivered, missed nor absent. For example, stop 3 stays blocked while stop 2 is only
        // boarded. Boarding and justified absence both just set pendingStop.
        pending.forEach { stop -> ParentCard { StatusRow(parentStop(stop), parentStopMeta(stop), parentStopSecondary(stop), statusLabel(str(stop, "status")), color = softBlue); if (str(stop, "status") == "boarded") ActionButton("Registrar entrega ${stop.optInt("sequence")}", { if (stops.filter { s -> s.optInt("sequence") < stop.optInt("sequence") && str(s, "status") !in listOf("delivered", "missed", "absent") }.size > 0) model.message("Confirme a entrega da parada anterior para manter a ordem da rota.") else model.pendingStop = stop }, primary = true, icon = TaltetiaIcons.shield) else { ActionButton("Marcar embarque", { model.pendingStop = stop }, icon = TaltetiaIcons.check); ActionButton("Ausência justificada", { model.pendingStop = stop }) } } }
        // The button needs both canFinish and a connection. The block passed to model.action stops
        // tracking before switching to trip_summary.
        ActionButton("Finalizar rota", { model.action("finish_trip", json("trip_id" to trip.optInt("id"))) { model.stopTracking(); model.screen = "trip_summary" } }, icon = if (canFinish) TaltetiaIcons.check else TaltetiaIcons.lock, enabled = canFinish && !model.offline)
        // This hint depends only on canFinish. When the button is disabled only because the device
        // is offline, no hint is shown.
        if (!canFinish) Text("Conclua e sincronize os registros para finalizar.", Modifier.fillMaxWidth(), color = muted, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun DriverTripSummary(model: TaltetiaModel) {
    // Only snapshot events whose trip_id matches the current trip are listed.
    val trip = model.currentTrip; val stops = list(trip, "stops"); val events = list(model.snapshot, "events").filter { it.optInt("trip_id") == trip.optInt("id") }
    // Both timestamps must parse as OffsetDateTime, otherwise the card shows "—", for example when
    // finished_at is blank on an unfinished trip. Minutes are truncated and clamped at zero, so
    // 1h35m gives "95 min" and a reversed pair gives "0 min".
    val duration = runCatching { val s = OffsetDateTime.parse(str(trip, "started_at")); val e = OffsetDateTime.parse(str(trip, "finished_at")); "${Duration.between(s, e).toMinutes().coerceAtLeast(0)} min" }.getOrDefault("—")
    Page("") {
        // A completed trip gets the green card and the "Viagem concluída" title. Any other status
        // shows a neutral summary.
        ParentCard(background = if (str(trip, "status") == "completed") softGreen else softBlue) { ParentLogo(); SuccessBubble(); Text(if (str(trip, "status") == "completed") "Viagem concluída" else "Resumo da viagem", fontWeight = FontWeight.Bold); Text(str(trip, "name"), textAlign = TextAlign.Center, color = muted, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { DriverMetric(duration, "Tempo total", TaltetiaIcons.schedule, Modifier.weight(1f)); DriverMetric(stops.size.toString(), "Paradas", TaltetiaIcons.map, Modifier.weight(1f)); DriverMetric(stops.count { str(it, "status") == "delivered" }.toString(), "Entregas", TaltetiaIcons.shield, Modifier.weight(1f), green) }
        // Mileage is shown only when both the start and end readings exist. Blank start or end
        // times are filtered out.
        ParentCard { Checklist("Linha do tempo", "", listOf("Início" to Formatters.dateTime(str(trip, "started_at")), "Fim" to Formatters.dateTime(str(trip, "finished_at")), "Quilometragem" to trip.takeIf { it.has("vehicle_km_start") && it.has("vehicle_km_end") }?.let { "${trip.intValue("vehicle_km_start")} → ${trip.intValue("vehicle_km_end")}" }.orEmpty()).filter { it.second.isNotBlank() }) }
        // Each row pairs the stop label and its sequence with the translated status.
        ParentCard { Checklist("Paradas realizadas", "", stops.map { "${parentStop(it)} ${it.optInt("sequence")}" to statusLabel(str(it, "status")) }) }
        // Event rows carry only a title, and the subtitle text appears only when the list is
        // empty.
        ParentCard { Checklist("Eventos importantes", if (events.isEmpty()) "Nenhum evento registrado." else "", events.map { eventTitle(it) to "" }) }
        ActionButton("Voltar para hoje", { model.screen = "home" })
    }
}

@Composable
fun DriverHistory(model: TaltetiaModel) {
    // Both filters survive recreation through rememberSaveable. A routeId of 0 means all routes.
    val context = LocalContext.current; var routeId by rememberSaveable { mutableIntStateOf(0) }; var period by rememberSaveable { mutableStateOf("30") }
    // Dates are compared as strings against LocalDate's ISO form, which orders correctly only when
    // scheduled_date uses the same yyyy-MM-dd layout. With period "7" the list keeps trips on or
    // after the day seven days before today. A blank date sorts first and is dropped.
    val trips = model.trips.filter { (routeId == 0 || it.optInt("route_id") == routeId) && str(it, "scheduled_date") >= LocalDate.now().minusDays(period.toLong()).toString() }
    Page("") {
        Choice(listOf("7" to "Últimos 7 dias", "30" to "Últimos 30 dias"), period) { period = it }
        // The 0 entry is prepended so "Todas as rotas" maps to the no-filter value used above.
        Select("Rota", listOf(0 to "Todas as rotas") + list(model.snapshot, "routes").map { it.optInt("id") to str(it, "name") }, routeId, onSelect = { routeId = it })
        if (trips.isEmpty()) Empty("Nenhuma viagem registrada neste período.")
        // Tapping a trip stores its id in selectedTripId before opening the summary screen.
        // Completed trips are drawn green and the rest blue.
        trips.forEach { trip -> ParentCard { Box(Modifier.clickable { model.selectedTripId = trip.optInt("id"); model.screen = "trip_summary" }) { StatusRow(routeName(model.snapshot, trip), "${Formatters.date(str(trip, "scheduled_date"))} • ${routeDriver(model.snapshot, trip).optStr("name").ifBlank { "motorista" }}", "${list(trip, "stops").size} paradas", statusLabel(str(trip, "status")), if (str(trip, "status") == "completed") green else bluePrimary) } } }
        ActionButton("Exportar relatório", {
            // The report lists only the trips that pass the current filters, one pipe-separated
            // line each: date, name, status and stop count.
            val report = buildString { append("TALTETIA — RELATÓRIO DE VIAGENS\n"); trips.forEach { append("${str(it, "scheduled_date")} | ${str(it, "name")} | ${statusLabel(str(it, "status"))} | ${list(it, "stops").size} paradas\n") } }
            // Any exception from starting the share chooser is caught and dropped, so a failed
            // export shows nothing.
            context.runCatching { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report), "Exportar relatório")) }
        }, primary = true, icon = TaltetiaIcons.share, enabled = trips.isNotEmpty())
    }
}

/**
 * The menu only assigns routes to model.screen, and it reuses the same queue count as the
 * connection screen.
 */
@Composable
fun DriverTripMore(model: TaltetiaModel) { Page("") { DriverMenu(TaltetiaIcons.pin, "Conexão e GPS", "Confira o compartilhamento da localização") { model.screen = "connection" }; DriverMenu(TaltetiaIcons.database, "Registros pendentes", "${model.queueCount} aguardando sincronização") { model.screen = "pending_records" }; DriverMenu(TaltetiaIcons.map, "Reorganizar paradas", "Ajustar a ordem por proximidade") { model.screen = "stops" }; DriverMenu(TaltetiaIcons.check, "Finalizar viagem", "Confira os registros antes de encerrar") { model.screen = "finish_trip" } } }
