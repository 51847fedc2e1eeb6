/*
 * driverTrip signs in as the driver and starts a trip straight through TaltetiaModel.send, so
 * tests can set up server state without the UI. ModelTest takes the driver app offline by pointing
 * apiBase at an address with no server, queues two actions, then restores the stub's address and
 * syncs, checking that the accepted action lands and the refused one is kept as an error.
 * NotificationTest signs in a parent, changes the server through the driver's API and waits for
 * the live refresh to post a notification.
 */
package com.taltetia.core

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts today's trip of [type] as the driver, straight through the API: its token and the trip. */
fun driverTrip(type: String): Pair<String, org.json.JSONObject> {
    val token = str(TaltetiaModel.send("/login", json("email" to "motorista@taltetia.test", "password" to PASSWORD, "role" to "transporter"), ""), "token")
    // first throws NoSuchElementException when the snapshot has no scheduled trip of this type.
    val trip = list(TaltetiaModel.send("/snapshot", null, token), "trips").first { str(it, "type") == type && str(it, "status") == "scheduled" }
    TaltetiaModel.send("/actions/start_trip", json("trip_id" to trip.optInt("id")), token)
    return token to trip
}

/** D11 and the model's offline rules (outbox queue, flush, refused records); D25's live refresh and notifications. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<TaltetiaActivity>()

    @Test fun recordsMadeOfflineAreSentInOrderAndRefusalsKept() {
        val stops = list(driverTrip("retorno").second, "stops")
        app.signIn("motorista@taltetia.test"); val model = app.activity.model
        // Port 1 on loopback has no server, so each send fails and the model queues the action and
        // goes offline.
        TaltetiaModel.apiBase = "http://127.0.0.1:1"
        app.runOnUiThread { model.action("board_student", json("stop_id" to stops[0].optInt("id"))) }; app.await { model.queueCount == 1 && model.offline }
        // The "0000" code is expected to be refused; the error is asserted after the sync.
        app.runOnUiThread { model.action("deliver_stop", json("stop_id" to stops[0].optInt("id"), "code" to "0000")) }; app.await { model.queueCount == 2 }
        app.click("Mais opções"); app.click("Registros pendentes"); app.waitForText("Registros na fila (2)")
        // The stub's address is restored before the click, so the queued records flush against it.
        TaltetiaModel.apiBase = stub.server.baseUrl; app.click("Sincronizar agora")
        app.waitForText("Tudo sincronizado."); app.waitForText("Último erro se houver")
        // The refused delivery stays in sync_errors with its error_id, while the boarding sent
        // before it was accepted.
        assertEquals("invalid_delivery_code", error(model.store["sync_errors"]).optString("error_id"))
        assertEquals("boarded", str(list(model.currentTrip, "stops").first { it.optInt("id") == stops[0].optInt("id") }, "status"))
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<ParentActivity>()

    @Test fun parentIsNotifiedOfNewRecordsByTheLiveRefresh() {
        // Robolectric grants POST_NOTIFICATIONS so that posting a notification is not blocked by
        // the permission.
        shadowOf(app.activity.application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Waits until the model has stored last_notice before the driver creates the boarding
        // record.
        app.signIn("maria@taltetia.test"); app.await { app.activity.model.store["last_notice"].isNotBlank() }
        val (token, trip) = driverTrip("ida")
        TaltetiaModel.send("/actions/board_student", json("stop_id" to list(trip, "stops")[0].optInt("id")), token)
        val manager = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        // Allows up to 15 s for the live refresh to pick up the boarding and post a notification.
        app.await(15_000) { manager.allNotifications.isNotEmpty() }
    }
}
