/*
 * Keeps the state of the password recovery flow and hands all of it to the content composable. The
 * stage, the inputs and the two deadlines (epoch seconds) survive recreation. A once-a-second loop
 * turns the deadlines into the countdowns the page shows, and the password strength check is
 * recomputed on every composition.
 */
package com.taltetia.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.delay

/** Password recovery: e-mail, 6-digit code (valid 10 min, resend after 60 s), new password, done. */
@Composable
fun RecoveryScreen(model: TaltetiaModel, onBack: () -> Unit) {
    val stage = rememberSaveable { mutableIntStateOf(0) }
    val email = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val confirmation = rememberSaveable { mutableStateOf("") }
    // Both deadlines are in epoch seconds; at 0 the countdown below works out to 0.
    val codeExpiresAt = rememberSaveable { mutableLongStateOf(0L) }
    val resendAvailableAt = rememberSaveable { mutableLongStateOf(0L) }
    // The countdowns use plain remember because they are recomputed from the saved deadlines.
    val remainingSeconds = remember { mutableLongStateOf(0L) }
    val resendSeconds = remember { mutableIntStateOf(0) }
    // The loop is keyed on both deadlines, so setting a new one restarts it at once rather than up
    // to a second later. It ends when the screen leaves composition.
    LaunchedEffect(codeExpiresAt.longValue, resendAvailableAt.longValue) {
        while (true) {
            val now = System.currentTimeMillis() / 1000
            remainingSeconds.longValue = (codeExpiresAt.longValue - now).coerceAtLeast(0)
            resendSeconds.intValue = (resendAvailableAt.longValue - now).coerceAtLeast(0).toInt()
            delay(1000)
        }
    }
    val strong = hasStrongResetPassword(password.value)
    Page {
        ParentRecoveryContent(stage, onBack, code, model, email, password, confirmation, codeExpiresAt, resendAvailableAt, strong, remainingSeconds, resendSeconds)
    }
}

/** The page's rules: at least 12 characters, upper and lower case, a digit. */
fun hasStrongResetPassword(password: String) =
    password.length >= 12 && password.any { it.isUpperCase() } && password.any { it.isLowerCase() } && password.any { it.isDigit() }

@Composable
fun ResendLabel(seconds: Int) {
    // For example, 75 seconds reads 01:15; at 0 the plain label shows.
    Text(if (seconds > 0) "Reenviar código em %02d:%02d".format(seconds / 60, seconds % 60) else "Reenviar código")
}
