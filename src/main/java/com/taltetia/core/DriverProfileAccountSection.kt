/*
 * Builds the account part of the driver profile as four tappable rows. Each tap only assigns a
 * route name to model.screen: edit_profile, phone, password or privacy. The phone row's subtitle
 * reflects the user's "phone_verified" flag.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class DriverProfileAccountSection(
    private val model: TaltetiaModel,
    private val user: JSONObject,
) {
    @Composable
    internal operator fun ColumnScope.invoke() {
            // Each handler is remembered per model, so the same lambda instance is passed to its
            // row across recompositions until the model changes.
            val editProfile = remember(model) {
                { model.screen = "edit_profile" }
            }
            ParentRow(
                icon = TaltetiaIcons.edit,
                title = "Editar meus dados",
                onClick = editProfile,
            )
            val verifyPhone = remember(model) {
                { model.screen = "phone" }
            }
            // A missing "phone_verified" key reads as false, so the subtitle then shows the phone
            // as not verified.
            ParentRow(
                icon = TaltetiaIcons.call,
                title = "Verificar telefone",
                subtitle = if (user.optBoolean("phone_verified")) "Verificado" else "Não verificado",
                onClick = verifyPhone,
            )
            val changePassword = remember(model) {
                { model.screen = "password" }
            }
            ParentRow(
                icon = TaltetiaIcons.lock,
                title = "Alterar senha",
                onClick = changePassword,
            )
            val openPrivacy = remember(model) {
                { model.screen = "privacy" }
            }
            ParentRow(
                icon = TaltetiaIcons.shield,
                title = "Privacidade e dados",
                onClick = openPrivacy,
            )
        }
}
