/*
 * Two Compose forms keep their fields in saveable local state and submit them as JSON payloads
 * through model.action. VehicleForm pre-fills from the vehicle in model.snapshot whose id equals
 * model.editId and falls back to defaults when none matches. Its action callback sets model.screen
 * to "vehicles". InviteDriverScreen starts empty and runs onSaved from its action callback. Each
 * form enables its submit button only when a local check on the current field values passes.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

@Composable fun VehicleForm(model: TaltetiaModel) {
    // When editId matches no vehicle, for example when adding a new one, an empty JSONObject is
    // used, so every field below takes its str default.
    val vehicle = model.snapshot.list("vehicles").firstOrNull { it.optInt("id") == model.editId } ?: JSONObject()
    // rememberSaveable reads these initial values only on first composition, so later snapshot
    // changes do not overwrite what the user has typed.
    var name by rememberSaveable { mutableStateOf(vehicle.str("model")) }
    var plate by rememberSaveable { mutableStateOf(vehicle.str("plate")) }
    var capacity by rememberSaveable { mutableStateOf(vehicle.str("capacity", "15")) }
    var year by rememberSaveable { mutableStateOf(vehicle.str("year")) }
    var color by rememberSaveable { mutableStateOf(vehicle.str("color")) }
    // A vehicle without driver_user_id defaults to the signed-in user's id from snapshot "user".
    var driver by rememberSaveable { mutableIntStateOf(vehicle.optInt("driver_user_id", model.snapshot.obj("user").optInt("id"))) }
    var status by rememberSaveable { mutableStateOf(vehicle.str("status", "active")) }
    // Only the first document is edited, and the payload sends back a single-element documents
    // array built from these two fields.
    var document by rememberSaveable { mutableStateOf(vehicle.list("documents").firstOrNull()?.str("name") ?: "CRLV") }
    // The default expiry is one year from today, in LocalDate's ISO yyyy-MM-dd form.
    var expiry by rememberSaveable { mutableStateOf(vehicle.list("documents").firstOrNull()?.str("valid_until") ?: LocalDate.now().plusYears(1).toString()) }
    Page(if (model.editId > 0) "Editar veículo" else "Adicionar veículo") {
        // The photo editor needs an existing vehicle id, so it is shown only when editing.
        if (model.editId > 0) PhotoEditor(model, "vehicle", model.editId, name)
        Field("Modelo", name, { name = it }, readOnly = false)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The plate is uppercased on every keystroke.
            Column(Modifier.weight(1.5f)) { Field("Placa", plate, { plate = it.uppercase() }, readOnly = false) }
            Column(Modifier.weight(1f)) { Field("Ano", year, { year = it }, numeric = true, readOnly = false) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) { Field("Capacidade (lugares)", capacity, { capacity = it }, numeric = true, readOnly = false) }
            Column(Modifier.weight(1f)) { Field("Cor", color, { color = it }, readOnly = false) }
        }
        Select("Motorista associado", model.snapshot.list("team").map { it.optInt("id") to it.str("name") }, driver, { driver = it })
        Choice(listOf("active" to "Ativo", "suspended" to "Suspenso"), status) { status = it }
        SectionTitle("Documentos")
        Field("Documento", document, { document = it })
        DateField("Validade do documento", expiry) { expiry = it }
        Hint("Os dados documentais são informados pela operação; não representam validação por órgão oficial.")
        // For example, plate "ABC1234" (7 chars) with capacity "abc" stays disabled, because
        // toIntOrNull gives null, which becomes 0.
        val enabled = name.isNotBlank() && plate.length >= 7 && (capacity.toIntOrNull() ?: 0) > 0
        // Capacity and year are sent as toIntOrNull, so a non-numeric year becomes null, and "id"
        // is put only when editing.
        ActionButton("Salvar veículo", { model.action("save_vehicle", json(
            "model" to name, "plate" to plate, "capacity" to capacity.toIntOrNull(), "year" to year.toIntOrNull(), "color" to color,
            "driver_user_id" to driver, "status" to status, "documents" to JSONArray(listOf(json("name" to document, "valid_until" to expiry)))
        ).also { payload -> if (model.editId > 0) payload.put("id", model.editId) }) { model.screen = "vehicles" } }, enabled = enabled)
    }
}

/**
 * By default a saved invite switches to the team screen, and callers can replace this.
 */
@Composable fun InviteDriverScreen(model: TaltetiaModel, onSaved: () -> Unit = { model.screen = "team" }) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }

    Page("Cadastrar motorista") {
        Field("Nome", name, { name = it })
        Field("E-mail", email, { email = it })
        Field("Telefone", phone, { phone = it })
        Field("Senha inicial", password, { password = it }, true)
        Field("Confirmar senha", confirmation, { confirmation = it }, true)
        Hint("Use 12 caracteres, maiúscula, minúscula e número. O motorista poderá alterar a senha no próprio perfil.")
        // Only the password length and its match with the confirmation are checked here, not the
        // character mix the hint mentions.
        val enabled = name.isNotBlank() && email.isNotBlank() && phone.isNotBlank() &&
            password.length >= 12 && password == confirmation
        ActionButton("Cadastrar motorista", {
            // Both the password and its confirmation are sent in the payload.
            model.action("invite_driver", json(
                "name" to name,
                "email" to email,
                "phone" to phone,
                "password" to password,
                "password_confirmation" to confirmation,
            )) { onSaved() }
        }, enabled = enabled)
    }
}
