/*
 * Fills a stop's schedule button with a clock icon and the stop's scheduled time, cut to its first
 * five characters.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str
import org.json.JSONObject

/**
 * Conteúdo do botão de horário de uma parada: ícone de relógio e o horário previsto (HH:mm).
 */
@Composable
internal fun RowScope.DriverStopOrderScheduleText(
    stop: JSONObject,
) {
    // A null content description leaves the icon without a label for accessibility services.
    Icon(
        TaltetiaIcons.schedule,
        null,
        Modifier.size(13.dp),
    )
    Spacer(Modifier.width(4.dp))
    // take(5) keeps hours and minutes, so "07:45:00" shows as "07:45". A shorter value is shown
    // whole.
    Text(
        str(stop, "scheduled_time").take(5),
        fontSize = 11.sp,
    )
}
