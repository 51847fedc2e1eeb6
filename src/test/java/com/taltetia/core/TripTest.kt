/*
 * Runs two whole driver trips through the UI against the stub server, one of each trip type, then
 * checks the trip rules in DriverFlow, DriverMapPlan and DriverStops on small hand-built JSON. The
 * ida test starts a trip, checks that the tracking service was requested, builds that service by
 * hand, feeds it a simulated GPS fix, and waits until the server's snapshot holds the position. It
 * then records boarding, an absence, an incident and the school delivery, and finishes the trip.
 * The retorno test resumes a trip, reorders its stops by proximity and checks delivery codes and
 * stop order.
 */
package com.taltetia.core

import android.Manifest.permission.*
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit.SECONDS

/** D5–D10, D12, D13 (both trip types), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class TripTest {
    /**
     * Order 0 starts the seeded server before the activity launches.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<TaltetiaActivity>()
    private val model get() = app.activity.model
    /**
     * Re-read on each call, so it always reflects the latest current trip.
     */
    private fun stops() = list(model.currentTrip, "stops")
    private fun back() = app.onNode(hasContentDescription("Voltar")).performClick()
    private fun deliver(code: String) { app.typeCode(code, "Código de entrega de 4 dígitos"); app.click("Confirmar entrega") }
    /**
     * The consent dialog appears each time sharing starts, here and again on resume.
     */
    private fun authorize() { app.waitForText("Enviar a posição para as famílias?"); app.click("Autorizar e iniciar viagem") }

    @Test fun idaTrip(): Unit = with(app) {
        val context = activity.application; val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        signIn("motorista@taltetia.test"); waitForText("Retorno — Jardim das Flores")
        click("Ver viagem e iniciar"); waitForText("Paradas e alunos (3)"); click("Iniciar viagem"); authorize()
        waitForText("0 de 3 paradas concluídas"); waitForText("Próxima parada"); waitForText("Beatriz Souza")
        assertTrue(obj(obj(model.snapshot, "user"), "preferences").optBoolean("location_consent"))
        // Robolectric only records startService calls, so the recorded intent is kept to build and
        // start the service by hand.
        val intent = shadowOf(context).nextStartedService
        assertEquals(TrackingService::class.java.name, intent.component!!.className)
        onNode(hasContentDescription("Centralizar a rota")).assertExists()
        click("Mais opções da viagem"); click("Conexão e GPS"); waitForText("Nenhuma localização recente")
        // The provider is enabled before the service is created, so the service finds it
        // available.
        gps.setProviderEnabled("gps", true)
        val service = Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        gps.simulateLocation(Location("gps").apply { latitude = -23.59; longitude = -46.64; accuracy = 5f })
        // The main looper is advanced five seconds so delayed work runs; the check then asks the
        // server directly, so it passes only once the fix has been uploaded.
        idleMainLooper(5, SECONDS); await { TaltetiaModel.send("/snapshot", null, model.token).toString().contains("accuracy_meters") }
        click("Reconectar agora"); waitForText("Localização recente recebida")
        click("Retomar compartilhamento"); authorize(); await { shadowOf(context).nextStartedService != null }
        click("Mais opções da viagem"); click("Finalizar viagem"); waitForText("Existem paradas pendentes")
        onNodeWithText("Finalizar rota").assertIsNotEnabled()
        // Of the three stops, the first two are boarded and the third is recorded as absent with a
        // reason.
        click("Marcar embarque"); click("Confirmar embarque"); click("Registrar embarque"); click("Confirmar embarque")
        click("Registrar embarque"); click("Ausência justificada"); click("Doente"); click("Registrar ausência")
        click("Registrar ocorrência"); click("Trânsito"); type("Descreva o que aconteceu", "Obra"); click("Registrar ocorrência")
        // The button counts the two boarded students.
        click("Entregar na escola"); click("Confirmar entrega na escola (2)"); waitForText("Entrega registrada")
        click("Finalizar viagem"); click("Finalizar rota"); waitForText("Viagem concluída"); waitForText("Trânsito")
        // Finishing the trip must stop the tracking service through the context.
        assertEquals(TrackingService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        // The hand-built service must also stop itself before it is destroyed.
        idleMainLooper(5, SECONDS); await { shadowOf(service.get()).isStoppedBySelf }; service.destroy()
    }

    @Test fun retornoTrip() = with(app) {
        // The trip is set up before sign-in, so home offers to continue it.
        driverTrip("retorno"); signIn("motorista@taltetia.test"); click("Continuar viagem")
        click("Paradas"); click("Reorganizar por proximidade"); waitForText("Paradas reorganizadas por proximidade.")
        // Stops are sorted by their sequence field, which the reorder rewrites.
        assertEquals(listOf("Pedro Lima", "Beatriz Souza", "Lucas Souza"), stops().sortedBy { it.optInt("sequence") }.map { str(it, "student_name") })
        back(); repeat(3) { click("Registrar embarque"); click("Confirmar embarque") }
        // Delivering the second stop while the first is undelivered shows the order warning.
        click("Paradas"); click("Beatriz Souza"); deliver("2345"); waitForText("Confirme a entrega da parada anterior")
        // A wrong four-digit code is rejected before the right one is accepted.
        back(); click("Pedro Lima"); deliver("0000"); waitForText("Código de entrega incorreto"); deliver("3456")
        waitForText("Pedro Lima foi entregue ao responsável.")
    }

    @Test fun rules() = with(DriverFlow) {
        // sequence equals id and latitude is -23 minus id, so stop 1 sits at -24 and stop 4 at
        // -27.
        fun stop(id: Int, s: String) = json("id" to id, "sequence" to id, "status" to s, "latitude" to -23.0 - id, "longitude" to -46.0)
        val stops = listOf(stop(1, "delivered"), stop(2, "boarded"), stop(3, "pending"), stop(4, "absent"))
        fun trip(type: String, s: List<*> = stops) = json("type" to type, "status" to "in_progress", "stops" to s)
        val ida = trip("ida"); val back = trip("retorno"); val done = trip("ida", listOf(stops[0], stops[3]))
        // Delivered and absent count as completed: 2 of 4 gives 0.5, and an empty list gives 0
        // rather than a division by zero.
        assertEquals(2, completed(stops)); assertEquals(0.5f, progress(stops)); assertEquals(0f, progress(emptyList()))
        // A pending stop comes before a boarded one: with all four stops the next is 3, with only
        // the first two it is the boarded stop 2, and with none open it is null.
        assertEquals(3, nextStop(ida)!!.optInt("id")); assertEquals(2, nextStop(trip("ida", stops.take(2)))!!.optInt("id")); assertNull(nextStop(done))
        // A trip with open stops cannot finish; with every stop closed, a non-zero second argument
        // still blocks finishing.
        assertFalse(canFinish(ida, 0)); assertTrue(canFinish(done, 0)); assertFalse(canFinish(done, 1))
        val queued = listOf(json("action" to "deliver_stop", "data" to json("stop_id" to 2)))
        // Of ids 1 to 3, only the boarded stop 2 is due at school.
        assertEquals(listOf(2), schoolDropoffs(ida, listOf(1, 2, 3), emptyList()))
        // A queued delivery for stop 2 removes it, and a retorno trip yields none.
        assertEquals(listOf<Int>(), schoolDropoffs(ida, listOf(2), queued) + schoolDropoffs(back, listOf(2), emptyList()))
        // A queued action of another kind does not remove the stop.
        assertEquals(listOf(2), schoolDropoffs(ida, listOf(2), listOf(json("action" to "board_student", "data" to json("stop_id" to 2)))))
        val school = json("latitude" to -20.0, "longitude" to -46.0)
        // The absent stop 4 at -27 is left out; ida ends at the school and retorno starts there.
        assertEquals(listOf(-24.0, -25.0, -26.0, -20.0), DriverMapPlan.coordinates(ida, school).map { it.first })
        assertEquals(listOf(-20.0, -24.0, -25.0, -26.0), DriverMapPlan.coordinates(back, school).map { it.first })
        // Batches hold 25 points and each starts on the previous batch's last point: 49 points
        // give 0..24 and 24..48.
        assertEquals(listOf(0 to 24, 24 to 48), DriverMapPlan.batches(List(49) { it }).map { it.first() to it.last() })
        assertEquals(1, DriverMapPlan.batches(List(25) { it }).size)
        // In retorno, stop 3 is out of order while the boarded stop 2 is undelivered; stop 2 is
        // not, and a queued delivery for stop 2 clears the block.
        assertTrue(DriverStops.outOfOrder(back, 3)); assertFalse(DriverStops.outOfOrder(back, 2) || DriverStops.outOfOrder(back, 3, queued))
        val now = OffsetDateTime.now()
        // reported_at is accepted in place of captured_at; 110 seconds old still counts as fresh.
        assertTrue(positionFresh(json("captured_at" to "${now.minusSeconds(110)}")) && positionFresh(json("reported_at" to "$now")))
        // 130 seconds old is stale, so the limit lies between 110 and 130 seconds; no position at
        // all is never fresh.
        assertFalse(positionFresh(json("captured_at" to "${now.minusSeconds(130)}")) || positionFresh(null))
    }
}
