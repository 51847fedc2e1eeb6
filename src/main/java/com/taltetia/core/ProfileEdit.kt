/*
 * Builds the profile editor and the privacy policy card. The editor seeds its name and phone
 * fields from the snapshot's "user" object. Saving sends only the trimmed name and phone through
 * the model's "save_profile" action, and the app switches to the "profile" screen once that action
 * completes. The save button stays disabled while either field is blank. The policy card draws a
 * fixed list of title and body pairs in order.
 */
package com.taltetia.core

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.str

/** Name, phone and photo of the signed-in user (both roles); the e-mail is shown read-only. */
@Composable
fun EditParentProfile(model: TaltetiaModel) {
    val user = obj(model.snapshot, "user")
    // rememberSaveable has no key here, so the fields take the snapshot values only on first
    // composition. A later snapshot update never overwrites what the user has typed, and the edits
    // survive recreation.
    var name by rememberSaveable { mutableStateOf(str(user, "name")) }
    var phone by rememberSaveable { mutableStateOf(str(user, "phone")) }
    Page("") {
        // The photo editor gets the name being typed, not the saved one.
        PhotoEditor(model, "profile", user.optInt("id"), name)
        Field("Nome completo", name, { name = it })
        // The e-mail is read from the snapshot on every composition and its change callback does
        // nothing, so it never enters the saved data.
        Field("E-mail", str(user, "email"), {}, email = true, readOnly = true)
        Field("Telefone", phone, { phone = it })
        // Preferences are left out, so the server keeps them as they are.
        ActionButton("Salvar alterações", { model.action("save_profile", json("name" to name.trim(), "phone" to phone.trim())) { model.screen = "profile" } }, enabled = name.isNotBlank() && phone.isNotBlank())
    }
}

@Composable
fun PrivacyPolicyCard() = ParentCard {
    Text("Política de privacidade", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    // Each pair is a title and its body; the list order is the order on screen.
    listOf(
        "Dados que tratamos" to "Nome, e-mail, telefone e foto da conta; dados dos alunos cadastrados pela operação (nome, escola, série, endereços de embarque e desembarque) e os registros das viagens: embarques, ausências, entregas e ocorrências.",
        "Localização" to "A posição do veículo é enviada só durante uma viagem em andamento e com a autorização do motorista. Ela é mostrada aos responsáveis ligados às crianças da rota e termina ao finalizar a viagem.",
        "Compartilhamento" to "Os dados ficam com o transportador da operação e com os responsáveis autorizados. Não vendemos dados pessoais.",
        "Retenção" to "Os registros de segurança e entrega seguem as regras de retenção da operação e da legislação aplicável.",
        "Seus direitos" to "Você pode consultar, corrigir e exportar seus dados no app e pedir a exclusão da conta ao transportador da sua operação.",
    ).forEach { (title, body) ->
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(body, color = muted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}
