package com.taltetia.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

/**
 * Ação de salvar do formulário de rota; repassa o estado atual dos campos para a gravação.
 */
internal fun routeFormFirstSaveAction(
    days: SnapshotStateList<Int>,
    stops: SnapshotStateList<JSONObject>,
    id: Int,
    model: TaltetiaModel,
    name: MutableState<String>,
    type: MutableState<String>,
    time: MutableState<String>,
    school: MutableIntState,
    vehicle: MutableIntState,
    driver: MutableIntState,
    active: MutableState<Boolean>,
    validFrom: MutableState<String>,
    noEnd: MutableState<Boolean>,
    validUntil: MutableState<String>,
): () -> Unit = {
    saveRoute(
        days, stops, id, model, name, type, time, school, vehicle, driver, active, validFrom, noEnd, validUntil,
    )
}
