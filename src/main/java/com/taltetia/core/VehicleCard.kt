/*
 * Renders one vehicle as a tappable row with a photo or fallback art, its plate, model, capacity
 * and a status badge, followed by one note per attached document telling how close that document
 * is to expiring. Tapping the row stores the vehicle's id on the shared model and switches the
 * model's screen to the vehicle form.
 */
package com.taltetia.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

@Composable
internal fun ColumnScope.VehicleCard(model: TaltetiaModel, vehicle: JSONObject) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                // optInt returns 0 when the vehicle has no id, so the form would then receive 0 as
                // the edit id.
                model.editId = vehicle.optInt("id"); model.screen = "vehicle_form"
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A photo is shown if either the flag is set or a path is present; the avatar gets a new
        // object with model as name and photo_available forced true.
        if (vehicle.optBoolean("photo_available") || str(vehicle, "photo_path").isNotBlank()) ParentAvatar(
            model,
            "vehicle",
            json("id" to vehicle.optInt("id"), "name" to str(vehicle, "model"), "photo_available" to true),
            70
        )
        else DriverArtwork("van", Modifier.size(80.dp, 65.dp))
        // Weight 1 makes this column take the leftover width, pushing the chevron and badge to the
        // right edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(str(vehicle, "plate"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(str(vehicle, "model"), color = muted, fontSize = 12.sp)
            Text("${vehicle.optInt("capacity")} lugares", color = muted, fontSize = 11.sp)
        }; Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        // Any status other than exactly "active", including a missing one, shows as "Suspenso" in
        // amber.
        Icon(
            TaltetiaIcons.chevronRight,
            null,
            Modifier.size(18.dp)
        ); Spacer(Modifier.height(15.dp)); Status(
        if (str(vehicle, "status") == "active") "Ativo" else "Suspenso",
        if (str(vehicle, "status") == "active") "green" else "amber"
    )
    }
    }
    list(vehicle, "documents").forEach { doc ->
        // Days until the document expires; null when the date is missing or unparsable
        val days = runCatching {
            // Positive for future dates, negative once past; a valid_until of tomorrow gives 1,
            // yesterday gives -1.
            ChronoUnit.DAYS.between(
                LocalDate.now(),
                LocalDate.parse(str(doc, "valid_until"))
            )
        }.getOrNull()
        val text = when {
            // Branch order matters: 0 through 30 shows the countdown without the name, so 30 gives
            // "Documento vence em 30 dias" while 31 counts as up to date.
            days == null -> "Confira a validade de ${str(doc, "name")}"; days < 0 -> "Documento vencido: ${str(doc, "name")}"; days <= 30 -> "Documento vence em $days dias"; else -> "Documento em dia · ${str(doc, "name")}"
        }
        // Unknown, expired and near-expiry documents are highlighted with the info icon; only
        // documents more than 30 days away get the shield.
        ParentNote(text, days == null || days <= 30, if (days != null && days > 30) TaltetiaIcons.shield else TaltetiaIcons.info)
    }
}
