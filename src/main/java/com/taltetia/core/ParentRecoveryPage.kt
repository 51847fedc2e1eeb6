/*
 * Renders a four-stage parent password recovery flow inside a column, switching on an integer
 * stage held in caller-owned state. Sending the e-mail moves to stage 1 and stamps the code expiry
 * and resend times in epoch seconds. Verifying the code moves to stage 2, and saving a new
 * password through model.recover moves to stage 3. Every input and time value lives in states
 * passed in by the caller; remainingSeconds and resendSeconds are only read here, never written.
 * Each model callback that advances the stage also clears the model's current message with
 * dismiss.
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json

// Stages: 0 = e-mail, 1 = code, 2 = new password, 3 = done.
@Composable
internal fun ColumnScope.ParentRecoveryContent(
    stage: MutableIntState,
    onBack: () -> Unit,
    resetCode: MutableState<String>,
    model: TaltetiaModel,
    email: MutableState<String>,
    recoveryPassword: MutableState<String>,
    recoveryConfirmation: MutableState<String>,
    codeExpiresAt: MutableLongState,
    resendAvailableAt: MutableLongState,
    hasStrongResetPassword: Boolean,
    remainingSeconds: MutableLongState,
    resendSeconds: MutableIntState,
) {
    // From stages 1 or 2, back returns to stage 0 and clears the typed code and any message
    // instead of leaving the page; from stage 0 or 3 it leaves through onBack.
    fun goBack() {
        if (stage.intValue != 0 && stage.intValue != 3) {
            stage.intValue = 0
            resetCode.value = ""
            model.dismiss()
        } else {
            onBack()
        }
    }

    // now is taken before the request, so both times count from the send rather than from the
    // callback: a send at 1000 gives expiry 1600 and resend at 1060. The stamps and cleared fields
    // change only inside the callback, and clearing them lets a resend from stage 1 start clean.
    fun sendRecoveryCode() {
        val now = System.currentTimeMillis() / 1000
        model.requestPasswordReset(email.value.trim()) {
            stage.intValue = 1
            resetCode.value = ""
            recoveryPassword.value = ""
            recoveryConfirmation.value = ""
            codeExpiresAt.longValue = now + 600
            resendAvailableAt.longValue = now + 60
            model.dismiss()
        }
    }

    // Expiry is checked locally before any request, and now equal to codeExpiresAt already counts
    // as expired, so an old code only shows a message.
    fun verifyRecoveryCode() {
        val now = System.currentTimeMillis() / 1000
        if (now >= codeExpiresAt.longValue) {
            model.message("O código expirou. Solicite um novo código.")
            return
        }
        model.verifyPasswordResetCode(email.value.trim(), resetCode.value) {
            stage.intValue = 2
            model.dismiss()
        }
    }

    ParentTitleBar("Recuperar acesso", ::goBack)
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), Alignment.Center) {
        // LocalDriverDesign picks between a round lock badge and the brand artwork.
        if (LocalDriverDesign.current) Icon(TaltetiaIcons.lock, null, Modifier.size(65.dp).background(softBlue, CircleShape).padding(16.dp), blue)
        else ProposalArtwork("brand", Modifier.size(170.dp, 107.dp))
    }
    Text(
        when (stage.intValue) {
            0 -> "Esqueceu sua senha?"
            1 -> "Confirme o código"
            2 -> "Crie uma nova senha"
            else -> "Senha atualizada!"
        },
        fontSize = 25.sp,
        fontWeight = FontWeight.ExtraBold,
    )
    when (stage.intValue) {
        0 -> {
            Text(
                "Informe seu e-mail para receber um código de recuperação.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Field("seu@email.com", email.value, { email.value = it }, email = true)
            // The only requirement is an "@" somewhere in the untrimmed text.
            ActionButton("Enviar código", ::sendRecoveryCode, enabled = email.value.contains("@"))
        }
        1 -> {
            Text(
                "Digite os seis números do e-mail enviado para ${email.value}. O código vale por 10 minutos.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            // Editing the code dismisses any earlier message, such as the expiry notice.
            AccessCodeField(resetCode.value, { resetCode.value = it; model.dismiss() })
            // Enabled at exactly six characters; the label switches while model.busy is true.
            ActionButton(
                if (model.busy) "Verificando código…" else "Confirmar código",
                ::verifyRecoveryCode,
                enabled = resetCode.value.length == 6,
            )
            // Resending is allowed only once resendSeconds reaches zero and no request is running.
            TextButton(::sendRecoveryCode, enabled = resendSeconds.intValue == 0 && !model.busy) {
                ResendLabel(resendSeconds.intValue)
            }
        }
        2 -> {
            // The remaining time shows as minutes and seconds, so 125 becomes 02:05.
            if (remainingSeconds.longValue > 0) {
                val remaining = remainingSeconds.longValue
                ParentNote("Código confirmado • válido por ${"%02d:%02d".format(remaining / 60, remaining % 60)}", error = false, icon = TaltetiaIcons.shield)
            } else {
                ParentNote("O código expirou. Solicite outro para continuar.", error = true, icon = TaltetiaIcons.shield)
            }
            Field("Nova senha", recoveryPassword.value, { recoveryPassword.value = it }, secret = true)
            Field("Confirmar nova senha", recoveryConfirmation.value, { recoveryConfirmation.value = it }, secret = true)
            // This checklist only displays progress; the save button relies on
            // hasStrongResetPassword from the caller, not on these checks. The match item also
            // needs a non-blank confirmation.
            listOf(
                (recoveryPassword.value.length >= 12) to "Pelo menos 12 caracteres",
                (recoveryPassword.value.any { it.isUpperCase() } && recoveryPassword.value.any { it.isLowerCase() }) to "Letras maiúsculas e minúsculas",
                recoveryPassword.value.any { it.isDigit() } to "Pelo menos um número",
                (recoveryConfirmation.value.isNotBlank() && recoveryPassword.value == recoveryConfirmation.value) to "Senhas iguais",
            ).forEach { (complete, label) ->
                Text("${if (complete) "✓" else "○"} $label", color = if (complete) green else muted, fontSize = 12.sp)
            }
            // Saving needs time left, hasStrongResetPassword and identical entries; unlike the
            // checklist, two empty fields would count as identical here.
            ActionButton(
                "Salvar nova senha",
                {
                    // Email is trimmed but code and passwords are sent as typed; the callback
                    // wipes the code and both passwords before showing the done stage.
                    model.recover(
                        "reset-password-code",
                        json(
                            "email" to email.value.trim(),
                            "code" to resetCode.value,
                            "password" to recoveryPassword.value,
                            "password_confirmation" to recoveryConfirmation.value,
                        ),
                    ) {
                        stage.intValue = 3
                        resetCode.value = ""
                        recoveryPassword.value = ""
                        recoveryConfirmation.value = ""
                        model.dismiss()
                    }
                },
                enabled = remainingSeconds.longValue > 0 && hasStrongResetPassword && recoveryPassword.value == recoveryConfirmation.value,
            )
            TextButton(
                {
                    stage.intValue = 1
                    resetCode.value = ""
                    // Zeroing the expiry makes verifyRecoveryCode report an expired code until a
                    // new one is sent, since now is always at least zero.
                    codeExpiresAt.longValue = 0
                    model.dismiss()
                },
            ) {}
        }
        else -> {
            ParentNote("Sua senha foi atualizada. Entre com a nova senha.", icon = TaltetiaIcons.check)
            ActionButton("Entrar na minha conta", onBack)
        }
    }
    // This button calls onBack directly rather than goBack, so it leaves the page from stages 0, 1
    // and 2.
    if (stage.intValue != 3) TextButton(onBack, Modifier.align(Alignment.CenterHorizontally)) {}
    // The spam hint appears only on the e-mail stage.
    if (stage.intValue == 0) {
        Spacer(Modifier.height(16.dp))
        ParentNote(
            "Não encontrou o e-mail? Confira a caixa de spam e adicione o remetente do Taltetia aos seus contatos.",
            icon = TaltetiaIcons.mail,
        )
    }
}
