/*
 * Builds the parent's account screens: profile, notification preferences, email verification,
 * plan, and the invoice list and details. Notifications are sorted into kinds by
 * parentNotificationKind, and parentNotificationEnabled checks the matching boolean in the user's
 * preferences, where an unset kind counts as on. Every screen reads model.snapshot, and navigation
 * works by setting model.screen. The invoice list also sets model.editId, which ParentInvoice then
 * uses to look up its invoice. Toggles are disabled while model.busy is set.
 */
package com.taltetia.core

import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

/** Parent notification kinds (preference key to label), in the order a title is matched. */
private val parentKinds = listOf("boarding" to "Embarque e saída da van", "delivery" to "Entrega e fim da viagem", "absence" to "Ausências", "delay" to "Atrasos e ocorrências", "general" to "Comunicados gerais")

/** The kind of a notification: its "kind" when it names one, else read from its title; anything unmatched is "general". */
internal fun parentNotificationKind(record: JSONObject): String = str(record, "kind").takeIf { k -> parentKinds.any { it.first == k } } ?: str(record, "title").lowercase().let { t ->
    when {
        "embarc" in t || "iniciad" in t -> "boarding"
        "entreg" in t || "desembarc" in t || "concluíd" in t -> "delivery"
        "ausên" in t || "ausen" in t || "falta" in t -> "absence"
        "atras" in t || "ocorr" in t -> "delay"
        else -> "general"
    }
}

/** Whether the parent wants this notification: its kind's preference, on when never set. */
fun parentNotificationEnabled(record: JSONObject, prefs: JSONObject): Boolean = prefs.optBoolean(parentNotificationKind(record), true)

@Composable fun ProfileScreen(model: TaltetiaModel, onNotifications: () -> Unit) {
    val user = obj(model.snapshot, "user"); val prefs = obj(user, "preferences")
    Page {
        ParentCard { ProfileContent(model, user) }
        SectionTitle("Notificações")
        ParentCard {
            ParentRow(TaltetiaIcons.notifications, "Notificações neste celular", "Permitir alertas e atualizações", onNotifications)
            // Unset keys count as on, so preferences of {"delay": false} read "4 de 5 tipos
            // ativos".
            ParentRow(TaltetiaIcons.check, "O que quero receber", "${parentKinds.count { prefs.optBoolean(it.first, true) }} de ${parentKinds.size} tipos ativos") { model.screen = "preferences" }
        }
        SectionTitle("Aparência")
        ParentCard {
            // Each change is written through saveDriverProfile with its preference key and new
            // value.
            ParentPreference(title = "Texto maior", checked = prefs.optBoolean("large_text"), disabled = model.busy, onCheckedChange = { saveDriverProfile(model, user, "large_text", it) })
            ParentPreference(title = "Alto contraste", checked = prefs.optBoolean("high_contrast"), disabled = model.busy, onCheckedChange = { saveDriverProfile(model, user, "high_contrast", it) })
        }
        SectionTitle("Conta")
        ParentCard {
            ParentRow(TaltetiaIcons.edit, "Editar meus dados") { model.screen = "edit_profile" }
            ParentRow(TaltetiaIcons.chat, "Verificar e-mail", if (user.optBoolean("email_verified")) "Verificado" else "Não verificado") { model.screen = "email_verification" }
            ParentRow(TaltetiaIcons.call, "Verificar telefone", if (user.optBoolean("phone_verified")) "Verificado" else "Não verificado") { model.screen = "phone" }
            ParentRow(TaltetiaIcons.lock, "Alterar senha") { model.screen = "password" }
            ParentRow(TaltetiaIcons.shield, "Privacidade e dados") { model.screen = "privacy" }
            ParentRow(TaltetiaIcons.crown, "Plano e faturas") { model.screen = "plans" }
        }
        ActionButton("Sair da conta", { model.logout() }, secondary = true, icon = TaltetiaIcons.logout)
    }
}

@Composable fun PreferencesScreen(model: TaltetiaModel) {
    val user = obj(model.snapshot, "user"); val prefs = obj(user, "preferences")
    Page {
        Text("Escolha os avisos que chegam a este celular.", color = muted, fontSize = 13.sp)
        ParentCard {
            // One toggle per kind, in parentKinds order, each defaulting to on so it matches
            // parentNotificationEnabled.
            parentKinds.forEach { (key, label) -> ParentPreference(title = label, checked = prefs.optBoolean(key, true), disabled = model.busy, onCheckedChange = { saveDriverProfile(model, user, key, it) }) }
        }
        ParentNote("Os avisos continuam na lista de notificações do app, mesmo desligados aqui.", icon = TaltetiaIcons.info)
    }
}

@Composable fun ParentEmailVerification(model: TaltetiaModel) {
    val user = obj(model.snapshot, "user")
    // rememberSaveable keeps the typed code, the sent flag and any returned code across
    // configuration changes.
    var code by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }
    var demoCode by rememberSaveable { mutableStateOf("") }
    Page {
        Text("Enviaremos um código de 6 dígitos para ${str(user, "email")}.", color = muted, fontSize = 13.sp)
        if (user.optBoolean("email_verified")) ParentNote("Seu e-mail já está verificado.", icon = TaltetiaIcons.check)
        // A "code" field in the response is kept and shown below. When the response has none,
        // demoCode becomes blank and the note stays hidden.
        ActionButton(if (sent) "Reenviar código" else "Enviar código", { model.action("send_email_code") { sent = true; demoCode = str(it, "code") } }, secondary = true, icon = TaltetiaIcons.chat)
        AccessCodeField(code) { code = it }
        if (demoCode.isNotBlank()) ParentNote("Código de teste: $demoCode", primary = true)
        // The button is enabled only at exactly six characters. Success returns to the profile
        // screen.
        ActionButton("Verificar e-mail", { model.action("verify_email_code", json("code" to code)) { model.screen = "profile" } }, enabled = code.length == 6)
    }
}

@Composable fun PlansScreen(model: TaltetiaModel) {
    // A missing subscription or plan reads as "free".
    val plan = str(obj(model.snapshot, "subscription"), "plan", "free")
    val invoices = list(model.snapshot, "invoices")
    Page {
        ParentCard {
            ParentRow(TaltetiaIcons.crown, if (plan == "free") "Plano gratuito" else "Plano $plan", "Plano atual") {}
            Text("O acompanhamento das viagens, ausências e avisos não tem custo para os responsáveis.", color = muted, fontSize = 12.sp)
        }
        SectionTitle("Faturas")
        if (invoices.isEmpty()) Empty("Nenhuma fatura registrada.")
        invoices.forEach { item ->
            ParentCard {
                // The decimal point becomes a comma, e.g. "12.50" shows as "R$ 12,50". Tapping
                // stores the id in editId before opening the details screen.
                ParentRow(TaltetiaIcons.receipt, str(item, "description"), "R$ ${str(item, "amount", "0.00").replace(".", ",")} · ${timeLabel(str(item, "created_at"))}") { model.editId = item.optInt("id"); model.screen = "invoice_details" }
                Status(statusLabel(str(item, "status")), if (str(item, "status") == "paid") "green" else "blue")
            }
        }
    }
}

@Composable fun ParentInvoice(model: TaltetiaModel) {
    val context = LocalContext.current
    // An unknown or stale editId yields an empty object, which the check below turns into the
    // not-found message.
    val item = list(model.snapshot, "invoices").firstOrNull { it.optInt("id") == model.editId } ?: JSONObject()
    val demo = model.snapshot.optBoolean("demo_mode")
    val amount = "R$ " + str(item, "amount", "0.00").replace(".", ",")
    Page {
        // Returning from Page skips the rest of the content for an invoice that was not found.
        if (item.length() == 0) { Empty("Fatura não encontrada."); return@Page }
        ParentCard { Checklist(str(item, "description"), amount, listOf("Situação" to statusLabel(str(item, "status")), "Data" to Formatters.dateTime(str(item, "created_at")), "Número" to "#${item.optInt("id")}")) }
        if (demo) ParentNote("Demonstração sem cobrança real.", icon = TaltetiaIcons.info)
        ActionButton("Compartilhar comprovante", {
            val text = "${str(item, "description")}\n$amount\n${statusLabel(str(item, "status"))} · ${Formatters.dateTime(str(item, "created_at"))}"
            // A failure to start the chooser is caught, so the tap then does nothing instead of
            // throwing.
            runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Compartilhar fatura")) }
        }, icon = TaltetiaIcons.share)
    }
}
