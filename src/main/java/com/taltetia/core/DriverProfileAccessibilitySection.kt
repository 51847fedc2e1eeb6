/*
 * Renders the driver profile's accessibility settings in a column. A text-size row flips
 * "large_text" when tapped, and a high-contrast switch sets "high_contrast". Both settings are
 * written with saveDriverProfile using the model and user.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class DriverProfileAccessibilitySection(
    private val prefs: JSONObject,
    private val model: TaltetiaModel,
    private val user: JSONObject,
) {
    @Composable
    internal operator fun ColumnScope.invoke() {
            ParentRow(
                icon = TaltetiaIcons.accessibility,
                title = "Tamanho do texto",
                subtitle = if (prefs.optBoolean("large_text")) "Maior" else "Padrão",
                onClick = remember(prefs, model, user) {
                    {
                        // Reads prefs at tap time; because the lambda is rebuilt whenever prefs
                        // changes, each tap saves the inverse of the current value.
                        val enabled = !prefs.optBoolean("large_text")
                        saveDriverProfile(model, user, "large_text", enabled)
                    }
                },
            )
            // Unlike the text-size row, this switch is disabled while model.busy is set.
            ParentPreference(
                title = "Alto contraste",
                checked = prefs.optBoolean("high_contrast"),
                disabled = model.busy,
                onCheckedChange = remember(model, user) {
                    { value: Boolean -> saveDriverProfile(model, user, "high_contrast", value) }
                },
            )
            Text("Aumenta o contraste para facilitar a leitura.", color = muted, fontSize = 11.sp)
        }
}
