/*
 * Drives the manager's plan, profile, phone, password, privacy and notice screens through Compose
 * clicks against the seeded stub server, and checks the model's snapshot JSON as well as the
 * screen. go signs in only while the model has no token, so the first call in a test signs in and
 * later calls only click labels in order. until waits for the model to be idle and for a condition
 * to hold, so each server round trip ends before the next step. TextRulesTest checks the label and
 * formatting functions on their own, with fixed and clock-relative inputs.
 */
package com.taltetia.core

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDateTime

/** D21–D25 as the manager (NATIVE: text is measured for real). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Order 0 makes this the outer rule, so the server is seeded and the API address is set before
     * the activity rule launches the activity.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<TaltetiaActivity>()
    /**
     * These are getters, not stored values: each read goes to the model's current snapshot, so the
     * conditions given to until see what the server sent back last.
     */
    private val m get() = app.activity.model
    private val user get() = obj(m.snapshot, "user")
    private val prefs get() = obj(user, "preferences")
    private val plan get() = obj(m.snapshot, "subscription")
    private val pp = arrayOf("Mais opções", "Perfil e preferências")
    /**
     * Labels are matched by exact text; only the sign-in is skipped once the token is set.
     */
    private fun go(vararg t: String) { if (m.token.isBlank()) app.signIn("gestor@taltetia.test"); t.forEach { app.click(it) } }
    /**
     * busy is checked first, so a condition that already held before a request is not accepted
     * while that request is still running.
     */
    private fun until(ok: () -> Boolean) = app.await { !m.busy && ok() }
    private fun w(t: String) = app.waitForText(t)
    /**
     * Requiring a click action picks the switch or button rather than a plain label with the same
     * text.
     */
    private fun node(t: String) = app.onNode(hasText(t) and hasClickAction())
    /**
     * Reads the text of the intent wrapped in the next activity the app started; the !! fail the
     * test if nothing was started or no text was set.
     */
    private fun shared() = shadowOf(app.activity.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    @Test fun plans() {
        go("Mais opções", "Plano e faturas"); val t = app.texts()
        // Texts are compared as a set, so only their presence is checked, not their order or which
        // label each number sits beside.
        assert(t.containsAll(listOf("Plano atual: Gratuito", "2", "Veículos", "4", "Alunos")) && "Testar plano profissional" !in t); node("Renovação automática").assertIsNotEnabled()
        app.click("Plano Gratuito", true); go("Compartilhar"); assert(shared().startsWith("Plano Gratuito")); go("Fechar")
        // The server flag reaches the app only after refresh reloads the snapshot, which is why
        // the trial button, absent at the first check, can now be clicked.
        stub.server.demoMode = true; m.refresh(); go("Testar plano profissional"); until { str(plan, "plan") == "professional" }
        w("Simulação · sem cobrança"); go("Renovação automática"); until { plan.optBoolean("auto_renew") }
        go("Voltar ao plano gratuito"); until { str(plan, "plan") == "free" }
    }

    @Test fun profile() {
        // Parsing the string gives a separate copy, so p keeps the old values with only
        // general_alerts changed.
        go(*pp); val p = JSONObject("$prefs").put("general_alerts", false)
        // Comparing strings requires the server to return exactly p: the same keys, values and key
        // order.
        go("Comunicados gerais"); until { "$prefs" == "$p" }
        // Under NATIVE graphics text is really measured, so large text must make this label's node
        // taller than h0.
        val h = { app.onNodeWithText("Tamanho do texto", useUnmergedTree = true).fetchSemanticsNode().size.height }
        val h0 = h(); go("Tamanho do texto"); until { prefs.optBoolean("large_text") && h() > h0 }
        go("Alto contraste"); until { prefs.optBoolean("high_contrast") }; node("Alto contraste").assertIsOn()
        go("Editar meus dados"); app.type("Nome completo", "Ana Lima"); app.type("Telefone", "(11) 95555-0000"); go("Salvar alterações")
        until { m.screen == "profile" && str(user, "name") + str(user, "phone") == "Ana Lima(11) 95555-0000" }
    }

    @Test fun phoneAndPassword() {
        go(*pp, "Verificar telefone", "Reenviar código"); w("Código de teste:")
        // Adding one modulo 1,000,000 and padding to six digits always gives another valid-looking
        // code: "012345" becomes "012346", and "999999" becomes "000000".
        val c = m.phoneDemoCode; app.typeCode("%06d".format((c.toInt() + 1) % 1000000)); go("Verificar telefone"); w("Código incorreto.")
        app.typeCode(c); go("Verificar telefone"); until { user.optBoolean("phone_verified") && m.screen == "home" }
        fun pw(s: String) { app.type("Nova senha", s); app.type("Confirmar nova senha", s) }
        m.screen = "profile"; go("Alterar senha"); app.type("Senha atual", PASSWORD)
        // The two passwords have the same length; only the second has an uppercase letter, and
        // only it enables the save button.
        pw("senhafraca123"); node("Salvar nova senha").assertIsNotEnabled(); pw("Novasenha1234"); go("Salvar nova senha"); until { m.screen == "profile" }
    }

    @Test fun privacy() {
        go(*pp, "Privacidade e dados", "Compartilhar localização"); until { prefs.optBoolean("location_consent") }
        go("Exportar meus dados"); assert("gestor@taltetia.test" in shared())
        // Only the dialog's text is checked; Entendi dismisses it before the policy screen is
        // opened.
        go("Excluir minha conta"); w("Exemplo pelo telefone (11) 4000-1234"); go("Entendi", "Política de privacidade"); w("Dados que tratamos")
    }

    @Test fun notices() {
        go("Avisos", "Alertas"); w("Nenhuma notificação por aqui."); go("Mensagens", "Lido")
        // texts() compares whole strings, so this passes only once no node with exactly this text
        // is left on screen.
        until { "Lido" !in app.texts() }
    }
}

/**
 * Runs without the Robolectric runner, so these functions are called as plain code.
 */
class TextRulesTest {
    @Test fun rules() {
        // now is read once, so every date built from it agrees.
        val now = LocalDateTime.now()
        // For example, today's date with T08:30 shows only the time, while another day gets day,
        // month and year; a JSON message is used as is, JSON without one gives the generic text,
        // and plain text passes through. An impossible date is returned unchanged, 90 minutes ago
        // shows as 1 h with the fraction dropped, and a future time shows as now.
        assertEquals(listOf("Em andamento", "08:30", "05/02/2025 08:30", "x", "Não foi possível sincronizar. Tente novamente.", "falhou", "2025-02-30", "há 1 h", "agora"),
            listOf(statusLabel("in_progress"), timeLabel("${now.toLocalDate()}T08:30"), timeLabel("2025-02-05 08:30"),
                friendlyError("""{"message":"x"}"""), friendlyError("{}"), friendlyError("falhou"),
                Formatters.date("2025-02-30"), Formatters.relative("${now.minusMinutes(90)}"), Formatters.relative("${now.plusDays(1)}")))
    }
}
