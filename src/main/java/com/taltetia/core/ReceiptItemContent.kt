/*
 * Renders one receipt as a row plus a status badge; tapping the row stores the item in
 * receiptState for whatever reads that state.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
internal fun ColumnScope.ReceiptItemContent(
    item: JSONObject,
    demo: Boolean,
    receiptState: MutableState<JSONObject?>,
) {
    // The amount defaults to "0.00" and its point becomes a comma, so 12.50 shows as R$ 12,50.
    ParentRow(
        icon = TaltetiaIcons.receipt,
        title = str(item, "description"),
        subtitle = "R$ " + str(item, "amount", "0.00").replace(".", ",") + " · " + timeLabel(str(item, "created_at")),
        onClick = { receiptState.value = item },
    )
    Status(
        if (demo) "Simulação · sem cobrança" else statusLabel(str(item, "status")),
        if (demo) "amber" else "blue",
    )
}
