/*
 * Shows when the vehicle's position was last updated, then a divider and a fixed hint about
 * connectivity and location permission.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str
import org.json.JSONObject

class DriverConnectionScheduleRow(private val location: JSONObject?) {
    @Composable
    fun ColumnScope.Content() {
        ParentRow(
            TaltetiaIcons.schedule,
            if (location == null) "Sem atualização" else {
                // A null location and a blank captured_at get the same fallback label, so
                // timeLabel only ever receives non-blank text.
                location.str("captured_at").takeIf { it.isNotBlank() }?.let { timeLabel(it) } ?: "Sem atualização"
            },
            "Última atualização"
        ) {}
        HorizontalDivider(color = line)
        Text(
            "Verifique a conexão com a internet e a permissão de localização do aparelho. " +
                "O compartilhamento permanece ativo durante a viagem.",
            color = muted,
            fontSize = 13.sp,
            lineHeight = 21.sp
        )
    }
}
