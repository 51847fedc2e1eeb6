/*
 * Builds the driver profile's alert settings. A first row only calls the onNotifications callback
 * it was given. Three switches follow for trip, school and general alerts. Each switch reads its
 * flag from prefs, saves a change with saveDriverProfile under the same key, and is disabled while
 * model.busy is set.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class DriverProfileAlertsSection(
    private val onNotifications: () -> Unit,
    private val prefs: JSONObject,
    private val model: TaltetiaModel,
    private val user: JSONObject,
) {
    @Composable
    internal operator fun ColumnScope.invoke() {
            // Keyed on onNotifications, so the row keeps the same lambda until a different
            // callback is passed in.
            val openNotifications = remember(onNotifications) {
                { onNotifications() }
            }
            ParentRow(
                icon = TaltetiaIcons.notifications,
                title = "Notificações neste celular",
                subtitle = "Permitir alertas e atualizações",
                onClick = openNotifications,
            )
            // Keyed on model and user but not prefs, because the saved value comes from the switch
            // rather than from prefs.
            val tripAlerts = remember(model, user) {
                { value: Boolean -> saveDriverProfile(model, user, "trip_alerts", value) }
            }
            // A missing "trip_alerts" key defaults to true, so the switch shows as on until the
            // driver turns it off; the school and general switches default the same way.
            ParentPreference(
                title = "Viagens e entregas",
                checked = prefs.optBoolean("trip_alerts", true),
                disabled = model.busy,
                onCheckedChange = tripAlerts,
            )
            val schoolAlerts = remember(model, user) {
                { value: Boolean -> saveDriverProfile(model, user, "school_alerts", value) }
            }
            ParentPreference(
                title = "Avisos da escola",
                checked = prefs.optBoolean("school_alerts", true),
                disabled = model.busy,
                onCheckedChange = schoolAlerts,
            )
            val generalAlerts = remember(model, user) {
                { value: Boolean -> saveDriverProfile(model, user, "general_alerts", value) }
            }
            ParentPreference(
                title = "Comunicados gerais",
                checked = prefs.optBoolean("general_alerts", true),
                disabled = model.busy,
                onCheckedChange = generalAlerts,
            )
        }
}
