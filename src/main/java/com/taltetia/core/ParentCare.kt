/*
 * Provides the guardian's per-child absence and authorised-receiver screens. Each screen works on
 * the child returned by selectedChild and filters the snapshot's absences or receivers lists by
 * that child's student_id. Changes go through model.action with save_ and delete_ actions, and
 * most of them switch back to the list screen in their callback. Navigation works by setting
 * model.screen. Before opening absence or receiver_form, the list screens store the child in
 * model.editId. The receiver screens also share the file-level receiverId, which names the
 * receiver being edited; 0 means a new one.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject
import java.time.LocalDate

/** The receiver open in receiver_form (0 = new); model.editId stays the child. */
private val receiverId = mutableIntStateOf(0)

@Composable fun ParentScheduledAbsences(model: TaltetiaModel) {
    val child = selectedChild(model)
    // Keeps this child's absences dated today or later, oldest first. Dates are compared as plain
    // strings, which follows calendar order for zero-padded year-month-day text.
    val absences = list(model.snapshot, "absences").filter { it.optInt("student_id") == child.optInt("id") && str(it, "date") >= parentToday(model) }.sortedBy { str(it, "date") }
    Page {
        ChildPicker(model)
        Text("O motorista é avisado e a parada de ${str(child, "name")} fica dispensada na data.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        if (absences.isEmpty()) Empty("Nenhuma ausência programada.")
        absences.forEach { absence ->
            ParentCard {
                ParentRow(TaltetiaIcons.calendarMonth, driverDate(str(absence, "date")), str(absence, "reason").ifBlank { "Sem motivo informado" }) {}
                // Deletes by absence id and passes no callback, so model.screen is left unchanged
                // and the list stays open.
                TextButton({ model.action("delete_absence", json("id" to absence.optInt("id"))) }, contentPadding = PaddingValues(0.dp)) { Text("Cancelar ausência", color = primary) }
            }
        }
        // Putting the child id into editId makes AbsenceScreen open on the same child. The button
        // is disabled when there is no child, which shows up as an empty JSONObject.
        ActionButton("Nova ausência", { model.editId = child.optInt("id"); model.screen = "absence" }, icon = TaltetiaIcons.add, enabled = child.length() > 0)
    }
}

@Composable fun AbsenceScreen(model: TaltetiaModel) {
    val child = selectedChild(model); val today = parentToday(model)
    // Defaults to today's date text from parentToday; DateField sends edits back through the
    // lambda.
    var date by rememberSaveable { mutableStateOf(today) }
    var kind by rememberSaveable { mutableStateOf("Doença") }
    var note by rememberSaveable { mutableStateOf("") }
    // String comparison against today, so any earlier date blocks saving and shows the note below.
    val past = date < today
    // Blocks a second absence for this child whose date string is exactly the same.
    val repeated = list(model.snapshot, "absences").any { it.optInt("student_id") == child.optInt("id") && str(it, "date") == date }
    Page {
        ChildPicker(model)
        // With no child the page stops after the picker and this message; return@Page leaves only
        // the Page content lambda.
        if (child.length() == 0) { Empty("Vincule um filho para avisar ausências."); return@Page }
        ParentCard { ParentPerson(model, "student", child, str(child, "school_name")) }
        DateField("Data da ausência", date) { date = it }
        if (past) ParentNote("Escolha hoje ou uma data futura.", error = true, icon = TaltetiaIcons.info)
        if (repeated) ParentNote("Já existe uma ausência nesta data.", error = true, icon = TaltetiaIcons.info)
        SectionTitle("Motivo")
        Choice(listOf("Doença" to "Doença", "Consulta" to "Consulta", "Viagem" to "Viagem", "Outro" to "Outro"), kind) { kind = it }
        Field("Observação (opcional)", note, { note = it })
        // Enabled only when the date parses as a LocalDate, is not before today and is not a
        // repeat. runCatching turns a parse exception into a disabled button.
        ActionButton("Avisar ausência", {
            // The reason joins the kind and the trimmed note with " · " and drops a blank note.
            // Viagem with note avó becomes "Viagem · avó", and with no note it is just "Viagem".
            // The callback returns to the absences list.
            model.action("save_absence", json("student_id" to child.optInt("id"), "date" to date, "reason" to listOf(kind, note.trim()).filter { it.isNotBlank() }.joinToString(" · "))) { model.screen = "absences" }
        }, enabled = runCatching { LocalDate.parse(date) }.isSuccess && !past && !repeated)
    }
}

@Composable fun ReceiversScreen(model: TaltetiaModel) {
    val child = selectedChild(model)
    // Only the receivers whose student_id matches the selected child.
    val receivers = list(model.snapshot, "receivers").filter { it.optInt("student_id") == child.optInt("id") }
    Page {
        ChildPicker(model)
        Text("Somente estas pessoas, além de você, podem receber ${str(child, "name")} na entrega.", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        if (receivers.isEmpty()) Empty("Nenhuma pessoa autorizada.")
        // Tapping sets receiverId before switching screens, so the editor loads that receiver.
        // editId keeps the child for the editor's fallback.
        receivers.forEach { receiver ->
            ParentCard { ParentRow(TaltetiaIcons.person, str(receiver, "name"), listOf(str(receiver, "relation"), str(receiver, "phone")).filter { it.isNotBlank() }.joinToString(" · ")) { receiverId.intValue = receiver.optInt("id"); model.editId = child.optInt("id"); model.screen = "receiver_form" } }
        }
        // receiverId 0 makes the editor start empty and save without an id.
        ActionButton("Adicionar pessoa", { receiverId.intValue = 0; model.editId = child.optInt("id"); model.screen = "receiver_form" }, icon = TaltetiaIcons.add, enabled = child.length() > 0)
    }
}

@Composable fun ParentReceiverEditor(model: TaltetiaModel) {
    // Looks up receiverId in the snapshot. A 0 or unknown id yields an empty JSONObject, so id
    // below is 0 and the form works in create mode.
    val receiver = list(model.snapshot, "receivers").firstOrNull { it.optInt("id") == receiverId.intValue } ?: JSONObject()
    val id = receiver.optInt("id")
    // An existing receiver picks its child by its own student_id. A new one falls back to
    // model.editId through optInt's default, and if no child matches, selectedChild decides.
    val child = model.students.firstOrNull { it.optInt("id") == receiver.optInt("student_id", model.editId) } ?: selectedChild(model)
    // The fields are seeded from the receiver once; after that rememberSaveable keeps the edits.
    var name by rememberSaveable { mutableStateOf(str(receiver, "name")) }
    var document by rememberSaveable { mutableStateOf(str(receiver, "document")) }
    var phone by rememberSaveable { mutableStateOf(str(receiver, "phone")) }
    var relation by rememberSaveable { mutableStateOf(str(receiver, "relation")) }
    // The error shows only for a partly typed CPF. An empty field shows nothing, although Salvar
    // still stays disabled until there are 11 digits.
    val documentError = document.isNotEmpty() && document.length != 11
    Page {
        Text("Autorizada a receber ${str(child, "name")}.", color = muted, fontSize = 12.sp)
        Field("Nome completo", name, { name = it })
        // Keeps digits only and at most 11 of them, so a pasted CPF with dots and a dash is
        // reduced to its digits.
        Field("CPF", document, { document = it.filter(Char::isDigit).take(11) }, document = true)
        if (documentError) ParentNote("O CPF precisa ter 11 dígitos.", error = true, icon = TaltetiaIcons.info)
        Field("Telefone", phone, { phone = it })
        Field("Parentesco (ex.: avó, tio)", relation, { relation = it })
        ActionButton("Salvar", {
            val data = json("student_id" to child.optInt("id"), "name" to name.trim(), "document" to document, "phone" to phone, "relation" to relation.trim())
            // Only an existing receiver sends its id; a new one is saved without it.
            if (id > 0) data.put("id", id)
            // The callback returns to the receivers list.
            model.action("save_receiver", data) { model.screen = "receivers" }
        }, enabled = child.length() > 0 && name.isNotBlank() && document.length == 11 && phone.isNotBlank() && relation.isNotBlank())
        // Shown only for an existing receiver; on success it also returns to the list.
        if (id > 0) ActionButton("Remover autorização", { model.action("delete_receiver", json("id" to id)) { model.screen = "receivers" } }, secondary = true, icon = TaltetiaIcons.close)
    }
}
