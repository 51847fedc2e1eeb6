package com.taltetia.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

internal fun tripType(trip: JSONObject): String = if (str(trip, "type") == "retorno") "Retorno para casa" else "Ida para a escola"

/** Today's trips (each opens its start screen, or the active trip when in progress) and the ways to the other areas. */
@Composable
fun DriverHome(model: TaltetiaModel, startTrip: (Int) -> Unit) {
    val today = str(model.snapshot, "today"); val user = obj(model.snapshot, "user")
    val trips = model.trips.filter { str(it, "scheduled_date") == today }.sortedBy { str(it, "start_time") }
    val unread = list(model.snapshot, "notifications").count { it.isNull("read_at") }
    Page("") {
        Text("Olá, ${str(user, "name").substringBefore(' ').ifBlank { "motorista" }}", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        Text(driverDate(today), color = muted, fontSize = 13.sp)
        SectionTitle("Viagens de hoje")
        if (trips.isEmpty()) Empty("Nenhuma viagem programada para hoje.")
        trips.forEach { trip -> key(trip.optInt("id")) { HomeTripCard(model, trip, startTrip) } }
        SectionTitle("Atalhos")
        DriverMenu(TaltetiaIcons.groups, "Cadastros", "Alunos, escolas, veículos e transportador") { model.screen = "catalog" }
        DriverMenu(TaltetiaIcons.map, "Rotas", "${list(model.snapshot, "routes").size} cadastradas") { model.screen = "routes" }
        DriverMenu(TaltetiaIcons.notifications, "Avisos", if (unread > 0) "$unread não lidos" else "Nenhum aviso novo") { model.screen = "notices" }
        DriverMenu(TaltetiaIcons.calendarMonth, "Histórico de viagens", "Resumos e relatório") { model.screen = "history" }
        DriverMenu(TaltetiaIcons.business, "Mais opções", "Transportador, perfil, plano e registros") { model.screen = "driver_more" }
    }
}

@Composable
private fun HomeTripCard(model: TaltetiaModel, trip: JSONObject, startTrip: (Int) -> Unit) {
    val id = trip.optInt("id"); val status = str(trip, "status"); val stops = list(trip, "stops")
    val own = obj(trip, "driver").optInt("id") == obj(model.snapshot, "user").optInt("id")
    val fresh = rememberPositionFresh(trip) && !model.offline
    ParentCard(if (status == "in_progress") softBlue else Color.White) {
        StatusRow(str(trip, "name"), "${str(trip, "start_time").take(5)} • ${tripType(trip)}", "${stops.size} paradas • ${DriverFlow.completed(stops)} concluídas • ${str(obj(trip, "vehicle"), "plate").ifBlank { "sem veículo" }}", statusLabel(status), if (status == "completed") green else blue)
        when (status) {
            "in_progress" -> {
                ActionButton("Continuar viagem", { model.selectedTripId = id; model.screen = "active_trip" }, primary = true, icon = TaltetiaIcons.directionsBus)
                if (own && !fresh) ActionButton("Retomar compartilhamento", { model.selectedTripId = id; startTrip(id) }, secondary = true, icon = TaltetiaIcons.pin)
            }
            "completed" -> ActionButton("Ver resumo", { model.selectedTripId = id; model.screen = "trip_summary" }, secondary = true, icon = TaltetiaIcons.check)
            else -> ActionButton("Ver viagem e iniciar", { model.selectedTripId = id; model.screen = "trip_start" }, icon = TaltetiaIcons.chevronRight)
        }
    }
}

/** The chosen trip before it starts: its stops and children, vehicle and driver; "Iniciar viagem" asks for GPS consent through startTrip. */
@Composable
fun DriverTripStart(model: TaltetiaModel, startTrip: (Int) -> Unit) {
    val trip = model.currentTrip; val id = trip.optInt("id"); val stops = list(trip, "stops"); val status = str(trip, "status")
    val school = list(model.snapshot, "schools").firstOrNull { it.optInt("id") == obj(trip, "settings").optInt("school_id") }
    Page("") {
        if (id == 0) { Empty("Viagem não encontrada."); ActionButton("Voltar para hoje", { model.screen = "home" }); return@Page }
        ParentCard {
            Text(str(trip, "name"), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("${tripType(trip)} • início às ${str(trip, "start_time").take(5)}", color = muted, fontSize = 12.sp)
            Text(driverDate(str(trip, "scheduled_date")), color = muted, fontSize = 12.sp)
        }
        ParentCard { DriverTripPeople(trip); school?.let { DeliverySchoolRow(it) } }
        SectionTitle("Paradas e alunos (${stops.size})")
        if (stops.isEmpty()) Empty("Esta rota ainda não tem alunos.")
        else ParentCard { stops.forEachIndexed { index, stop -> DriverStudentRow(model, stop, index + 1) } }
        when (status) {
            "in_progress" -> ActionButton("Abrir viagem em andamento", { model.screen = "active_trip" }, primary = true, icon = TaltetiaIcons.directionsBus)
            "completed" -> ActionButton("Ver resumo", { model.screen = "trip_summary" }, secondary = true, icon = TaltetiaIcons.check)
            else -> {
                ParentNote("Ao iniciar, pediremos autorização para enviar a posição do veículo às famílias a cada 5 segundos durante a viagem.", icon = TaltetiaIcons.pin)
                if (model.offline) ParentNote("Conecte-se à internet para iniciar a viagem.", true)
                ActionButton("Iniciar viagem", { startTrip(id) }, primary = true, enabled = !model.offline && stops.isNotEmpty(), icon = TaltetiaIcons.directionsBus)
            }
        }
    }
}
