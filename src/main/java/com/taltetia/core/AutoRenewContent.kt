/*
 * Renders a subscription's auto-renewal switch and a caption beneath it, both driven by the demo
 * flag and the shared model's busy state and action dispatch.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.AutoRenewContent(
    subscription: JSONObject,
    model: TaltetiaModel,
    demo: Boolean,
) {
    // The checked state comes from auto_renew, false when absent; a toggle sends save_subscription
    // with the current plan, passing "free" as the fallback, plus the new flag.
    ParentPreference(
        title = "Renovação automática",
        checked = subscription.optBoolean("auto_renew"),
        // Locked while a request runs, and outside the demo environment
        disabled = model.busy || !demo,
        onCheckedChange = { enabled ->
            model.action(
                "save_subscription",
                json(
                    "plan" to str(subscription, "plan", "free"),
                    "auto_renew" to enabled,
                ),
            )
        },
    )
    // The caption wording follows the same demo flag that unlocks the switch.
    Text(
        text = if (demo) "Neste ambiente, os planos são apenas demonstrações." else "Disponível após contratação e autorização.",
        color = muted,
        fontSize = 11.sp,
    )
}
