/*
 * Composable forms keep a student's or school's fields in saveable state and send them as one JSON
 * object through model.action, under "save_student" or "save_school". Both forms hand the address
 * to DriverAddressField, which geocodes the typed text after a pause and returns coordinates
 * through onPoint. It also returns coordinates when the user picks one of several matches or taps
 * the map. Editing an address clears the stored latitude and longitude, which lets a fresh lookup
 * run. An id is added to the payload only when an existing record is being edited.
 */
package com.taltetia.core

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

// Driver forms: student and school registration with guardian linking, emergency contact
// and guided address/map picking.
@Composable
fun DriverStudentForm(model: TaltetiaModel) {
    val editingId = model.editId
    // With no matching id, for example editId 0 for a new student, the empty JSONObject makes
    // every field start blank; rememberSaveable reads these values only on first composition.
    val student = model.students.firstOrNull { it.optInt("id") == editingId } ?: JSONObject()
    var name by rememberSaveable { mutableStateOf(str(student, "name")) }
    var grade by rememberSaveable { mutableStateOf(str(student, "grade")) }
    var schoolId by rememberSaveable { mutableIntStateOf(student.optInt("school_id")) }
    // Only the first guardian's email is prefilled; any further guardians are not shown or sent.
    var guardian by rememberSaveable { mutableStateOf(list(student, "guardians").firstOrNull()?.let { str(it, "email") } ?: "") }
    var emergency by rememberSaveable { mutableStateOf(str(student, "emergency_phone")) }
    var pickup by rememberSaveable { mutableStateOf(str(student, "pickup_address")) }
    var dropoff by rememberSaveable { mutableStateOf(str(student, "dropoff_address")) }
    var pickupLat by rememberSaveable { mutableStateOf(str(student, "latitude")) }
    var pickupLon by rememberSaveable { mutableStateOf(str(student, "longitude")) }
    // Held with plain remember, so a staged photo is not restored when saved state is restored.
    var pendingPhoto by remember { mutableStateOf<Uri?>(null) }
    Page("", null) {
        // An existing student's photo is edited directly by id; a new student's photo is staged
        // and uploaded only after the save returns an id.
        if (editingId > 0) {
            PhotoEditor(model, "student", editingId, name)
        } else {
            ParentPhotoPicker(model, "student", json("name" to name), pendingPhoto, { pendingPhoto = it }, null)
        }
        Field("Nome do aluno", name, { name = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Field("Série / Ano", grade, { grade = it })
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Select("Escola", list(model.snapshot, "schools").map { it.optInt("id") to str(it, "name") }, schoolId, { schoolId = it })
            }
        }
        SectionTitle("Responsável")
        list(student, "guardians").firstOrNull()?.let { str(it, "name").takeIf { value -> value.isNotBlank() } }?.let { Text(it, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        Field("E-mail do responsável cadastrado", guardian, { guardian = it })
        Field("Telefone de emergência", emergency, { emergency = it })
        Text("O responsável precisa ter uma conta no app dos pais para vincular o aluno.", color = muted, fontSize = 11.sp)
        SectionTitle("Endereços")
        // Clearing the coordinates on each edit lets DriverAddressField look up again, since it
        // skips lookup while latitude parses; points come back as Doubles and are stored as text.
        DriverAddressField("Endereço de embarque", pickup, { pickup = it; pickupLat = ""; pickupLon = "" }, pickupLat, pickupLon, { lat, lon -> pickupLat = lat.toString(); pickupLon = lon.toString() }, list(model.snapshot, "schools"), schoolId, online = !model.offline)
        Field("Endereço de desembarque", dropoff, { dropoff = it })
        // Enabled only with a name, a chosen school id above 0, a guardian email containing "@"
        // and both addresses; coordinates are optional.
        ActionButton("Salvar aluno", {
            val data = json("name" to name, "school_id" to schoolId, "grade" to grade, "guardian_email" to guardian.trim(), "emergency_phone" to emergency, "pickup_address" to pickup, "dropoff_address" to dropoff, "latitude" to pickupLat.toDoubleOrNull(), "longitude" to pickupLon.toDoubleOrNull())
            if (editingId > 0) data.put("id", editingId)
            model.action("save_student", data) { result ->
                pendingPhoto?.let { model.uploadPhoto("student", result.optInt("id"), it) }
                model.screen = "students"
            }
        }, enabled = name.isNotBlank() && schoolId > 0 && guardian.contains("@") && pickup.isNotBlank() && dropoff.isNotBlank())
    }
}

/**
 * onSaved defaults to opening the school list, and editingId defaults to model.editId, so callers
 * can embed this form with their own id and follow-up.
 */
@Composable
fun SchoolForm(model: TaltetiaModel, onSaved: () -> Unit = { model.screen = "schools" }, editingId: Int = model.editId) {
    val school = list(model.snapshot, "schools").firstOrNull { it.optInt("id") == editingId } ?: JSONObject()
    var name by rememberSaveable { mutableStateOf(str(school, "name")) }
    var address by rememberSaveable { mutableStateOf(str(school, "address")) }
    var latitude by rememberSaveable { mutableStateOf(str(school, "latitude")) }
    var longitude by rememberSaveable { mutableStateOf(str(school, "longitude")) }
    Page("", null) {
        Field("Nome da escola", name, { name = it })
        // With isSchool set, the map shows only this school, built from the form's own
        // coordinates; the empty list and id 1 fill the unused student parameters.
        DriverAddressField("Endereço", address, { address = it; latitude = ""; longitude = "" }, latitude, longitude, { lat, lon -> latitude = lat.toString(); longitude = lon.toString() }, emptyList(), 1, schoolName = name, isSchool = true, online = !model.offline)
        ActionButton("Salvar escola", {
            val data = json("name" to name, "address" to address, "latitude" to latitude.toDoubleOrNull(), "longitude" to longitude.toDoubleOrNull())
            if (editingId > 0) data.put("id", editingId)
            model.action("save_school", data) { onSaved() }
        }, enabled = name.isNotBlank() && address.isNotBlank())
    }
}

/**
 * The local state is keyed on address, so every address change resets manual mode, errors and
 * results to their starting values.
 */
@Composable
private fun DriverAddressField(
    label: String,
    address: String,
    onAddress: (String) -> Unit,
    latitude: String,
    longitude: String,
    onPoint: (Double, Double) -> Unit,
    schools: List<JSONObject>,
    selectedSchool: Int,
    schoolName: String = "",
    isSchool: Boolean = false,
    online: Boolean = true
) {
    val context = LocalContext.current
    var manual by remember(address) { mutableStateOf(false) }
    var searching by remember(address) { mutableStateOf(false) }
    var searchError by remember(address) { mutableStateOf("") }
    var results by remember(address) { mutableStateOf(emptyList<AddressLocation>()) }
    LaunchedEffect(address, manual, online) {
        // Lookup needs at least 8 trimmed characters, so "Rua A 1" (7) is skipped; it is also
        // skipped after a manual choice, when offline, or while a latitude is already set.
        if (manual || address.trim().length < 8 || latitude.toDoubleOrNull() != null || !online) return@LaunchedEffect
        searching = true
        try {
            // Debounce so typing does not geocode the full address on every keystroke.
            delay(800)
            // Each address change restarts this effect and cancels the pending delay, so only the
            // text that stays unchanged for 800 ms is searched.
            results = AddressLookup.search(context, address)
            if (results.isEmpty()) {
                searchError = "Endereço não encontrado. Inclua número, cidade e estado."
            } else {
                // The first match is applied automatically; when there are several, the list below
                // lets the user choose a different one.
                onPoint(results.first().latitude, results.first().longitude)
            }
        } catch (timeout: TimeoutCancellationException) {
            searchError = "A busca demorou. Tente ajustar o endereço ou toque no mapa."
        } catch (cancelled: CancellationException) {
            // Other cancellations, such as a restart caused by a new address, are rethrown so the
            // effect stops instead of showing an error.
            throw cancelled
        } catch (error: Exception) {
            searchError = "Busca indisponível. Confira a conexão ou ajuste o ponto no mapa."
        } finally {
            // Runs on cancellation too, so the "locating" text never stays on screen.
            searching = false
        }
    }
    Field(label, address, onAddress)
    if (searching) Text("Localizando endereço…", color = muted, fontSize = 11.sp)
    if (searchError.isNotBlank()) Text(searchError, color = muted, fontSize = 11.sp)
    // A choice list appears only for more than one match and disappears once a point is picked,
    // because picking sets manual.
    if (results.size > 1 && !manual) {
        results.forEach { location -> TextButton({ manual = true; onPoint(location.latitude, location.longitude) }) { Text(location.label, fontSize = 11.sp) } }
    }
    // The map appears once the address is long enough to search or a coordinate already exists.
    if (address.trim().length >= 8 || latitude.toDoubleOrNull() != null) {
        val school = json("id" to selectedSchool, "name" to schoolName.ifBlank { "Escola" }, "latitude" to latitude.toDoubleOrNull(), "longitude" to longitude.toDoubleOrNull())
        // For students, the point being edited is passed as an editable student with id 0, tied to
        // the selected school.
        val student = if (isSchool) null else json("id" to 0, "school_id" to selectedSchool, "latitude" to latitude.toDoubleOrNull(), "longitude" to longitude.toDoubleOrNull())
        ParentCard {
            // Setting manual restarts the effect, which then returns early, so a tapped point is
            // not overwritten by the search.
            ParentMap(json("settings" to json("school_id" to selectedSchool)), if (isSchool) listOf(school) else schools, height = 200, online = online, editableStudent = student, onMapTap = {
                manual = true
                onPoint(it.latitude(), it.longitude())
            })
            Text("Toque no mapa para ajustar a localização.", color = muted, fontSize = 11.sp)
        }
    }
}
