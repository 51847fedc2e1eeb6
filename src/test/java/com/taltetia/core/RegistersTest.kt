/*
 * Exercises trip history, the student, school, vehicle and route registers, company data and team
 * management against the seeded stub server. Each test signs in with open, walks menus by label,
 * fills fields with type, and checks both the screen and the model: the screen name reached after
 * save or back, and the JSON held in snapshot or students. Every action in the helpers is paired
 * with a wait, so the next step never runs ahead of a server reply or a recomposition. The history
 * test edits the server's private trip list by reflection before signing in.
 */
package com.taltetia.core

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import com.taltetia.stub.StubServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** D14–D20, D26: the driver's history, registers and menus against the stub server. */
@RunWith(RobolectricTestRunner::class)
class RegistersTest {
    /**
     * Order 0 seeds and starts the server and sets the API address before the activity launches.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<TaltetiaActivity>()
    private val model get() = app.activity.model
    /**
     * Asserting the exact screen after each back checks navigation one level at a time.
     */
    private fun back(to: String) { app.onNode(hasContentDescription("Voltar")).performClick(); app.waitForIdle(); assertEquals(to, model.screen) }
    /**
     * email is only the part before the domain; the default account is used unless a test passes
     * another.
     */
    private fun open(vararg menus: String, email: String = "gestor") { app.signIn("$email@taltetia.test"); menus.forEach { app.click(it) } }
    /**
     * save returns only once the model has moved to the given screen, that is, once the save has
     * finished.
     */
    private fun save(button: String, screen: String) { app.click(button); app.await { model.screen == screen } }
    private fun has(text: String) = text in app.texts()
    /**
     * When a text appears both on a field and in the menu it opened, the last match is the menu
     * item. Calling the click action directly avoids injecting a touch.
     */
    private fun pick(text: String) { app.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick); app.waitForIdle() }

    /**
     * The first trip is moved nine days back before sign-in, so it is in the history but outside
     * the last seven days.
     */
    @Test fun history() = with(app) {
        (StubServer::class.java.getDeclaredField("trips").apply { isAccessible = true }.get(stub.server) as List<JSONObject>)[0]
            .put("scheduled_date", LocalDate.now().minusDays(9).toString())
        open("Histórico de viagens")
        // The first exported line is dropped as a header; the remaining lines must match both the
        // expected count and the number of list entries ending in " paradas", so the export and
        // the list show the same trips.
        fun report(size: Int): List<String> {
            click("Exportar relatório")
            val lines = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.trim().lines().drop(1)
            assertEquals(size, lines.size); assertEquals(size, texts().count { it.endsWith(" paradas") }); return lines
        }
        // Eight trips in all; the seven-day filter drops the moved trip, leaving seven.
        report(8); pick("Últimos 7 dias"); report(7)
        // The route filter narrows the seven-day list further, to four trips, all on the return
        // route.
        click("Todas as rotas"); pick("Retorno — Jardim das Flores"); assertTrue(report(4).all { "Retorno" in it })
        pick("Concluída"); waitForText("Viagem concluída"); back("history")
    }

    @Test fun students() = with(app) {
        // The lowercase query matches a capitalised surname, so the search ignores case.
        open("Cadastros", "Alunos"); type("Buscar por nome…", "lima"); assertTrue(has("Pedro Lima") && !has("Lucas Souza"))
        // The name search stays active while the school filter is added, so the two combine.
        click("Todas"); pick("Colégio Horizonte"); assertTrue(has("Sofia Lima") && !has("Pedro Lima"))
        click("Adicionar aluno"); type("Nome do aluno", "Ana Prado"); click("Escola"); pick("Colégio Horizonte")
        type("E-mail do responsável cadastrado", "x@x.test"); type("Endereço de desembarque", "Rua Azul, 1")
        type("Endereço de embarque", "Rua Nenhuma, 99"); waitForText("Endereço não encontrado.")
        // The map is tapped 100 px above this label's top, so the boarding point comes from the
        // map pick rather than the address lookup, which failed.
        onNodeWithText("Toque no mapa", true).performScrollTo().performTouchInput { click(Offset(centerX, -100f)) }
        // An e-mail with no registered guardian keeps the form open and shows this message.
        click("Salvar aluno"); waitForText("Nenhum responsável cadastrado")
        type("E-mail do responsável cadastrado", "maria@taltetia.test"); save("Salvar aluno", "students")
        // single fails the test unless exactly one student has this name.
        val ana = model.students.single { str(it, "name") == "Ana Prado" }
        assertTrue(ana.optDouble("latitude") < 0 && str(list(ana, "guardians")[0], "email") == "maria@taltetia.test")
        click("Ana Prado"); type("Nome do aluno", "Ana Lima"); save("Salvar aluno", "students"); waitForText("Ana Lima")
    }

    @Test fun schools() = with(app) {
        open("Cadastros", "Escolas"); click("Adicionar escola"); type("Nome da escola", "Escola Nova"); type("Endereço", "Rua Azul, 10")
        click("Salvar escola"); await { has("Escola Nova") }; click("Colégio Horizonte"); type("Nome da escola", "Colégio Alto")
        save("Salvar escola", "schools"); waitForText("Colégio Alto"); back("catalog"); back("home")
        // Reopening the add form through the menus after an edit checks that it still opens.
        click("Cadastros"); click("Escolas"); click("Adicionar escola"); waitForText("Salvar escola")
    }

    @Test fun vehicles() = with(app) {
        open("Cadastros", "Veículos"); waitForText("Documento vence em 20 dias"); waitForText("Documento em dia · CRLV")
        // A five-character plate leaves save disabled.
        click("Adicionar veículo"); type("Modelo", "Ducato"); type("Placa", "abc12"); onNodeWithText("Salvar veículo").assertIsNotEnabled()
        // The plate was typed in lowercase and is listed in uppercase.
        type("Placa", "xyz9a87"); save("Salvar veículo", "vehicles"); click("XYZ9A87"); type("Cor", "Prata"); save("Salvar veículo", "vehicles")
        // The new vehicle is the third entry in the snapshot, index 2.
        assertEquals("Prata", str(list(model.snapshot, "vehicles")[2], "color")); click("XYZ9A87"); back("vehicles"); back("home")
    }

    @Test fun routes() = with(app) {
        open("Rotas"); click("Adicionar rota"); type("Nome da rota", "Tarde"); click("Escola"); pick("Colégio Horizonte")
        click("Veículo"); pick("EFG4H56 · Renault Master"); click("Sofia Lima")
        // A date typed as 2026-1-5 leaves save disabled, while the snapshot's own today value is
        // accepted.
        val from = str(model.snapshot, "today"); type("Válida a partir de", "2026-1-5"); onNode(hasText("Salvar rota") and hasClickAction()).assertIsNotEnabled()
        type("Válida a partir de", from); save("Salvar rota", "routes")
        pick("Editar placa do veículo →"); type("Horário de saída (HH:mm)", "14:10"); save("Salvar alunos e ordem", "routes")
        val route = list(model.snapshot, "routes")[2]
        // Fields are joined into one string so a single assertion covers them: name, start time,
        // plate and one stop for the one student selected.
        assertEquals("Tarde 14:10 EFG4H56 1", "${str(route, "name")} ${str(route, "start_time")} ${str(route, "plate")} ${list(route, "stops").size}")
    }

    @Test fun companyAndTeam() = with(app) {
        open("Mais opções", "Transportador"); type("Nome da empresa", "Vans Exemplo"); click("Salvar dados")
        await { str(obj(model.snapshot, "company"), "name") == "Vans Exemplo" }; click("TEX482"); waitForText("Código de convite copiado.")
        // Checks the clipboard itself, not just the message on screen.
        assertEquals("TEX482", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        click("Gerenciar equipe"); click("Cadastrar motorista"); type("Nome", "Rui Dias"); type("E-mail", "rui@taltetia.test")
        // The confirmation differs by a leading x, so the form must stay blocked.
        type("Telefone", "11999990000"); type("Senha inicial", PASSWORD); type("Confirmar senha", "x$PASSWORD")
        // The screen title and the button share this text, so the last clickable match is the
        // button.
        onAllNodes(hasText("Cadastrar motorista") and hasClickAction()).onLast().assertIsNotEnabled()
        type("Confirmar senha", PASSWORD); pick("Cadastrar motorista"); await { has("Rui Dias") }; back("company")
    }

    @Test fun driverCannotInvite() = with(app) {
        // Signs in with the other account, which reaches the team screen but must not be offered
        // registration.
        open("Cadastros", "Transportador", "Gerenciar equipe", email = "motorista")
        waitForText("O cadastro de novos motoristas"); assertFalse(has("Cadastrar motorista"))
    }
}
