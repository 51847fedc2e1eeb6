/*
 * Each test signs in as maria against a fresh stub server, walks one area of the parent app by its
 * visible texts, then checks the model's snapshot, trips or students for the effect. The tracking
 * test first starts a trip and sends a position through the driver's API, so the parent screen has
 * live data to show.
 */
package com.taltetia.core

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** P5–P12: the parent's screens, signed in as maria (Lucas and Beatriz) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ParentTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<ParentActivity>()
    /**
     * A getter, so each use reads the model of the activity currently held by the rule.
     */
    private val model get() = app.activity.model
    /**
     * Waits for idle after the click, so the next lookup runs on the previous screen.
     */
    private fun back() { app.onNode(hasContentDescription("Voltar")).performClick(); app.waitForIdle() }

    @Test fun homeChildrenAndLink() {
        app.signIn("maria@taltetia.test"); app.waitForText("Olá, Maria!")
        // Exactly two entries with this label are expected, one for each of maria's two children.
        assertEquals(2, app.texts().count { it == "Ida para a escola · 06:40" })
        app.click("Meus filhos"); app.click("Lucas Souza"); app.waitForText("Telefone de emergência"); back()
        app.click("Adicionar filho"); app.type("Nome da criança", "Ana Souza"); app.type("Data de nascimento", "2019-05-01")
        // An unknown invite code must show the error and keep the form, so the same field can be
        // typed again.
        app.type("Código de convite", "XYZ999"); app.click("Vincular filho"); app.waitForText("Código da transportadora não encontrado.")
        app.type("Código de convite", "TEX482"); app.click("Vincular filho")
        // Three students once linked: the two already there plus Ana Souza.
        app.waitUntil(10_000) { model.screen == "children" && model.students.size == 3 }; app.waitForText("Ana Souza")
    }

    @Test fun absencesAndReceivers() {
        app.signIn("maria@taltetia.test"); app.click("Ausências"); app.waitForText("Nenhuma ausência programada.")
        // A past date must show the validation message.
        app.click("Nova ausência"); app.type("Data da ausência", "2020-01-01"); app.waitForText("Escolha hoje ou uma data futura.")
        // A date without zero padding must leave the button disabled; hasClickAction picks the
        // button over other nodes with the same text.
        app.type("Data da ausência", "2099-1-5"); app.onNode(hasText("Avisar ausência") and hasClickAction()).assertIsNotEnabled()
        app.type("Data da ausência", parentToday(model)); app.click("Consulta"); app.click("Avisar ausência")
        app.waitUntil(10_000) { model.screen == "absences" }; app.waitForText("Consulta")
        // Every trip scheduled for today must now have Lucas Souza's stop marked absent.
        assertTrue(model.trips.filter { str(it, "scheduled_date") == parentToday(model) }.all { t -> list(t, "stops").any { str(it, "student_name") == "Lucas Souza" && str(it, "status") == "absent" } })
        // A second absence on the same day is refused as a duplicate.
        app.click("Nova ausência"); app.waitForText("Já existe uma ausência nesta data."); back()
        // Picking Lucas Souza and then Beatriz Souza switches the chosen child, which the next
        // message confirms.
        app.click("Pessoas autorizadas"); app.onNodeWithText("Lucas Souza").performClick(); app.click("Beatriz Souza")
        app.click("Adicionar pessoa"); app.waitForText("Autorizada a receber Beatriz Souza.")
        // A 4-digit CPF must show the 11-digit rule.
        app.type("Nome completo", "Rita Souza"); app.type("CPF", "1234"); app.waitForText("O CPF precisa ter 11 dígitos.")
        app.type("CPF", "12345678901"); app.type("Telefone", "11999990000"); app.type("Parentesco (ex.: avó, tio)", "Avó"); app.click("Salvar")
        app.waitUntil(10_000) { model.screen == "receivers" }; app.waitForText("Rita Souza")
        // single() fails unless exactly one receiver exists, and it must belong to the second
        // student.
        assertEquals(model.students[1].optInt("id"), list(model.snapshot, "receivers").single().optInt("student_id"))
    }

    @Test fun tracksTheTripLiveAndShowsTheCodes() {
        val token = str(TaltetiaModel.send("/login", json("email" to "motorista@taltetia.test", "password" to PASSWORD, "role" to "transporter"), ""), "token")
        // Today's return trip is chosen by date and type and started as the driver before the
        // parent opens it.
        val trip = list(TaltetiaModel.send("/snapshot", null, token), "trips").first { str(it, "type") == "retorno" && str(it, "scheduled_date") == LocalDate.now().toString() }
        TaltetiaModel.send("/actions/start_trip", json("trip_id" to trip.optInt("id")), token)
        // With no position sent yet, the trip screen shows the waiting message.
        app.signIn("maria@taltetia.test"); app.click("Volta para casa · 12:30"); app.waitForText("Aguardando a primeira posição da van.")
        TaltetiaModel.send("/actions/send_location", json("trip_id" to trip.optInt("id"), "latitude" to -23.59, "longitude" to -46.64), token)
        // Allows up to 15 s for the live refresh to show the position just sent.
        app.waitUntil(15_000) { app.texts().any { it.startsWith("Última posição") } }
        app.click("Mostrar código de entrega"); app.waitForText("1 2 3 4"); app.waitForText("2 3 4 5")
        // On one child's own screen only that child's code appears, so "1 2 3 4" must be gone.
        app.runOnUiThread { model.screen = "children" }; app.click("Beatriz Souza"); app.click("Código de entrega"); app.waitForText("2 3 4 5"); assertFalse("1 2 3 4" in app.texts())
    }

    @Test fun preferencesAndEmail() {
        app.signIn("maria@taltetia.test"); app.click("Perfil e preferências"); app.click("O que quero receber"); app.click("Atrasos e ocorrências")
        // optBoolean defaults to true, so a missing key counts as on; the wait ends only once the
        // stored preference is false.
        app.waitUntil(10_000) { obj(obj(model.snapshot, "user"), "preferences").optBoolean("delay", true).not() }
        val off = json("delay" to false, "general" to false)
        // With delay and general off, a notice is muted by its kind or by a delay-like title, an
        // unknown kind falls under general, and a boarding notice still gets through.
        assertFalse(parentNotificationEnabled(json("kind" to "delay", "title" to "Aviso"), off))
        assertFalse(parentNotificationEnabled(json("title" to "Atraso na rota"), off))
        assertFalse(parentNotificationEnabled(json("kind" to "x", "title" to "Comunicado"), off))
        assertTrue(parentNotificationEnabled(json("title" to "Aluno embarcou"), off))
        back(); app.click("Verificar e-mail"); app.click("Enviar código"); app.waitForText("Código de teste:")
        // The stub shows the code as "Código de teste: …", and the test types the part after ": ".
        app.typeCode(app.texts().first { it.startsWith("Código de teste:") }.substringAfter(": ")); app.click("Verificar e-mail")
        app.waitUntil(10_000) { model.screen == "profile" && obj(model.snapshot, "user").optBoolean("email_verified") }
    }

    @Test fun plansHistoryAndNotices() {
        app.signIn("maria@taltetia.test"); app.click("Perfil e preferências"); app.click("Plano e faturas")
        app.click("Mensalidade do transporte escolar", true); app.waitForText("Em aberto"); app.waitForText("R$ 380,00"); back(); back()
        // History shows each record as the child's name followed by the stop's outcome.
        app.click("Histórico"); app.waitForText("Lucas Souza: Entregue em casa"); app.waitForText("Beatriz Souza: Entregue na escola"); back()
        app.click("Notificações"); app.waitForText("Viagem concluída"); app.waitForText("Bem-vindo ao Taltetia")
    }
}
