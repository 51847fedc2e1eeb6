/*
 * Renders the professional plan card: a header row, a fixed feature list, then either a demo trial
 * button or a note that pricing comes from the operation. Only in demo mode can the user act, by
 * asking the model to save a professional subscription.
 */
package com.taltetia.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json

@Composable
internal fun ColumnScope.ProfessionalPlanContent(
    demo: Boolean,
    model: TaltetiaModel,
) {
    // This is a header only, and its click handler does nothing.
    ParentRow(
        icon = TaltetiaIcons.crown,
        title = "Plano Profissional",
        subtitle = "Mais recursos para sua operação.",
        onClick = {},
    )
    // Each feature becomes its own check-marked text line in the surrounding column.
    listOf(
        "Gestão de veículos e documentos",
        "Cadastro de alunos",
        "Rotas recorrentes",
        "Equipe e relatórios",
    ).forEach { feature ->
        Text(
            "✓  $feature",
            color = muted,
            fontSize = 12.sp,
        )
    }
    if (demo) {
        Text(
            "Demonstração · sem cobrança real",
            color = Color.Unspecified,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        ActionButton(
            "Testar plano profissional",
            {
                // Starting the trial always sends auto_renew as false, so the demo plan is saved
                // without renewal.
                model.action(
                    "save_subscription",
                    json("plan" to "professional", "auto_renew" to false),
                )
            },
        )
    } else {
        Text(
            "Contratação e valores são informados pela operação.",
            color = muted,
            fontSize = 12.sp,
        )
    }
}
