/*
 * Shows a school's name and address as one row whose tap handler does nothing.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun ColumnScope.DeliverySchoolRow(school: JSONObject) {
    ParentRow(TaltetiaIcons.school, str(school, "name"), str(school, "address"), onClick = {})
}
