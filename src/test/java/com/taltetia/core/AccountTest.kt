/*
 * Account tests shared by both roles: each subclass supplies the email, the role sent to /login,
 * an activity rule and that role's first registration steps. Each test drives the UI through the
 * AppRule helpers, then checks the model's snapshot or calls the API directly.
 */
package com.taltetia.core

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D2–D4 and P2–P4: sign-in and out, a new account and password recovery, for each role against the stub server. */
abstract class AccountTest<A : TaltetiaActivity>(private val email: String, private val role: String) {
    /**
     * Order 0 brings the stub server up before the order 1 activity rule launches the activity.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    abstract val app: AppRule<A>
    /**
     * Runs after "Começar" and must leave the form at the shared E-mail, Telefone and Senha fields
     * that createsAccount fills next.
     */
    abstract fun register()

    @Test fun signInRemembersEmailAndSignsOut() {
        // A wrong password comes first, so the error text is checked before the real sign-in.
        app.click("Começar", true); app.type("seuemail@exemplo.com", email); app.type("Sua senha", "Errada123456A"); app.click("Entrar")
        app.waitForText("E-mail ou senha incorretos.")
        // onNode fails unless exactly one toggleable node is on screen; the test later expects the
        // email to reappear after sign-out.
        app.onNode(isToggleable()).performClick(); app.type("Sua senha", PASSWORD); app.click("Entrar")
        // A user in the snapshot is the sign that login finished; the wait allows up to 10 s.
        app.waitUntil(10_000) { app.activity.model.snapshot.has("user") }
        // Setting screen directly skips the navigation to the profile.
        app.activity.model.screen = "profile"; app.click("Sair da conta")
        app.waitForText("Sua senha"); app.waitForText(email)
    }

    @Test fun createsAccount() {
        app.click("Começar", true); register()
        app.type("E-mail", "ana@vans.test"); app.type("Telefone", "11999990000"); app.type("Senha", "Abcdefghijk1"); app.type("Confirmar senha", "Abcdefghijk1")
        app.click("Criar conta  →"); app.waitUntil(10_000) { app.activity.model.snapshot.has("user") }
        // The expected name is the one each register() types.
        assertEquals("Ana Lima", str(obj(app.activity.model.snapshot, "user"), "name"))
        app.activity.model.screen = "profile"; app.click("Sair da conta"); app.waitForText("Esqueci minha senha")
    }

    @Test fun recoversPasswordOnlyWithALiveCode() {
        app.click("Começar", true); app.click("Esqueci minha senha"); app.type("seu@email.com", email); app.click("Enviar código")
        // The code is read from the stub server and then expired before confirming, so this first
        // attempt must be refused.
        app.waitForText("Digite os seis números"); app.typeCode(stub.server.resetCode(email)!!); stub.server.expireResetCode(email); app.click("Confirmar código")
        app.waitForText("O código expirou. Peça um novo código.")
        // Going back and sending again issues a fresh code that is still live.
        app.onNode(hasContentDescription("Voltar")).performClick(); app.click("Enviar código")
        app.waitForText("Digite os seis números"); app.typeCode(stub.server.resetCode(email)!!); app.click("Confirmar código")
        app.type("Nova senha", "Novasenha1234"); app.type("Confirmar nova senha", "Novasenha1234"); app.click("Salvar nova senha")
        app.waitForText("Senha atualizada!")
        // A /login with the new password must return a token, checked outside the UI.
        assert(TaltetiaModel.send("/login", json("email" to email, "password" to "Novasenha1234", "role" to role), "").has("token"))
    }
}

@RunWith(RobolectricTestRunner::class)
class DriverAccountTest : AccountTest<TaltetiaActivity>("motorista@taltetia.test", "transporter") {
    @get:Rule(order = 1) override val app = createAndroidComposeRule<TaltetiaActivity>()
    override fun register() {
        app.click("Criar conta de transportador"); app.type("Nome completo", "Ana Lima"); app.type("Nome da empresa de transporte", "Vans Lima")
        app.type("CPF ou CNPJ", "123.456.789-01"); app.click("Continuar  →")
    }
}

@RunWith(RobolectricTestRunner::class)
class ParentAccountTest : AccountTest<ParentActivity>("maria@taltetia.test", "guardian") {
    @get:Rule(order = 1) override val app = createAndroidComposeRule<ParentActivity>()
    override fun register() { app.click("Criar conta de responsável"); app.type("Nome completo", "Ana Lima") }
}
