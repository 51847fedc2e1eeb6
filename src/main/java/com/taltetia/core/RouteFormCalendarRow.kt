package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str

/**
 * Linha de calendário do cartão do formulário de rota: mostra a data de hoje e a opção de ajustar somente hoje.
 */
@Composable
internal fun ColumnScope.RouteFormCalendarRow(
    model: TaltetiaModel,
) {
    // The date comes from the snapshot's "today" value, not the device clock.
    ParentRow(
        TaltetiaIcons.calendarMonth,
        driverDate(str(model.snapshot, "today")),
        "Ajustar somente hoje",
    ) {}
}
