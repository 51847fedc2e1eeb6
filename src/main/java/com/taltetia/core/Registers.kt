/*
 * Draws the registry cards. A student row shows school, grade, the first guardian and the pickup
 * address; the other pieces are the company header, the join-code block and a team member row.
 * Each reads its fields with str from a JSONObject and hides optional lines whose value is blank.
 * Tapping a student sets model.editId before switching to "student_form". A member whose id equals
 * the signed-in user's id is marked "(você)".
 */
package com.taltetia.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * As a ColumnScope extension it can only be called inside a Column, and its texts stack below the
 * person row.
 */
@Composable fun ColumnScope.StudentCard(model: TaltetiaModel, student: JSONObject) {
    // Only non-blank school and grade are joined with " · ", so a student with just a grade shows
    // no separator.
    ParentPerson(
        model = model, role = "student", user = student,
        detail = listOf(str(student, "school_name"), str(student, "grade")).filter { it.isNotBlank() }.joinToString(" · "),
        onClick = { model.editId = student.optInt("id"); model.screen = "student_form" },
    )
    // Only the first linked guardian is named; any others are not shown.
    val guardian = list(student, "guardians").firstOrNull()
    // A guardian without a name falls back to their e-mail.
    Text(guardian?.let { "Responsável: " + str(it, "name").ifBlank { str(it, "email") } } ?: "Sem responsável vinculado", color = muted, fontSize = 12.sp)
    if (str(student, "pickup_address").isNotBlank()) Text(str(student, "pickup_address"), color = muted, fontSize = 11.sp)
}

/**
 * Shared by the company and member rows: a 24 dp blue icon centred in a 46 dp circle, with no
 * content description.
 */
@Composable private fun RegisterBadge(icon: ImageVector) {
    Surface(shape = CircleShape, color = softBlue) {
        Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(24.dp), tint = blue) }
    }
}

@Composable fun CompanyHeader(company: JSONObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        RegisterBadge(TaltetiaIcons.business)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A blank company name shows the "Sua empresa" placeholder.
            Text(str(company, "name").ifBlank { "Sua empresa" }, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (str(company, "phone").isNotBlank()) Text(str(company, "phone"), color = muted, fontSize = 12.sp)
            if (str(company, "address").isNotBlank()) Text(str(company, "address"), color = muted, fontSize = 12.sp)
        }
    }
}

/**
 * Only draws the code and the copy hint; no click is handled in this composable.
 */
@Composable fun JoinCodeContent(company: JSONObject) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(str(company, "join_code"), color = blue, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
            Text("Toque para copiar", color = muted, fontSize = 11.sp)
        }
        Icon(Icons.Outlined.ContentCopy, "Copiar código", tint = blue)
    }
}

@Composable fun MemberCard(model: TaltetiaModel, member: JSONObject) {
    // Compares ids with optInt, so two objects that both lack an id read as 0 and match.
    val me = obj(model.snapshot, "user").optInt("id") == member.optInt("id")
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        RegisterBadge(TaltetiaIcons.person)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(str(member, "name") + if (me) " (você)" else "", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(str(member, "email"), color = muted, fontSize = 12.sp)
            if (str(member, "phone").isNotBlank()) Text(str(member, "phone"), color = muted, fontSize = 12.sp)
        }
        // Any member without a true "manager" flag is labelled as driver.
        if (member.optBoolean("manager")) Status("Gestor", "blue") else Status("Motorista", "green")
    }
}
