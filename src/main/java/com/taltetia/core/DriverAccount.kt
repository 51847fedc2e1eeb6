/*
 * Builds the Compose screens for a driver's own account: profile, password change, privacy and
 * data export, plan and invoices, notices, and the privacy policy. Each screen reads the JSON held
 * in model.snapshot and sends changes through model.action, passing an action name and a JSON
 * payload. Moving between screens is done by assigning a string to model.screen. Sharing uses an
 * ACTION_SEND chooser wrapped in runCatching, so if starting the activity throws, the error is
 * dropped and nothing is shown.
 */
package com.taltetia.core

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun DriverProfile(model: TaltetiaModel, onNotifications: () -> Unit) {
val user = model.snapshot.obj("user")
val prefs = user.obj("preferences")
Page("") {
ParentCard { ProfileContent(model, user) }
SectionTitle("Notificações")
ParentCard { with(DriverProfileAlertsSection(onNotifications, prefs, model, user)) { invoke() } }
SectionTitle("Aparência")
ParentCard { with(DriverProfileAccessibilitySection(prefs, model, user)) { invoke() } }
SectionTitle("Conta")
ParentCard { with(DriverProfileAccountSection(model, user)) { invoke() } }
ActionButton("Sair da conta", { model.logout() }, true, true, icon = TaltetiaIcons.logout)
}
}

/**
 * Resends the stored name and phone unchanged, and puts only the one toggled preference key into
 * preferences.
 */
internal fun saveDriverProfile(model: TaltetiaModel, user: JSONObject, key: String, value: Boolean) {
model.action("save_profile", json(
"name" to user.str("name"), "phone" to user.str("phone"),
"preferences" to json(key to value)))
}

@Composable
internal fun DriverPassword(model: TaltetiaModel) {
// rememberSaveable keeps what was typed across configuration changes such as rotation.
var current by rememberSaveable { mutableStateOf("") }
var password by rememberSaveable { mutableStateOf("") }
var confirmation by rememberSaveable { mutableStateOf("") }
Page("") {
ParentNote("Escolha uma senha segura para proteger sua conta.", icon = TaltetiaIcons.lock)
Field("Senha atual", current, { current=it }, secret=true)
Field("Nova senha", password, { password=it }, secret=true)
PasswordRequirements(password, confirmation)
Field("Confirmar nova senha", confirmation, { confirmation=it }, secret=true)
// Saving needs a current password, a new one of at least 12 characters with an uppercase letter, a
// lowercase letter and a digit, and a matching confirmation. For example, "Senhaforte12" passes,
// while "senhaforte12" keeps the button disabled because it has no uppercase letter.
val valid = current.isNotBlank() && password.length >= 12 && password.any(Char::isUpperCase)
&& password.any(Char::isLowerCase) && password.any(Char::isDigit) && password == confirmation
ActionButton("Salvar nova senha", {
model.action("change_password", json(
"current_password" to current, "password" to password,
"password_confirmation" to confirmation)) {
// This trailing lambda clears all three fields and returns the user to the profile screen.
current=""; password=""; confirmation=""; model.screen = "profile"
}
}, enabled=valid)
}
}

@Composable
internal fun DriverPrivacy(model: TaltetiaModel) {
val context = LocalContext.current
val user = model.snapshot.obj("user")
// Plain remember means an open dialog does not survive recreation of the activity.
var delete by remember { mutableStateOf(false) }
Page("") {
ParentCard { LocationPrivacyContent(user, model) }
DriverMenu(TaltetiaIcons.shield, "Política de privacidade", "Como os dados são utilizados") {
model.screen = "privacy_policy"
}
DriverMenu(TaltetiaIcons.receipt, "Exportar meus dados", "Compartilhe uma cópia dos seus dados de conta") {
// optInt gives 0 when a key is missing, so if the user has no id, events that lack a user_id are
// exported too.
val events = model.snapshot.list("events").filter { it.optInt("user_id")==user.optInt("id") }
val export = json("user" to user, "events" to JSONArray(events))
// The exported JSON is printed with an indent of two spaces.
runCatching {
context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
.setType("text/plain").putExtra(Intent.EXTRA_TEXT, export.toString(2)),
"Exportar meus dados"))
}
}
ActionButton("Excluir minha conta", { delete = true }, true, true, icon = TaltetiaIcons.deleteOutline)
}
// The dialog only informs the user. Its one button closes it, and the request is made by
// contacting the company named in the snapshot.
if (delete) AlertDialog(onDismissRequest={delete=false},
confirmButton={TextButton(onClick={delete=false}){Text("Entendi")}},
title={Text("Excluir minha conta")},
text={Text("A solicitação é feita ao transportador da sua operação. Entre em contato com ${model.snapshot.obj("company").str("name")} pelo telefone ${model.snapshot.obj("company").str("phone")}. Os registros de segurança e entrega seguem as regras de retenção da operação.", fontSize=13.sp)})
}

@Composable
internal fun DriverPlans(model: TaltetiaModel) {
val sub = model.snapshot.obj("subscription")
val demo = model.snapshot.optBoolean("demo_mode")
// Holds the invoice whose receipt dialog is open, or null when no dialog is shown.
// ReceiptItemContent receives this state so it can open the dialog.
val receipt = remember { mutableStateOf<JSONObject?>(null) }
val context = LocalContext.current
Page("") {
ParentCard(background = softYellow) { ProfessionalPlanContent(demo, model) }
SectionTitle("Seu uso atual")
Row(horizontalArrangement=Arrangement.spacedBy(10.dp)){
DriverMetric(model.snapshot.list("vehicles").size.toString(), "Veículos", TaltetiaIcons.directionsBus, Modifier.weight(1f))
DriverMetric(model.students.size.toString(), "Alunos", TaltetiaIcons.groups, Modifier.weight(1f))
}
// The plan "free" is shown as "Gratuito"; any other plan value is shown exactly as stored.
Status("Plano atual: "+if(sub.str("plan")=="free")"Gratuito" else sub.str("plan"),"blue")
SectionTitle("Faturas")
if(model.snapshot.list("invoices").isEmpty()) Empty("Nenhuma fatura registrada.")
model.snapshot.list("invoices").forEach { item -> ParentCard { ReceiptItemContent(item, demo, receipt) } }
ParentCard { AutoRenewContent(sub, model, demo) }
// This button appears only in demo mode on a paid plan. It switches to free and turns auto-renew
// off in the same action.
if(demo && sub.str("plan")!="free") ActionButton("Voltar ao plano gratuito", {
model.action("save_subscription", json("plan" to "free", "auto_renew" to false))
}, true)
}
// The shared text keeps the dot in the amount, while the dialog shows a comma. An amount of
// "49.90" is shared as "R$ 49.90" and shown as "R$ 49,90". In demo mode both add a line saying no
// real charge was made.
receipt.value?.let { item -> AlertDialog(onDismissRequest={receipt.value=null},
confirmButton={TextButton(onClick={val share=item.str("description")+"\n"+timeLabel(item.str("created_at"))+"\nR$ "+item.str("amount","0.00")+if(demo)"\nSem cobrança real." else ""; runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,share),"Compartilhar fatura")) }}){Text("Compartilhar")}},
dismissButton={TextButton(onClick={receipt.value=null}){Text("Fechar")}},title={Text("Comprovante")},
text={Text(item.str("description")+"\nR$ "+item.str("amount","0.00").replace(".",",")+if(demo)"\nDemonstração sem cobrança real." else "",fontSize=13.sp)})}
}

@Composable
internal fun DriverNotices(model: TaltetiaModel) {
// Uses one of "all", "alerts" or "messages", the keys passed to Choice below.
var filter by rememberSaveable { mutableStateOf("all") }
Page("") {
Choice(listOf("all" to "Todas", "alerts" to "Alertas", "messages" to "Mensagens"), filter) { filter=it }
// Alerts are recognised by keywords in the title; everything else counts as a message
val items = model.snapshot.list("notifications").filter {
// The match ignores case, so "Viagem iniciada" counts as an alert and "Nova mensagem" counts as a
// message.
val alert = it.str("title").contains("aluno",true) || it.str("title").contains("viagem",true) || it.str("title").contains("ausência",true)
filter == "all" || if(filter=="alerts") alert else !alert }
if (items.isEmpty()) Empty("Nenhuma notificação por aqui.")
// isNull is true when read_at is missing or JSON null, so unread notices get the softBlue
// background.
items.forEach { notice -> ParentCard(background = if(notice.isNull("read_at")) softBlue else Color.White) { with(DriverNoticeContent(notice, model)) { Content() } } }
}
}

@Composable
internal fun DriverPrivacyPolicy() = Page("") { PrivacyPolicyCard() }
