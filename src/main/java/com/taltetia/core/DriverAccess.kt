/*
 * Compose screens for a driver or transporter getting into the app: a welcome page, login, a
 * two-step account registration and phone verification. Each screen keeps its form input in local
 * Compose state and hands the finished values to TaltetiaModel through login, register,
 * uploadPhoto or action, while navigation goes through model.screen or the callbacks passed in.
 * The login email is kept between sessions in model.store under "driver_login_email". Registration
 * and phone verification read the signed-in user from model.snapshot, so they depend on the model
 * having filled that snapshot.
 */
package com.taltetia.core

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.str

@Composable fun DriverWelcome(onStart: () -> Unit) {
    // A tela inteira deve acompanhar a altura da janela; o espaçador com peso empurra
    // a ilustração para baixo e a rolagem atende telas menores.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxHeight is the height BoxWithConstraints gets from the window. Using it as the
        // column's minimum height lets short content still fill the screen, while taller content
        // scrolls.
        val minimumHeight = maxHeight
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = minimumHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        Spacer(Modifier.height(35.dp))
            DriverBrand(large = true)
        Spacer(Modifier.height(28.dp))
            Text(
                "Sua operação,\nno caminho certo.",
                Modifier.padding(horizontal = 25.dp),
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 34.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Rotas organizadas, alunos seguros\ne mais tempo para o que importa.",
                color = muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp
            )
            Spacer(Modifier.weight(1f))
            // Height follows from the full width through the fixed ratio. For example, a 360dp
            // wide screen gives an artwork about 220dp tall.
            DriverArtwork("road", Modifier.fillMaxWidth().aspectRatio(1.6330935f))
            Box(Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
                ActionButton("Começar  →", onStart)
            }
        }
    }
}

@Composable fun DriverLogin(model: TaltetiaModel, onRegister: () -> Unit, onForgot: () -> Unit) {
    // The stored email is read only when this state is first created. rememberSaveable then keeps
    // the typed value across configuration changes instead of re-reading the store.
    var email by rememberSaveable { mutableStateOf(model.store.get("driver_login_email")) }
    var password by rememberSaveable { mutableStateOf("") }
    // The checkbox starts checked only when a non-blank email was stored before, so a first visit
    // starts unchecked.
    var rememberEmail by rememberSaveable { mutableStateOf(email.isNotBlank()) }
    Page {
        Spacer(Modifier.height(40.dp))
        Text("Entrar", Modifier.fillMaxWidth(), fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text("Acesse sua conta Taltetia Motorista.", Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        Field("seuemail@exemplo.com", email, { email = it }, email = true)
        Field("Sua senha", password, { password = it }, secret = true, email = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unchecking clears the stored email right away, even if the user never presses
            // Entrar.
            Checkbox(checked = rememberEmail, onCheckedChange = { rememberEmail = it; if (!it) model.store.put("driver_login_email", "") })
            Text("Lembrar meu e-mail", color = muted, fontSize = 12.sp)
        }
        // The store is written before model.login runs, holding the trimmed email or an empty
        // string. The button turns on once the email has an "@" and the password is not blank, so
        // "a@b" with "x" is enough.
        ActionButton("Entrar", { model.store.put("driver_login_email", if (rememberEmail) email.trim() else ""); model.login(email, password) }, enabled = email.contains("@") && password.isNotBlank())
        TextButton(onForgot, Modifier.align(Alignment.CenterHorizontally)) { Text("Esqueci minha senha", color = primary, fontWeight = FontWeight.ExtraBold) }
        Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f), color = line); Text("ou", color = muted, fontSize = 12.sp); HorizontalDivider(Modifier.weight(1f), color = line)
        }
        ActionButton("Criar conta de transportador", onRegister, secondary = true)
        Text("Já faz parte de uma equipe? Use o acesso cadastrado pelo seu transportador.", Modifier.padding(top = 15.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

@Composable fun DriverRegistration(model: TaltetiaModel, onBack: () -> Unit) {
    // The photo uses plain remember, so unlike the text fields and the step it goes back to null
    // when the activity is recreated. The step is 0 for personal and company data and 1 for access
    // data.
    var photo by remember { mutableStateOf<Uri?>(null) }; var step by rememberSaveable { mutableIntStateOf(0) }
    var name by rememberSaveable { mutableStateOf("") }; var company by rememberSaveable { mutableStateOf("") }; var document by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }; var phone by rememberSaveable { mutableStateOf("") }; var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    Page {
        // Back first moves from step 1 to step 0, and only calls onBack from step 0. The values
        // typed on step 1 stay in state.
        ParentTitleBar("Criar conta", { if (step > 0) step-- else onBack() })
        RegistrationSteps(step)
        Text(if (step == 0) "Criar conta" else "Dados de acesso", Modifier.fillMaxWidth(), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text(if (step == 0) "Vamos começar pelos seus dados\npessoais e da empresa." else "Use seus dados para acessar\na operação com segurança.", Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
        // The picker shows on both steps and gets the current name, so a name typed on step 0
        // reaches it.
        ParentPhotoPicker(model, "profile", json("name" to name), photo) { photo = it }
        if (step == 0) {
            Field("Nome completo", name, { name = it })
            Field("Nome da empresa de transporte", company, { company = it })
            // Only digits are kept, so "123.456.789-09" is stored as 11 digits.
            Field("CPF ou CNPJ", document, { document = it.filter(Char::isDigit) }, document = true)
            Text("Usaremos essas informações para configurar sua conta.", color = muted, fontSize = 11.sp)
            // Step 0 only checks its fields and sends nothing. The document must have 11 digits
            // (CPF) or 14 digits (CNPJ), so a 12-digit entry keeps the button off.
            ActionButton("Continuar  →", { step = 1 }, enabled = name.isNotBlank() && company.isNotBlank() && document.length in listOf(11, 14))
        } else {
            Field("E-mail", email, { email = it })
            Field("Telefone", phone, { phone = it })
            Field("Senha", password, { password = it }, secret = true)
            Field("Confirmar senha", confirmation, { confirmation = it }, secret = true)
            PasswordRequirements(password, confirmation)
            // The button turns on only with an "@" in the email, a non-blank phone, a password of
            // at least 12 characters and a matching confirmation. An 11-character password keeps
            // it off.
            ActionButton("Criar conta  →", {
                // One request carries the fields from both steps, with the email trimmed and the
                // role fixed to "transporter".
                model.register(json("name" to name, "company_name" to company, "document" to document, "email" to email.trim(), "phone" to phone, "password" to password, "password_confirmation" to confirmation, "role" to "transporter")) {
                    // This runs inside the callback given to register. It reads the user id from
                    // model.snapshot at that moment and uploads only if a photo was picked.
                    photo?.let { model.uploadPhoto("profile", obj(model.snapshot, "user").optInt("id"), it) }
                }
            }, enabled = email.contains("@") && phone.isNotBlank() && password.length >= 12 && password == confirmation)
        }
    }
}

@Composable fun DriverPhone(model: TaltetiaModel) {
    var code by rememberSaveable { mutableStateOf("") }
    Page {
        Spacer(Modifier.height(30.dp))
        Text("Verificar telefone", Modifier.fillMaxWidth(), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        // The number shown comes from the "phone" value of the snapshot's user object.
        Text("Confirme o número ${str(obj(model.snapshot, "user"), "phone")}", Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp)); AccessCodeField(code) { code = it }
        // The test code note appears only while the model holds a non-blank phoneDemoCode.
        if (model.phoneDemoCode.isNotBlank()) ParentNote("Código de teste: ${model.phoneDemoCode}", primary = true)
        ParentNote("A verificação neste ambiente utiliza um código de teste. Nenhum SMS real é enviado.", icon = TaltetiaIcons.info)
        // Resending only triggers the model action and leaves the typed code as it is.
        TextButton({ model.action("send_phone_code") }, Modifier.align(Alignment.CenterHorizontally)) {
            Row(verticalAlignment = Alignment.CenterVertically) { TaltetiaIcon(TaltetiaIcons.chat, null, primary, Modifier.size(17.dp)); Spacer(Modifier.width(7.dp)); Text("Reenviar código", color = primary, fontWeight = FontWeight.ExtraBold) }
        }
        Spacer(Modifier.height(45.dp))
        // The button needs exactly 6 characters. In the action's callback the demo code is cleared
        // first, so the note is gone, and then the screen switches to home.
        ActionButton("Verificar telefone", { model.action("verify_phone_code", json("code" to code)) { model.phoneDemoCode = ""; model.screen = "home" } }, enabled = code.length == 6)
        // Skipping goes home without any action call and leaves phoneDemoCode unchanged.
        TextButton({ model.screen = "home" }, Modifier.align(Alignment.CenterHorizontally)) { Text("Configurar depois", color = primary, fontWeight = FontWeight.ExtraBold) }
    }
}
