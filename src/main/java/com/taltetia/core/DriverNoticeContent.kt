/*
 * Shows one notification from a JSON object as a row with a round icon badge, the title, the body
 * and a time label. While the notice is unread it adds a "Lido" button, which sends a
 * "read_notification" action with the notice id to the shared model. The notice is fixed per
 * instance, so the button stays until a notice with read_at set is supplied.
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.str
import org.json.JSONObject

internal class DriverNoticeContent(
    private val notice: JSONObject,
    private val model: TaltetiaModel,
) {
    /**
     * An extension on ColumnScope, so Content can only be called inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Absence notices get a yellow badge, everything else green
            Box(Modifier.size(39.dp).background(
                if (str(notice,"title").contains("ausência", true)) softYellow else softGreen,
                CircleShape,
            ), contentAlignment = Alignment.Center) {
                Icon(TaltetiaIcons.notifications, null, tint=blue, modifier=Modifier.size(22.dp))
            }
            // The weight gives the text column the width left after the 39dp badge and the 12dp
            // gap.
            Column(Modifier.weight(1f)) {
                Text(str(notice,"title"), fontWeight=FontWeight.Bold, fontSize=13.sp)
                Text(str(notice,"body"), color=muted, fontSize=12.sp, lineHeight=18.sp)
                Text(timeLabel(str(notice,"created_at")), color=muted, fontSize=10.sp)
            }
        }
        // isNull is true for a missing key as well as for JSON null, so a notice without read_at
        // counts as unread.
        if (notice.isNull("read_at")) {
            // optInt sends 0 as the id when the field is missing or not numeric.
            TextButton(
                { model.action("read_notification", json("id" to notice.optInt("id"))) },
                contentPadding = PaddingValues(0.dp),
            ) { Text("Lido") }
        }
    }

}
