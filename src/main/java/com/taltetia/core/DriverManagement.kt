/*
 * Driver-side Compose screens for students, schools, vehicles, company data, team, the registry
 * menu and the "more" menu. Each screen reads from model.snapshot through the list/obj helpers, or
 * from model.students, every time it recomposes. Navigation works by assigning a string to
 * model.screen. Form screens are preceded by a write to model.editId, so it is already set when
 * they compose. Changes go back through model.action and model.message, and the two bottom sheets
 * are opened and closed by local remembered flags.
 */
package com.taltetia.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str

/**
 * Filters on every recomposition, so the list follows changes to model.students without extra
 * state. search and school use rememberSaveable, so they survive configuration changes.
 */
@Composable fun StudentsScreen(model: TaltetiaModel) {
    var search by rememberSaveable { mutableStateOf("") }
    var school by rememberSaveable { mutableIntStateOf(0) }
    Page("") {
        Text("Alunos", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Cadastre e gerencie os alunos\ndas suas rotas.",
            color = muted, fontSize = 13.sp
        )
        Field("Buscar por nome…", search, { search = it }, search = true)
        // School id 0 means "all schools"
        val schools = listOf(0 to "Todas") +
            list(model.snapshot, "schools").map { it.optInt("id") to it.str("name") }
        Select("Escola", schools, school, { school = it })
        // Both conditions must hold. For example, with school 3 and search "ana", only students
        // with school_id 3 whose name contains "ana" in any case are kept, such as "Mariana". An
        // empty search keeps every name, because contains("") is true.
        val rows = model.students.filter {
            (school == 0 || it.optInt("school_id") == school) &&
                it.str("name").contains(search, ignoreCase = true)
        }
        // Shown both when there are no students at all and when the filters exclude every student.
        if (rows.isEmpty()) Empty("Nenhum aluno encontrado.")
        rows.forEach { student -> ParentCard { StudentCard(model, student) } }
        // editId is written before screen, so the student form sees 0 when it composes; 0 is the
        // value this screen uses for adding.
        ActionButton("Adicionar aluno", { model.editId = 0; model.screen = "student_form" }, icon = TaltetiaIcons.add)
        TextButton({ model.screen = "schools" }) {
            Text("Gerenciar escolas", color = blue, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * showForm uses plain remember, so an open sheet closes after a configuration change. search uses
 * rememberSaveable and keeps its text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun DriverSchools(model: TaltetiaModel) {
    var showForm by remember { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    Page("") {
        Text("Escolas", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Cadastre as escolas atendidas\nnas suas rotas.",
            color = muted, fontSize = 13.sp
        )
        Field("Buscar escola…", search, { search = it }, search = true)
        val schools = list(model.snapshot, "schools")
            .filter { it.str("name").contains(search, ignoreCase = true) }
        // Each row stores its own school id in editId before switching to school_form, so the form
        // knows which school to edit.
        schools.forEach { school ->
            DriverMenu(
                TaltetiaIcons.school, school.str("name"), school.str("address"),
                { model.editId = school.optInt("id"); model.screen = "school_form" }
            )
        }
        // New schools open in the bottom sheet on this screen, while existing ones navigate to
        // school_form with their id. The sheet's SchoolForm is given id 0 so it starts empty.
        ActionButton("Adicionar escola", { showForm = true }, icon = TaltetiaIcons.add)
    }
    // The sheet sits outside Page and shows while showForm is true. A swipe or outside tap, the
    // close icon, and the callback given to SchoolForm each reset the flag, which removes the
    // sheet.
    if (showForm) {
        ModalBottomSheet(onDismissRequest = { showForm = false }, containerColor = Color.White) {
            // The fixed 560dp height lets the weighted Box below the header row take all the space
            // left for the form.
            Column(Modifier.height(560.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Adicionar escola", Modifier.weight(1f),
                        fontSize = 19.sp, fontWeight = FontWeight.Bold
                    )
                    IconButton({ showForm = false }) { Icon(TaltetiaIcons.close, null) }
                }
                // Sheet content, built on the 560dp height above.
                Box(Modifier.weight(1f)) { SchoolForm(model, { showForm = false }, 0) }
            }
        }
    }
}

/**
 * The vehicles list is read twice: once for the empty check and once to draw the cards.
 */
@Composable fun VehiclesScreen(model: TaltetiaModel) {
    Page("") {
        Text("Veículos", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        Text("Cadastre e gerencie sua frota.", color = muted, fontSize = 13.sp)
        if (list(model.snapshot, "vehicles").isEmpty()) Empty("Adicione o primeiro veículo da sua operação.")
        list(model.snapshot, "vehicles").forEach { vehicle ->
            ParentCard { VehicleCard(model, vehicle) }
        }
        ActionButton("Adicionar veículo", { model.editId = 0; model.screen = "vehicle_form" }, icon = TaltetiaIcons.add)
    }
}

/**
 * The editable fields start from the company object. rememberSaveable uses that initial value only
 * the first time, so a later snapshot change does not overwrite what the user is typing.
 */
@Composable fun CompanyScreen(model: TaltetiaModel) {
    val company = obj(model.snapshot, "company")
    val manager = obj(model.snapshot, "user").optBoolean("manager")
    val clipboard = LocalClipboardManager.current
    var name by rememberSaveable { mutableStateOf(company.str("name")) }
    var phone by rememberSaveable { mutableStateOf(company.str("phone")) }
    var address by rememberSaveable { mutableStateOf(company.str("address")) }
    Page("") {
        ParentCard { CompanyHeader(company) }
        // Only managers see the editable fields. Non-managers see just the header card, the invite
        // code and the menus.
        if (manager) {
            Field("Nome da empresa", name, { name = it })
            Field("Telefone", phone, { phone = it })
            Field("Endereço", address, { address = it })
        }
        SectionTitle("Código de convite")
        Text(
            "Compartilhe este código para que os responsáveis vinculem os alunos à sua operação.",
            color = muted, fontSize = 12.sp, lineHeight = 18.sp
        )
        // Tapping the code area copies join_code to the clipboard and shows a confirmation message
        // through the model.
        Surface(
            { clipboard.setText(AnnotatedString(company.str("join_code"))); model.message("Código de convite copiado.") },
            shape = RoundedCornerShape(10.dp), color = softBlue,
            border = BorderStroke(1.dp, blue)
        ) { JoinCodeContent(company) }
        DriverMenu(TaltetiaIcons.directionsBus, "Gerenciar frota",
            "Ver e editar veículos", { model.screen = "vehicles" })
        DriverMenu(TaltetiaIcons.groups, "Gerenciar equipe",
            "Motoristas da sua operação", { model.screen = "team" })
        DriverMenu(TaltetiaIcons.crown, "Plano e faturas",
            "Confira os registros da sua conta", { model.screen = "plans" })
        // The save button needs a non-blank name and phone; the address may be blank. It sends the
        // current field values, not the snapshot values, under the "save_company" action.
        if (manager) ActionButton(
            "Salvar dados",
            {
                model.action(
                    "save_company", json("name" to name, "phone" to phone, "address" to address)
                )
            }, enabled = name.isNotBlank() && phone.isNotBlank()
        )
    }
}

/**
 * The invite sheet uses plain remember, so it closes after a configuration change. Only managers
 * can open it, because only they get the button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun DriverTeam(model: TaltetiaModel) {
    var showInvite by remember { mutableStateOf(false) }
    Page("") {
        Text("Gerencie sua equipe de motoristas.", color = muted, fontSize = 13.sp)
        list(model.snapshot, "team").forEach { member ->
            ParentCard { MemberCard(model, member) }
        }
        // The manager flag is read from the user object in the snapshot, the same check
        // CompanyScreen uses.
        if (obj(model.snapshot, "user").optBoolean("manager")) {
            ActionButton("Cadastrar motorista", { showInvite = true }, icon = TaltetiaIcons.add)
        } else ParentNote("O cadastro de novos motoristas é feito pelo transportador autorizado.")
    }
    if (showInvite) {
        ModalBottomSheet(onDismissRequest = { showInvite = false }, containerColor = Color.White) {
            // The 580dp height lets the weighted Box below the header hold the invite form.
            Column(Modifier.height(580.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Adicionar motorista", Modifier.weight(1f),
                        fontSize = 19.sp, fontWeight = FontWeight.Bold
                    )
                    IconButton({ showInvite = false }) { Icon(TaltetiaIcons.close, null) }
                }
                // The callback passed to InviteDriverScreen resets showInvite, which removes the
                // sheet.
                Box(Modifier.weight(1f)) { InviteDriverScreen(model, { showInvite = false }) }
            }
        }
    }
}

/**
 * The counts in the subtitles are recomputed from model.students and the snapshot lists on each
 * composition. They change whenever those lists change.
 */
@Composable fun DriverCatalog(model: TaltetiaModel) {
    Page("") {
        Text("Cadastros", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
        Text("Tudo para organizar sua operação.", color = muted, fontSize = 13.sp)
        // Counts model.students, the same list StudentsScreen filters. The schools and vehicles
        // counts come from the snapshot.
        DriverMenu(TaltetiaIcons.groups, "Alunos", "${model.students.size} cadastrados",
            { model.screen = "students" })
        DriverMenu(
            TaltetiaIcons.school, "Escolas", "${list(model.snapshot, "schools").size} atendidas",
            { model.screen = "schools" }
        )
        DriverMenu(
            TaltetiaIcons.directionsBus, "Veículos",
            "${list(model.snapshot, "vehicles").size} na operação", { model.screen = "vehicles" }
        )
        DriverMenu(
            TaltetiaIcons.business, "Transportador",
            "Dados da empresa e código de convite", { model.screen = "company" }
        )
    }
}

/**
 * Menu of account-level screens; each entry only assigns model.screen.
 */
@Composable fun DriverMore(model: TaltetiaModel) {
    Page("") {
        DriverMenu(TaltetiaIcons.business, "Transportador",
            "Minha operação e equipe", { model.screen = "company" })
        DriverMenu(TaltetiaIcons.person, "Perfil e preferências",
            "Sua conta e notificações", { model.screen = "profile" })
        DriverMenu(TaltetiaIcons.calendarMonth, "Histórico de viagens",
            "Resumos e relatório", { model.screen = "history" })
        DriverMenu(TaltetiaIcons.crown, "Plano e faturas", action = { model.screen = "plans" })
        // Shows model.queueCount records waiting to be sent and opens the pending_records screen.
        DriverMenu(
            TaltetiaIcons.database, "Registros pendentes",
            "${model.queueCount} aguardando envio", { model.screen = "pending_records" }
        )
        // Logging out goes through model.logout rather than a screen change.
        ActionButton(
            "Sair da conta", { model.logout() }, true, true, icon = TaltetiaIcons.logout
        )
    }
}
