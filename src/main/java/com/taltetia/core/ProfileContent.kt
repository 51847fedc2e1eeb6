/*
 * Shows the user's profile card, with the email as its detail line and a 65-unit avatar; tapping
 * it sets the model's screen to edit_profile.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.ProfileContent(
    model: TaltetiaModel,
    user: JSONObject,
) {
    ParentPerson(
        model = model,
        role = "profile",
        user = user,
        detail = str(user, "email"),
        onClick = { model.screen = "edit_profile" },
        avatarSize = 65,
    )
}
