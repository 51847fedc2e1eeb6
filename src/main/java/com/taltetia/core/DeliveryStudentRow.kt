/*
 * Shows a student as a person row whose subtitle joins age and grade with " · ", dropping blank
 * parts, so a blank grade leaves only the age.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taltetia.platform.str
import org.json.JSONObject

@Composable
fun ColumnScope.DeliveryStudentRow(model: TaltetiaModel, student: JSONObject) {
    ParentPerson(
        model,
        "student",
        student,
        listOf(childAge(student), str(student, "grade")).filter { it.isNotBlank() }.joinToString(" · ")
    )
}
