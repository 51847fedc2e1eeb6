package com.taltetia.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.taltetia.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File

const val PASSWORD = "Senha12345678A"

/** Starts the stub API server, seeded, on a free port and points the app's one address setting at it. */
class StubServerRule : ExternalResource() {
    val server = StubServer()
    override fun before() { server.seed(); server.start(); TaltetiaModel.apiBase = server.baseUrl }
    override fun after() = server.stop()
}

typealias AppRule<A> = AndroidComposeTestRule<*, A>

/** Waits for [condition], running the main looper meanwhile (the model's results arrive there). */
fun AppRule<*>.await(timeout: Long = 10_000, condition: () -> Boolean) = waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun AppRule<*>.waitForText(text: String, substring: Boolean = true) =
    await { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the first clickable node with [text]. */
fun AppRule<*>.click(text: String, substring: Boolean = false) {
    val node = hasText(text, substring) and hasClickAction()
    await { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(node)[0].apply { runCatching { performScrollTo() } }.performClick(); waitForIdle()
}

fun AppRule<*>.type(label: String, text: String) { waitForText(label); onNodeWithText(label).performScrollTo().performTextReplacement(text); waitForIdle() }

fun AppRule<*>.typeCode(code: String, description: String = "Código de 6 dígitos") {
    await { onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasContentDescription(description)).performTextReplacement(code); waitForIdle()
}

/** Signs in through the login screen, past the welcome, and waits for the home screen's data. */
fun AppRule<out TaltetiaActivity>.signIn(email: String, password: String = PASSWORD) {
    click("Começar", true); type("seuemail@exemplo.com", email); type("Sua senha", password); click("Entrar")
    await { activity.model.snapshot.has("user") }
}

/** The texts on screen now, in order. */
fun AppRule<*>.texts(): List<String> = onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
fun ComponentActivity.screenshot(file: File) {
    val view = window.decorView; val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap)); file.parentFile?.mkdirs(); file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
