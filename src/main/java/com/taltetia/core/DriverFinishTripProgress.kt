/*
 * Wraps DriverProgress for the given trip so it can be placed inside a column.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class DriverFinishTripProgress(private val trip: JSONObject) {
    @Composable
    fun ColumnScope.Content() {
        DriverProgress(trip)
    }
}
