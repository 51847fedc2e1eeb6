/*
 * Holds the app's observable state and makes its calls to the HTTP API. Work goes through action.
 * For the four stop-record actions, action appends the record to the SharedPreferences outbox
 * instead of sending it, either when the model is offline or when earlier records are still
 * waiting. load drains that outbox in order under a mutex, then fetches the snapshot and reapplies
 * any records still queued. All work runs in a main-thread scope with network calls moved to the
 * IO dispatcher, while busy, offline and notice report progress to the UI. A 401 during load signs
 * the user out.
 */
package com.taltetia.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** A refusal from the API: its body is {message, error_id}. */
class ApiError(val code: Int, val body: JSONObject) : Exception(str(body, "message").ifBlank { "Não foi possível concluir a operação (erro $code)." })

/**
 * The app's state and its calls to the API at [apiBase]. Stop records made without a connection wait in [outbox]
 * (kept in the store) and go out in order on the next [load].
 */
class TaltetiaModel(context: Context, val isParent: Boolean) {
    // Keeps the application context, so the model does not hold on to an activity. The fallback
    // covers a context that returns null there.
    private val context = context.applicationContext ?: context

    // One string per key: a missing key reads as empty, and put writes in the background with
    // apply.
    class Store(context: Context, name: String = "taltetia") {
        private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        operator fun get(key: String): String = prefs.getString(key, null) ?: ""
        fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
    }

    // An inner class, so it can use the model's store and update queueCount on every save.
    inner class Outbox {
        /**
         * When nothing is stored or the text does not parse, the queue reads as empty.
         */
        fun entries(): List<JSONObject> = runCatching { JSONArray(store["outbox"]) }.getOrElse { JSONArray() }.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        /**
         * Each save rewrites the whole list and keeps queueCount in step; action reads that count
         * to decide whether to queue.
         */
        internal fun save(items: List<JSONObject>) { store.put("outbox", JSONArray(items).toString()); queueCount = items.size }
    }

    // Parent and transporter modes use different preference files, so their tokens and outboxes
    // stay apart.
    val store = Store(this.context, if (isParent) "taltetia_parent" else "taltetia")
    val outbox = Outbox()
    var snapshot by mutableStateOf(JSONObject())
    // Restored from the store, so a saved session survives a restart.
    var token by mutableStateOf(store["token"])
    var screen by mutableStateOf("home")
    var editId by mutableIntStateOf(0)
    var selectedTripId by mutableIntStateOf(0)
    var selectedStopId by mutableIntStateOf(0)
    var busy by mutableStateOf(false)
    var offline by mutableStateOf(false)
    var notice by mutableStateOf("")
    var phoneDemoCode by mutableStateOf("")
    // Starts from the stored outbox, so records queued before a restart still force later records
    // into the queue.
    var queueCount by mutableIntStateOf(outbox.entries().size)
        private set
    private var stop by mutableStateOf<JSONObject?>(null)

    /** Setting a stop opens its screen: boarding while it is pending, else delivery. */
    var pendingStop: JSONObject?
        get() = stop
        set(value) {
            stop = value
            // A null value clears the stop but leaves selectedStopId and screen as they were.
            if (value != null) { selectedStopId = value.optInt("id"); screen = if (str(value, "status") == "pending") "boarding" else "delivery" }
        }
    val students get() = list(snapshot, "students")
    val trips get() = list(snapshot, "trips")
    // The selected trip comes first, then the first trip in progress, then an empty object, so
    // callers never get null.
    val currentTrip get() = trips.firstOrNull { it.optInt("id") == selectedTripId } ?: trips.firstOrNull { str(it, "status") == "in_progress" } ?: JSONObject()

    private val scope = MainScope()
    // Serializes load, so two overlapping refreshes cannot send the same queued record twice.
    private val lock = Mutex()
    private val role get() = if (isParent) "guardian" else "transporter"

    init {
        // A stored token triggers a load at start. Its failure is ignored here, though a 401 still
        // signs out inside load.
        if (token.isNotBlank()) scope.launch { runCatching { load() } }
    }

    fun message(text: String) { notice = text }
    fun dismiss() { notice = "" }

    /** Runs [work] on the main thread with [busy] set; without a connection a stop record is queued by [offlineRecord]. */
    private fun request(offlineRecord: (() -> Unit)? = null, work: suspend () -> Unit) {
        // An IOException marks the model offline and runs offlineRecord, then shows SAVED if a
        // record was queued and OFFLINE otherwise. Any other error, ApiError included, shows its
        // message. Cancellation is rethrown, and busy is cleared on every path.
        scope.launch {
            busy = true
            try { work() }
            catch (e: CancellationException) { throw e }
            catch (e: IOException) { offline = true; offlineRecord?.invoke(); message(if (offlineRecord == null) OFFLINE else SAVED) }
            catch (e: Exception) { message(e.message ?: "Não foi possível concluir a operação.") }
            finally { busy = false }
        }
    }

    private suspend fun call(path: String, body: JSONObject? = null): JSONObject {
        // Any answer from the server, even a refusal, clears offline; only an IOException sets it.
        try { return withContext(Dispatchers.IO) { send(path, body, token) }.also { offline = false } }
        catch (e: ApiError) { offline = false; throw e }
        catch (e: IOException) { offline = true; throw e }
    }

    fun action(name: String, data: JSONObject = JSONObject(), onDone: (JSONObject) -> Unit = {}) {
        // Only QUEUED names get a queue closure. If the call then fails with an IOException, the
        // closure queues the record and calls onDone with an empty object, so the screen moves on
        // as after a save.
        val queue: (() -> Unit)? = if (name in QUEUED) ({ enqueue(name, data); onDone(JSONObject()) }) else null
        // A queue that is not empty keeps the stop records in their order.
        if (queue != null && (offline || queueCount > 0)) { queue(); message(SAVED); if (!offline) refresh(); return }
        // On success, the snapshot is reloaded (errors ignored) before onDone receives the
        // server's result.
        request(queue) {
            val result = call("/actions/$name", data)
            dismiss()
            if (name == "send_phone_code") phoneDemoCode = str(result, "code")
            runCatching { load() }
            onDone(result)
        }
    }

    private fun enqueue(name: String, data: JSONObject) {
        // Appends the action, its data and a timestamp cut to whole seconds, so records stay in
        // the order they were made.
        outbox.save(outbox.entries() + json("action" to name, "data" to data, "created_at" to OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()))
        // The snapshot is deep-copied through its text, patched with all queued records (the new
        // one included) and reassigned, so Compose sees a new value.
        snapshot = local(JSONObject(snapshot.toString()))
    }

    /** The snapshot with the queued stop records applied to its stops. */
    private fun local(snapshot: JSONObject) = snapshot.apply {
        outbox.entries().forEach { entry ->
            val data = obj(entry, "data")
            // Accepts either a stop_ids list or a single stop_id, e.g. {stop_id: 7} gives [7].
            val ids = data.optJSONArray("stop_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: listOf(data.optInt("stop_id"))
            // board_student marks stops boarded, mark_absent marks them absent, and any other
            // action marks them delivered.
            val status = mapOf("board_student" to "boarded", "mark_absent" to "absent")[str(entry, "action")] ?: "delivered"
            // Changes the matching stop objects in place, across all trips of the given snapshot.
            list(this, "trips").flatMap { list(it, "stops") }.filter { it.optInt("id") in ids }.forEach { it.put("status", status) }
        }
    }

    /** Sends the queued records in order (a refused one is dropped and kept as "sync_errors"), then loads the snapshot. */
    suspend fun load(): Unit = lock.withLock {
        try {
            while (true) {
                // The outbox is re-read on each turn, so records queued while the loop runs are
                // sent as well.
                val next = outbox.entries().firstOrNull() ?: break
                // A 401 aborts the drain with the record still queued. Any other refusal is stored
                // in sync_errors, keeping only the latest, and the record is dropped. An
                // IOException leaves load with the queue as it is.
                try { call("/actions/${str(next, "action")}", obj(next, "data")) } catch (e: ApiError) {
                    if (e.code == 401) throw e
                    store.put("sync_errors", json("message" to e.message, "error_id" to str(e.body, "error_id")).toString())
                }
                // The head is dropped only after it was sent or refused.
                outbox.save(outbox.entries().drop(1))
            }
            // Records queued after the drain stay visible because local applies them to the fresh
            // snapshot.
            snapshot = local(call("/snapshot"))
        } catch (e: ApiError) {
            // Only an existing session is ended; the error is still rethrown to the caller.
            if (e.code == 401 && token.isNotBlank()) { logout(); message("Sua sessão expirou. Entre novamente.") }
            throw e
        }
    }

    // The notice is dismissed only when load succeeds; a failure reaches request's handler.
    fun refresh() = request { load(); dismiss() }

    // The role follows the model's mode: guardian for parents, transporter otherwise.
    fun login(email: String, password: String) = request { signIn(call("/login", json("email" to email.trim(), "password" to password, "role" to role))) }

    fun register(data: JSONObject, onDone: () -> Unit) = request {
        // A role already in the data is kept.
        if (!data.has("role")) data.put("role", role)
        signIn(call("/register", data)); onDone()
    }

    private suspend fun signIn(result: JSONObject) {
        // The token is stored before load runs, so the session persists even if the first load
        // fails.
        token = str(result, "token"); store.put("token", token); screen = "home"; dismiss(); load()
    }

    fun logout() {
        // Stops tracking first, then clears the session: the stored token is overwritten, the
        // snapshot is emptied and the selections reset.
        stopTracking(); token = ""; store.put("token", ""); snapshot = JSONObject(); screen = "home"; selectedTripId = 0; pendingStop = null
    }

    fun requestPasswordReset(email: String, onDone: () -> Unit) = recover("forgot-password", json("email" to email), onDone)

    fun verifyPasswordResetCode(email: String, code: String, onDone: () -> Unit) = recover("verify-reset-code", json("email" to email, "code" to code), onDone)

    // Shared by both reset steps: the reply is discarded and onDone runs only on success.
    fun recover(path: String, data: JSONObject, onDone: () -> Unit) = request { call("/$path", data); dismiss(); onDone() }

    fun uploadPhoto(kind: String, id: Int, uri: Uri) = request {
        // A missing or unreadable file gives null instead of an exception, and the next line
        // reports it.
        val bytes = withContext(Dispatchers.IO) { runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull() }
        if (bytes == null) message("Não foi possível ler a foto.")
        else { withContext(Dispatchers.IO) { http("PUT", "/photos/$kind/$id", token, bytes) }; dismiss(); runCatching { load() } }
    }

    /** The photo, or null when there is none or it can't be had. */
    suspend fun photo(kind: String, id: Int): Bitmap? = withContext(Dispatchers.IO) {
        // Any failure, a refusal included, gives null, as do bytes BitmapFactory cannot decode.
        runCatching { http("GET", "/photos/$kind/$id", token).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
    }

    // Parents always poll every 5 s. Transporters poll every 5 s while a trip is in progress and
    // every 30 s otherwise.
    fun liveRefreshDelayMillis(): Long = if (isParent || trips.any { str(it, "status") == "in_progress" }) 5000 else 30000

    fun stopTracking() {
        // Any error from stopService is ignored.
        runCatching { context.stopService(Intent(context, TrackingService::class.java)) }
        // Clears the stored active trip along with the service.
        store.put("active_trip", "")
    }

    companion object {
        /** The one address of every call the app makes (API and directions). */
        var apiBase: String = System.getProperty("taltetia.api") ?: "http://127.0.0.1:8787"
        /**
         * Only these stop-record actions can be queued; every other action needs a connection.
         */
        private val QUEUED = setOf("board_student", "mark_absent", "deliver_stop", "deliver_school")
        private const val OFFLINE = "Sem conexão com o servidor. Verifique a internet e tente novamente."
        private const val SAVED = "Sem conexão: o registro ficou salvo neste aparelho e será enviado quando a conexão voltar."

        /** Blocking: GET when [body] is null, else POST. Throws IOException without a connection, [ApiError] on a refusal. */
        fun send(path: String, body: JSONObject?, token: String): JSONObject =
            http(if (body == null) "GET" else "POST", path, token, body?.toString()?.toByteArray()).let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }

        fun http(method: String, path: String, token: String, body: ByteArray? = null): ByteArray {
            // Opens a new connection for each call; the finally block below disconnects it on
            // every path.
            val connection = URL(apiBase + path).openConnection() as HttpURLConnection
            try {
                // Connecting times out after 8 s and reading after 15 s; a timeout surfaces as an
                // IOException.
                connection.requestMethod = method; connection.connectTimeout = 8000; connection.readTimeout = 15000
                if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    // PUT carries raw photo bytes; every other method sends JSON.
                    connection.setRequestProperty("Content-Type", if (method == "PUT") "application/octet-stream" else "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body) }
                }
                val code = connection.responseCode
                // Error replies are read from errorStream, which may be null; a missing body
                // becomes an empty array.
                val bytes = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                // A non-JSON error body becomes an empty object, so ApiError falls back to its
                // generic message with the code.
                if (code >= 400) throw ApiError(code, runCatching { JSONObject(String(bytes)) }.getOrElse { JSONObject() })
                return bytes
            } finally {
                connection.disconnect()
            }
        }
    }
}

/**
 * Lets str be called as an extension on a possibly null object.
 */
fun JSONObject?.optStr(key: String): String = str(this, key)

/**
 * A null object or a missing key gives 0.0.
 */
fun JSONObject?.doubleValue(key: String): Double = this?.optDouble(key, 0.0) ?: 0.0

/**
 * A null object or a missing key gives 0.
 */
fun JSONObject?.intValue(key: String): Int = this?.optInt(key) ?: 0

/** A stored error text ("sync_errors") read back as {message, error_id}. */
fun error(text: String): JSONObject = runCatching { JSONObject(text) }.getOrElse { json("message" to text) }
