/*
 * Checks, for each role's activity, that the first start shows the welcome and then the login, and
 * that the next start opens the login at once. The abstract base holds the test; each subclass
 * supplies its activity rule and the login text it expects. The welcome flag is checked in both
 * roles' stores, and a fresh model's UI is then set as the activity's content to stand for the
 * next start.
 */
package com.taltetia.core

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * D1/P1: each role's start shows the welcome, then the login; the next start opens the login at once.
 * Also the README's start: prints the first screen's texts and writes target/start-<role>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class StartTest<A : TaltetiaActivity>(private val role: String, private val login: String) {
    @get:Rule(order = 0) val stub = StubServerRule()
    abstract val app: AppRule<A>

    @Test fun start() {
        app.waitForText("Começar")
        println("[$role] first screen: " + app.texts().joinToString(" | "))
        app.activity.screenshot(File("target/start-$role.png"))
        app.click("Começar", true)
        app.waitForText(login)
        // The flag is true only for the parent role, so this model reads the store of the role
        // under test; the next line flips it to read the other role's store, which must still be
        // empty.
        val model = TaltetiaModel(app.activity.applicationContext, role == "parent")
        assertEquals("true", model.store["welcome_seen"])
        assertEquals("", TaltetiaModel(app.activity.applicationContext, role == "driver").store["welcome_seen"])
        // Setting new content with a fresh model stands for the next start without relaunching the
        // activity.
        app.activity.setContent { TaltetiaApp(model) }
        app.waitForText(login)
        assertEquals(0, app.onAllNodes(androidx.compose.ui.test.hasText("Começar", true)).fetchSemanticsNodes().size)
    }
}

@RunWith(RobolectricTestRunner::class)
class DriverStartTest : StartTest<TaltetiaActivity>("driver", "Acesse sua conta Taltetia Motorista.") {
    /**
     * Order 1 makes the activity start inside the already running stub server rule.
     */
    @get:Rule(order = 1) override val app = createAndroidComposeRule<TaltetiaActivity>()
}

@RunWith(RobolectricTestRunner::class)
class ParentStartTest : StartTest<ParentActivity>("parent", "Entrar") {
    @get:Rule(order = 1) override val app = createAndroidComposeRule<ParentActivity>()
}
