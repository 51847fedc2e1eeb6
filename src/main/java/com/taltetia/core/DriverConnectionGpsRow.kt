/*
 * Renders one row with a pin icon. Its title says whether the GPS signal is fresh, and its
 * subtitle shows the last capture time, or a waiting message until a location exists.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

class DriverConnectionGpsRow(
    private val fresh: Boolean,
    private val location: JSONObject?
) {
    @Composable
    fun ColumnScope.Content() {
        ParentRow(
            TaltetiaIcons.pin,
            if (fresh) "GPS atualizado" else "Sinal de GPS desatualizado",
            if (location == null) {
                "Aguardando a primeira posição do veículo."
            } else {
                "Última localização recebida: ${timeLabel(location.str("captured_at"))}"
            }
        ) {}
    }
}
