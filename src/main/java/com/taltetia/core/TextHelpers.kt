package com.taltetia.core

import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONObject
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.Period
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val portuguese = Locale("pt", "BR")

// ISO-8601 with or without offset (a plain date is taken at midnight); null when it doesn't parse.
private fun moment(text: String): ZonedDateTime? = text.trim().takeIf { it.isNotEmpty() }?.let { t ->
    runCatching { OffsetDateTime.parse(t).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(t.replace(' ', 'T')).atZone(ZoneId.systemDefault()) }.getOrNull()
        ?: runCatching { LocalDate.parse(t.take(10)).atStartOfDay(ZoneId.systemDefault()) }.getOrNull()
}

private fun ZonedDateTime.format(pattern: String) = format(DateTimeFormatter.ofPattern(pattern, portuguese))

/** "08:30" for today's moments, "05/02/2025 08:30" for other days; unparsable text is shown as it is. */
fun timeLabel(text: String): String = moment(text)?.let { if (it.toLocalDate() == LocalDate.now()) it.format("HH:mm") else it.format("dd/MM/yyyy HH:mm") } ?: text

/** "Segunda-feira, 10 de fevereiro" for "2025-02-10". */
fun driverDate(date: String): String = moment(date)?.format("EEEE, d 'de' MMMM")?.replaceFirstChar { it.titlecase(portuguese) } ?: date

fun statusLabel(status: String): String = when (status) {
    "scheduled" -> "Agendada"; "in_progress" -> "Em andamento"; "completed" -> "Concluída"; "cancelled", "canceled" -> "Cancelada"
    "pending" -> "Pendente"; "boarded" -> "Embarcado"; "delivered" -> "Entregue"; "absent" -> "Ausente"; "missed" -> "Não realizada"
    "paid" -> "Paga"; "open" -> "Em aberto"; "overdue" -> "Vencida"; "active" -> "Ativo"; "suspended" -> "Suspenso"
    else -> status
}

/** Label of a queued outbox action. */
fun labelFor(action: String): String = when (action) {
    "board_student" -> "Embarque"; "mark_absent" -> "Ausência justificada"; "deliver_stop" -> "Entrega em casa"
    "deliver_school" -> "Entrega na escola"; "send_location" -> "Localização"; "report_occurrence" -> "Ocorrência"
    else -> action
}

fun eventTitle(event: JSONObject): String {
    val title = str(event, "title").ifBlank {
        when (str(event, "type")) {
            "occurrence" -> "Ocorrência"; "boarding" -> "Embarque"; "delivery" -> "Entrega"; "absence" -> "Ausência"
            "start" -> "Início da viagem"; "finish" -> "Fim da viagem"; else -> "Evento"
        }
    }
    return str(event, "created_at").takeIf { it.isNotBlank() }?.let { "${Formatters.time(it)} · $title" } ?: title
}

/** The message of a stored error ({"message", "error_id"}, read by error() of TaltetiaModel.kt). */
fun friendlyError(text: String): String = error(text).optStr("message").ifBlank { "Não foi possível sincronizar. Tente novamente." }

object Formatters {
    fun date(text: String): String = moment(text)?.format("dd/MM/yyyy") ?: text
    fun dateTime(text: String): String = moment(text)?.format("dd/MM/yyyy HH:mm") ?: text
    fun time(text: String): String = moment(text)?.format("HH:mm") ?: text

    /** "agora", "há 5 min", "há 2 h", "há 3 dias"; a future moment reads as "agora". */
    fun relative(text: String): String = moment(text)?.let {
        val minutes = Duration.between(it, ZonedDateTime.now()).toMinutes()
        when {
            minutes < 1 -> "agora"; minutes < 60 -> "há $minutes min"; minutes < 1440 -> "há ${minutes / 60} h"
            minutes < 2880 -> "ontem"; else -> "há ${minutes / 1440} dias"
        }
    } ?: text
}

/** The trip's route name from the snapshot, else the trip's own name. */
fun routeName(snapshot: JSONObject, trip: JSONObject): String =
    list(snapshot, "routes").firstOrNull { it.optInt("id") == trip.optInt("route_id") }?.let { str(it, "name") }?.ifBlank { null } ?: str(trip, "name")

/** The trip's driver: the trip's own record, else the team member set on its route; empty when unknown. */
fun routeDriver(snapshot: JSONObject, trip: JSONObject): JSONObject = obj(trip, "driver").takeIf { str(it, "name").isNotBlank() }
    ?: list(snapshot, "routes").firstOrNull { it.optInt("id") == trip.optInt("route_id") }
        ?.let { route -> list(snapshot, "team").firstOrNull { it.optInt("id") == route.optInt("driver_user_id") } } ?: JSONObject()

fun parentStop(stop: JSONObject?): String = stop?.let { str(it, "student_name").ifBlank { "Parada ${it.optInt("sequence")}" } } ?: "Parada"

fun parentStopMeta(stop: JSONObject): String =
    listOf("Parada ${stop.optInt("sequence")}", str(stop, "scheduled_time").take(5)).filter { it.isNotBlank() }.joinToString(" • ")

fun parentStopSecondary(stop: JSONObject): String =
    if (str(stop, "status") == "absent") str(stop, "absence_reason").ifBlank { "Ausência justificada" } else str(stop, "address")

/** "8 anos", "1 ano", "5 meses" from birth_date; empty without a valid date. */
fun childAge(student: JSONObject): String = runCatching { Period.between(LocalDate.parse(str(student, "birth_date")), LocalDate.now()) }.getOrNull()
    ?.takeIf { !it.isNegative }?.let { if (it.years >= 1) "${it.years} ${if (it.years == 1) "ano" else "anos"}" else "${it.months} ${if (it.months == 1) "mês" else "meses"}" }.orEmpty()

fun sixDecimals(value: Double): String = String.format(Locale.US, "%.6f", value)

fun Double.oneDecimal(): String = String.format(portuguese, "%.1f", this)
