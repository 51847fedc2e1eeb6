/*
 * Builds the guardian's entry screens: a scrollable welcome page, the sign-in form and the
 * guardian account registration form. Each form keeps its inputs in rememberSaveable state. Its
 * main button is enabled only when those inputs pass local checks, and pressing it hands the
 * values to TaltetiaModel through login or register. Sign-in reads and writes the remembered
 * e-mail under the store key parent_login_email, so a later visit can start prefilled.
 * Registration keeps a picked photo and uploads it in the callback given to register, using the
 * user id read from model.snapshot at that moment.
 */
package com.taltetia.core

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.obj

/**
 * Touches no model state; the only way out is the onStart callback on its button.
 */
@Composable fun ParentWelcome(onStart: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxHeight is the height BoxWithConstraints measured. Using it as the Column's minimum
        // height lets the weighted Spacer fill leftover space on tall screens, pushing the bus and
        // the button down, while short screens still scroll.
        val minimumHeight = maxHeight
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = minimumHeight), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(35.dp))
            ProposalArtwork("brand", Modifier.size(170.dp, 107.dp))
            Spacer(Modifier.height(20.dp))
            Text("Seu filho seguro,\ndo portão à escola.", Modifier.padding(horizontal = 25.dp), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = 33.sp)
            Spacer(Modifier.height(12.dp))
            Text("Acompanhe a van ao vivo, avise ausências\ne saiba na hora do embarque e da entrega.", color = muted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
            // The weight has space to take only because heightIn gives the Column at least the
            // screen's height.
            Spacer(Modifier.weight(1f))
            Box(Modifier.padding(16.dp)) { BusIllustration() }
            Box(Modifier.padding(16.dp)) { ActionButton("Começar  →", onStart) }
        }
    }
}

@Composable fun ParentLogin(model: TaltetiaModel, onRegister: () -> Unit, onForgot: () -> Unit) {
    // Seeded from the saved e-mail the first time only; after that rememberSaveable keeps whatever
    // is typed across recreation.
    var email by rememberSaveable { mutableStateOf(model.store["parent_login_email"]) }
    var password by rememberSaveable { mutableStateOf("") }
    // Starts checked only when a non-blank e-mail was saved; an empty saved value leaves the box
    // unchecked.
    var rememberEmail by rememberSaveable { mutableStateOf(email.isNotBlank()) }
    Page {
        Box(Modifier.fillMaxWidth().padding(top = 20.dp), contentAlignment = Alignment.Center) { ProposalArtwork("brand", Modifier.size(170.dp, 107.dp)) }
        Text("Entrar", Modifier.fillMaxWidth(), fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text("Acompanhe o transporte escolar dos seus filhos.", Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        Field("seuemail@exemplo.com", email, { email = it }, email = true)
        Field("Sua senha", password, { password = it }, secret = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unchecking clears the saved e-mail at once, without waiting for a sign-in. Checking
            // it again stores nothing until Entrar is pressed.
            Checkbox(checked = rememberEmail, onCheckedChange = { rememberEmail = it; if (!it) model.store.put("parent_login_email", "") })
            Text("Lembrar meu e-mail", color = muted, fontSize = 12.sp)
        }
        // The store is written before login is called, so the remember choice is kept whatever the
        // login outcome. The e-mail is trimmed for both storage and login, while the password is
        // sent as typed. The button needs only an @ in the e-mail and a non-blank password.
        ActionButton("Entrar", { model.store.put("parent_login_email", if (rememberEmail) email.trim() else ""); model.login(email.trim(), password) }, enabled = email.contains("@") && password.isNotBlank())
        TextButton(onForgot, Modifier.align(Alignment.CenterHorizontally)) { Text("Esqueci minha senha", color = primary, fontWeight = FontWeight.ExtraBold) }
        Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f), color = line); Text("ou", color = muted, fontSize = 12.sp); HorizontalDivider(Modifier.weight(1f), color = line)
        }
        ActionButton("Criar conta de responsável", onRegister, secondary = true)
        Text("Depois de entrar, vincule seu filho com o código de convite do transportador.", Modifier.padding(top = 15.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

@Composable fun ParentRegistration(model: TaltetiaModel, onBack: () -> Unit) {
    // Held with plain remember, so unlike the rememberSaveable text fields this Uri is not
    // restored after the activity is recreated.
    var photo by remember { mutableStateOf<Uri?>(null) }
    var name by rememberSaveable { mutableStateOf("") }; var email by rememberSaveable { mutableStateOf("") }; var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }; var confirmation by rememberSaveable { mutableStateOf("") }
    // Recomputed on every recomposition from the current password, and used only to gate the
    // create button.
    val strong = hasStrongResetPassword(password)
    Page {
        ParentTitleBar("Criar conta", onBack)
        Text("Conta de responsável", Modifier.fillMaxWidth(), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text("Com ela você acompanha as viagens\ne cuida das ausências dos seus filhos.", Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
        // The picker receives the name typed so far; the chosen Uri comes back through the
        // trailing lambda and waits here until registration.
        ParentPhotoPicker(model, "profile", json("name" to name), photo) { photo = it }
        Field("Nome completo", name, { name = it })
        Field("E-mail", email, { email = it }, email = true)
        Field("Telefone", phone, { phone = it })
        Field("Senha", password, { password = it }, secret = true)
        Field("Confirmar senha", confirmation, { confirmation = it }, secret = true)
        PasswordRequirements(password, confirmation)
        // Appears only once something is typed, so an empty field shows no error while the button
        // still stays disabled.
        if (email.isNotBlank() && !email.contains("@")) ParentNote("Informe um e-mail válido.", error = true, icon = TaltetiaIcons.info)
        // Enabled only when name and phone are non-blank, the e-mail contains an @,
        // hasStrongResetPassword accepts the password and the confirmation matches it exactly.
        ActionButton("Criar conta  →", {
            // Only name and e-mail are trimmed; phone and both passwords go as typed, and role is
            // always guardian.
            model.register(json("name" to name.trim(), "email" to email.trim(), "phone" to phone, "password" to password, "password_confirmation" to confirmation, "role" to "guardian")) {
                // Runs inside the callback passed to register. The user id is read from the
                // snapshot at that point, and optInt yields 0 when the user object has no id.
                photo?.let { model.uploadPhoto("profile", obj(model.snapshot, "user").optInt("id"), it) }
            }
        }, enabled = name.isNotBlank() && email.contains("@") && phone.isNotBlank() && strong && password == confirmation)
        TextButton(onBack, Modifier.align(Alignment.CenterHorizontally)) { Text("Já tenho conta", color = primary, fontWeight = FontWeight.ExtraBold) }
    }
}
