/*
 * Builds the guardian's main screens (home, children list, child details, child form, live
 * tracking, delivery code and history) together with small helpers that read TaltetiaModel's JSON
 * snapshot. The current child is never kept in screen state: screens read model.editId through
 * selectedChild. Taps navigate by setting editId, selectedTripId and screen, and editId 0 means
 * the first child or a new child depending on the target. A trip is tied to a child through
 * childStop, and stopState turns a stop and its trip into display text and a colour name. Dates
 * are handled as text and compared with string ordering against parentToday.
 */
package com.taltetia.core

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject
import java.time.LocalDate

/**
 * Uses the snapshot's today value when present, else the device date as LocalDate text, so the
 * date filters follow the snapshot's day whenever it sends one.
 */
internal fun parentToday(model: TaltetiaModel) = str(model.snapshot, "today").ifBlank { LocalDate.now().toString() }

/** The child of model.editId, else the first child (editId 0 comes from the home shortcuts). */
internal fun selectedChild(model: TaltetiaModel) = model.students.firstOrNull { it.optInt("id") == model.editId } ?: model.students.firstOrNull() ?: JSONObject()

/**
 * The first stop on the trip with this child's student_id, or null when the child is not on that
 * trip.
 */
internal fun childStop(trip: JSONObject, childId: Int) = list(trip, "stops").firstOrNull { it.optInt("student_id") == childId }

/**
 * Keeps only trips with a stop for the child, in the order of model.trips.
 */
internal fun childTrips(model: TaltetiaModel, childId: Int) = model.trips.filter { childStop(it, childId) != null }

/**
 * type retorno reads as the trip home and anything else as the trip to school. take(5) keeps hours
 * and minutes, so 07:30:00 becomes 07:30.
 */
private fun tripTitle(trip: JSONObject) = "${if (str(trip, "type") == "retorno") "Volta para casa" else "Ida para a escola"} · ${str(trip, "start_time").take(5)}"

/** What the parent reads about one child's stop, with the Status colour. */
internal fun stopState(trip: JSONObject, stop: JSONObject): Pair<String, String> = when (str(stop, "status")) {
    "boarded" -> "Embarcou às ${timeLabel(str(stop, "boarded_at"))}" to "blue"
    "delivered" -> "${if (str(trip, "type") == "retorno") "Entregue em casa" else "Entregue na escola"} às ${timeLabel(str(stop, "delivered_at"))}" to "green"
    "absent" -> "Ausente${str(stop, "absence_reason").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}" to "amber"
    else -> when (str(trip, "status")) {
        "in_progress" -> "Van a caminho" to "blue"
        "completed" -> "Viagem encerrada" to "green"
        else -> "Previsto para ${str(stop, "scheduled_time").ifBlank { str(trip, "start_time") }.take(5)}" to "blue"
    }
}

/** Lets the parent switch the selected child when there are several. */
@Composable internal fun ChildPicker(model: TaltetiaModel) {
    // Appears only with two or more children. Choosing one writes its id to editId, which every
    // screen using selectedChild then follows.
    if (model.students.size > 1) Select("Filho", model.students.map { it.optInt("id") to str(it, "name") }, selectedChild(model).optInt("id"), { model.editId = it })
}

@Composable fun ParentHome(model: TaltetiaModel) {
    val user = obj(model.snapshot, "user"); val today = parentToday(model)
    // isNull is true both for a JSON null and for a missing read_at key, so both count as unread.
    val unread = list(model.snapshot, "notifications").count { it.isNull("read_at") }
    Page {
        // Greets with the first word of the name; a name without spaces is used whole.
        Text("Olá, ${str(user, "name").substringBefore(" ")}!", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        Text("Acompanhe o transporte dos seus filhos.", color = muted, fontSize = 13.sp)
        // optBoolean gives false for a missing key, so the banner also shows when email_verified
        // is absent.
        if (!user.optBoolean("email_verified")) ParentCard(background = softYellow) { ParentRow(TaltetiaIcons.info, "Confirme seu e-mail", "Toque para receber o código de verificação") { model.screen = "email_verification" } }
        SectionTitle("Hoje")
        if (model.students.isEmpty()) {
            Empty("Nenhum filho vinculado ainda.")
            // editId 0 opens StudentForm in create mode.
            ActionButton("Vincular meu filho", { model.editId = 0; model.screen = "student_form" }, icon = TaltetiaIcons.add)
        }
        model.students.forEach { child ->
            val id = child.optInt("id")
            ParentCard {
                ParentPerson(model, "student", child, listOf(str(child, "school_name"), str(child, "grade")).filter { it.isNotBlank() }.joinToString(" · "), onClick = { model.editId = id; model.screen = "student_details" })
                // Only this child's trips whose scheduled_date exactly equals today's text.
                val trips = childTrips(model, id).filter { str(it, "scheduled_date") == today }
                if (trips.isEmpty()) Text("Sem viagem programada para hoje.", color = muted, fontSize = 12.sp)
                trips.forEach { trip ->
                    val (label, colour) = stopState(trip, childStop(trip, id) ?: JSONObject())
                    // Sets both the child and the trip so that tracking opens on this trip.
                    ParentRow(TaltetiaIcons.directionsBus, tripTitle(trip), "Viagem ${statusLabel(str(trip, "status")).lowercase()}") { model.editId = id; model.selectedTripId = trip.optInt("id"); model.screen = "tracking" }
                    Status(label, colour)
                }
            }
        }
        SectionTitle("Acesso rápido")
        ParentCard {
            ParentRow(TaltetiaIcons.groups, "Meus filhos", "${model.students.size} vinculados") { model.screen = "children" }
            ParentRow(TaltetiaIcons.map, "Acompanhar viagem", "Posição da van ao vivo") { model.selectedTripId = 0; model.screen = "tracking" }
            // editId 0 makes the absences screen, and the receivers screen below, fall back to the
            // first child.
            ParentRow(TaltetiaIcons.calendarMonth, "Ausências", "Avise quando seu filho não vai") { model.editId = 0; model.screen = "absences" }
            ParentRow(TaltetiaIcons.shield, "Pessoas autorizadas", "Quem pode receber seu filho") { model.editId = 0; model.screen = "receivers" }
            ParentRow(TaltetiaIcons.notifications, "Notificações", if (unread == 0) "Nada novo" else "$unread não lidas") { model.screen = "notices" }
            ParentRow(TaltetiaIcons.schedule, "Histórico", "Viagens anteriores") { model.screen = "history" }
            ParentRow(TaltetiaIcons.person, "Perfil e preferências", "Sua conta e notificações") { model.screen = "profile" }
        }
    }
}

@Composable fun ChildrenScreen(model: TaltetiaModel) {
    Page {
        if (model.students.isEmpty()) Empty("Vincule seu filho com o código de convite do transportador.")
        model.students.forEach { child ->
            ParentCard { ParentPerson(model, "student", child, listOf(childAge(child), str(child, "school_name")).filter { it.isNotBlank() }.joinToString(" · "), onClick = { model.editId = child.optInt("id"); model.screen = "student_details" }) }
        }
        ActionButton("Adicionar filho", { model.editId = 0; model.screen = "student_form" }, icon = TaltetiaIcons.add)
    }
}

@Composable fun ParentStudentDetails(model: TaltetiaModel) {
    val child = selectedChild(model); val id = child.optInt("id")
    // Today's trips for this child, by exact scheduled_date match.
    val today = childTrips(model, id).filter { str(it, "scheduled_date") == parentToday(model) }
    Page {
        // selectedChild falls back to the first child, so an empty object here means the guardian
        // has no children.
        if (child.length() == 0) { Empty("Filho não encontrado."); return@Page }
        ParentCard {
            ParentPerson(model, "student", child, listOf(childAge(child), str(child, "grade")).filter { it.isNotBlank() }.joinToString(" · "), avatarSize = 65)
            ParentRow(TaltetiaIcons.school, str(child, "school_name").ifBlank { "Escola não informada" }, "Escola") {}
            if (str(child, "birth_date").isNotBlank()) ParentRow(TaltetiaIcons.calendarMonth, Formatters.date(str(child, "birth_date")), "Nascimento") {}
            if (str(child, "pickup_address").isNotBlank()) ParentRow(TaltetiaIcons.pin, str(child, "pickup_address"), "Embarque") {}
            if (str(child, "dropoff_address").isNotBlank()) ParentRow(TaltetiaIcons.pin, str(child, "dropoff_address"), "Desembarque") {}
            if (str(child, "emergency_phone").isNotBlank()) ParentRow(TaltetiaIcons.call, str(child, "emergency_phone"), "Telefone de emergência") {}
        }
        // Same stop text as on the home screen, without the colour chip; tapping opens tracking on
        // that trip.
        today.forEach { trip -> ParentCard { ParentRow(TaltetiaIcons.directionsBus, tripTitle(trip), stopState(trip, childStop(trip, id) ?: JSONObject()).first) { model.selectedTripId = trip.optInt("id"); model.screen = "tracking" } } }
        ParentCard {
            // Leaves editId unchanged, so the form's edit or create mode follows its current
            // value.
            ParentRow(TaltetiaIcons.edit, "Editar dados", "Nome, nascimento e série") { model.screen = "student_form" }
            // Counts this child's absences dated today or later, the same filter
            // ParentScheduledAbsences lists.
            ParentRow(TaltetiaIcons.calendarMonth, "Ausências programadas", "${list(model.snapshot, "absences").count { it.optInt("student_id") == id && str(it, "date") >= parentToday(model) }} programadas") { model.screen = "absences" }
            ParentRow(TaltetiaIcons.shield, "Pessoas autorizadas", "${list(model.snapshot, "receivers").count { it.optInt("student_id") == id }} cadastradas") { model.screen = "receivers" }
            // editId still holds this child, so when it is above 0 DeliveryCodeScreen shows only
            // this child's code.
            ParentRow(TaltetiaIcons.lock, "Código de entrega", "Mostre ao motorista na volta para casa") { model.screen = "delivery_code" }
        }
    }
}

@Composable fun StudentForm(model: TaltetiaModel) {
    // editId above 0 edits that child; 0 links a new child with an invite code.
    val editing = model.editId > 0
    val child = if (editing) selectedChild(model) else JSONObject()
    var photo by remember { mutableStateOf<Uri?>(null) }
    var name by rememberSaveable { mutableStateOf(str(child, "name")) }
    var birth by rememberSaveable { mutableStateOf(str(child, "birth_date")) }
    var grade by rememberSaveable { mutableStateOf(str(child, "grade")) }
    var code by rememberSaveable { mutableStateOf("") }
    // null for blank or malformed text, and only a parsed date is checked against today.
    val birthDate = runCatching { LocalDate.parse(birth) }.getOrNull()
    // Compares the parsed date's ISO text with today as strings, which flags any birth date after
    // today.
    val birthError = birthDate != null && birthDate.toString() > parentToday(model)
    Page {
        // Editing goes through PhotoEditor with the child id. A new child only keeps the picked
        // Uri here, and it is uploaded after saving.
        if (editing) PhotoEditor(model, "student", model.editId, name) else ParentPhotoPicker(model, "student", json("name" to name), photo) { photo = it }
        Field("Nome da criança", name, { name = it })
        DateField("Data de nascimento", birth) { birth = it }
        if (birthError) ParentNote("A data de nascimento não pode ser futura.", error = true, icon = TaltetiaIcons.info)
        Field("Série / Ano", grade, { grade = it })
        if (!editing) {
            SectionTitle("Transportador")
            // Uppercases and strips all whitespace as it is typed, so " ab 12cd" becomes "AB12CD".
            Field("Código de convite", code, { code = it.uppercase().filter { c -> !c.isWhitespace() } })
            Text("Peça ao transportador o código de convite mostrado no app dele. Ele vincula seu filho à operação.", color = muted, fontSize = 11.sp, lineHeight = 17.sp)
        }
        // Enabled when the name is filled and the birth date parses (or, when editing, is left
        // blank). The date must also not be in the future, and a new child needs an invite code of
        // at least 4 characters. && binds tighter than ||, so the blank-date allowance applies to
        // editing only.
        ActionButton(if (editing) "Salvar alterações" else "Vincular filho", {
            // ifBlank turns an empty birth date into null; the name is trimmed and the grade goes
            // as typed.
            val data = json("name" to name.trim(), "birth_date" to birth.ifBlank { null }, "grade" to grade)
            // Editing sends the child id and creating sends join_code, never both.
            if (editing) data.put("id", model.editId) else data.put("join_code", code)
            // The upload uses the id from the save result, so it starts only inside this callback.
            // photo can only be set in create mode, because the picker appears only there.
            model.action("save_child", data) { result ->
                photo?.let { model.uploadPhoto("student", result.optInt("id"), it) }
                model.screen = if (editing) "student_details" else "children"
            }
        }, enabled = name.isNotBlank() && (birthDate != null || editing && birth.isBlank()) && !birthError && (editing || code.length >= 4))
    }
}

@Composable fun TrackingScreen(model: TaltetiaModel) {
    val today = parentToday(model)
    val todays = model.trips.filter { str(it, "scheduled_date") == today }
    // Prefers model.currentTrip when it has any content, else the first of today's trips.
    // Otherwise it is an empty object, which ends the page below.
    val trip = model.currentTrip.takeIf { it.length() > 0 } ?: todays.firstOrNull() ?: JSONObject()
    // Ids of this guardian's children; only their stops are listed further down.
    val mine = model.students.map { it.optInt("id") }
    val stops = list(trip, "stops")
    val events = list(model.snapshot, "events").filter { it.optInt("trip_id") == trip.optInt("id") }
    Page {
        // With several trips today a chooser appears. Ids travel as strings through Choice and
        // come back via toInt into selectedTripId.
        if (todays.size > 1) Choice(todays.map { it.optInt("id").toString() to tripTitle(it) }, trip.optInt("id").toString()) { model.selectedTripId = it.toInt() }
        if (trip.length() == 0) { Empty("Nenhuma viagem hoje para seus filhos."); return@Page }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text(str(trip, "name"), fontSize = 17.sp, fontWeight = FontWeight.Bold); Text(tripTitle(trip), color = muted, fontSize = 12.sp) }
            Status(statusLabel(str(trip, "status")), if (str(trip, "status") == "completed") "green" else "blue")
        }
        // online is false whenever model.offline is true.
        ParentMap(trip, list(model.snapshot, "schools"), height = 280, online = !model.offline)
        val location = trip.optJSONObject("location")
        // A trip in progress without a location shows a waiting line. Once there is a location, it
        // shows how long ago it was taken, preferring captured_at and falling back to reported_at.
        if (location != null || str(trip, "status") == "in_progress") Text(if (location == null) "Aguardando a primeira posição da van." else "Última posição: ${Formatters.relative(str(location, "captured_at").ifBlank { str(location, "reported_at") })}", color = muted, fontSize = 11.sp)
        // Lists only stops of this guardian's children, in the trip's stop order.
        stops.filter { it.optInt("student_id") in mine }.forEach { stop ->
            val child = model.students.firstOrNull { it.optInt("id") == stop.optInt("student_id") } ?: json("id" to stop.optInt("student_id"), "name" to str(stop, "student_name"))
            val (label, colour) = stopState(trip, stop)
            ParentCard { ParentPerson(model, "student", child, label); Status(statusLabel(str(stop, "status")), colour) }
        }
        ParentCard { DriverTripTimes(trip) }
        ParentCard { DriverTripPeople(trip) }
        ParentCard { DriverTripCounts(events, stops) }
        // Shown only for a retorno trip that is not completed. editId 0 makes the code screen pick
        // children from the current trip.
        if (str(trip, "type") == "retorno" && str(trip, "status") != "completed") ActionButton("Mostrar código de entrega", { model.editId = 0; model.screen = "delivery_code" }, icon = TaltetiaIcons.lock)
    }
}

@Composable fun DeliveryCodeScreen(model: TaltetiaModel) {
    // Student ids on model.currentTrip; the list is empty when that trip has no stops.
    val onTrip = list(model.currentTrip, "stops").map { it.optInt("student_id") }
    // When editId is above 0, only that child is shown. Otherwise it shows the children on the
    // current trip, or every child when none of them is on it.
    val children = if (model.editId > 0) listOf(selectedChild(model)) else model.students.filter { it.optInt("id") in onTrip }.ifEmpty { model.students }
    Page {
        ParentNote("Na volta para casa, o motorista só entrega seu filho depois de digitar este código. Mostre-o apenas a quem recebe a criança.", icon = TaltetiaIcons.shield)
        if (children.isEmpty()) Empty("Nenhum filho vinculado.")
        children.forEach { child ->
            ParentCard {
                ParentPerson(model, "student", child, "Código de entrega")
                // Puts a space between characters, so 1234 shows as "1 2 3 4"; a missing code
                // shows as spaced dashes.
                Text(str(child, "delivery_code").ifBlank { "----" }.toList().joinToString(" "), Modifier.fillMaxWidth(), fontSize = 42.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, color = navy)
            }
        }
    }
}

@Composable fun HistoryScreen(model: TaltetiaModel) {
    // Day count kept as text, "7" or "30", matching the Choice keys and converted with toLong
    // below.
    var period by rememberSaveable { mutableStateOf("30") }
    // 0 means all children.
    var childId by rememberSaveable { mutableIntStateOf(0) }
    // Start of the window, today minus the chosen days, as ISO text for string comparison.
    val from = LocalDate.parse(parentToday(model)).minusDays(period.toLong()).toString()
    val mine = model.students.map { it.optInt("id") }.filter { childId == 0 || it == childId }
    // A trip is history when its date is on or after from and it is either completed or dated
    // before today. It also needs a stop for a selected child, so today's unfinished trips are
    // left out. Results are sorted newest first by date plus start time text.
    val trips = model.trips.filter { trip -> str(trip, "scheduled_date") >= from && (str(trip, "status") == "completed" || str(trip, "scheduled_date") < parentToday(model)) && list(trip, "stops").any { it.optInt("student_id") in mine } }
        .sortedByDescending { str(it, "scheduled_date") + str(it, "start_time") }
    Page {
        Choice(listOf("7" to "Últimos 7 dias", "30" to "Últimos 30 dias"), period) { period = it }
        // The child filter appears only with two or more children; with one, childId stays 0 and
        // covers all.
        if (model.students.size > 1) Select("Filho", listOf(0 to "Todos") + model.students.map { it.optInt("id") to str(it, "name") }, childId, { childId = it })
        if (trips.isEmpty()) Empty("Nenhuma viagem neste período.")
        trips.forEach { trip ->
            ParentCard {
                ParentRow(TaltetiaIcons.calendarMonth, "${driverDate(str(trip, "scheduled_date"))} · ${tripTitle(trip)}", str(trip, "name")) { model.selectedTripId = trip.optInt("id"); model.screen = "tracking" }
                // One line per stop of the selected children on this trip, using the same text as
                // stopState.
                list(trip, "stops").filter { it.optInt("student_id") in mine }.forEach { stop -> Text("${str(stop, "student_name")}: ${stopState(trip, stop).first}", color = muted, fontSize = 12.sp) }
                Status(statusLabel(str(trip, "status")), if (str(trip, "status") == "completed") "green" else "blue")
            }
        }
    }
}
