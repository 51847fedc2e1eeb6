/*
 * Renders the location section of the privacy settings: an informational row, a consent switch and
 * a GPS note. The switch reflects preferences.location_consent on the user JSON and saves through
 * the model's save_profile action.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.LocationPrivacyContent(
    user: JSONObject,
    model: TaltetiaModel,
) {
    // This row only informs, because its click handler does nothing.
    ParentRow(
        icon = TaltetiaIcons.pin,
        title = "Compartilhamento de localização",
        subtitle = "Durante as viagens ativas, sua localização é compartilhada com a operação e responsáveis autorizados para mais segurança.",
        onClick = {},
    )
    val consent = obj(user, "preferences").optBoolean("location_consent")
    // The payload repeats the user's name and phone next to the new consent, so each toggle
    // resubmits those fields with their current values.
    ParentPreference(
        title = "Compartilhar localização",
        checked = consent,
        disabled = model.busy,
        onCheckedChange = { enabled ->
            model.action(
                "save_profile",
                json(
                    "name" to str(user, "name"),
                    "phone" to str(user, "phone"),
                    "preferences" to json("location_consent" to enabled),
                ),
            )
        },
    )
    ParentNote(
        text = "O GPS é iniciado com sua autorização ao começar a viagem e encerrado ao final dela.",
        icon = TaltetiaIcons.shield,
    )
}
