// Stand-in for the app's backend API, which can't be had: a small in-memory HTTP JSON server (the JDK's
// com.sun.net.httpserver and org.json) that does the real work of every call the app makes (see the shared contract).
// Tests start it in-process: StubServer().apply { seed(); start() }, then point TaltetiaModel.apiBase at baseUrl.
// main(args) starts it seeded on the port given as the first argument (default 8787); org.json must be on the class path.
// A new server is empty; seed() (re)loads the sample data below. Every seed account's password is Senha12345678A.
//   gestor@taltetia.test     transporter, manager of "Transportes Exemplo" (company join code TEX482)
//   motorista@taltetia.test  driver of that company (drives both routes)
//   maria@taltetia.test      guardian of Lucas Souza (delivery code 1234) and Beatriz Souza (2345)
//   joao@taltetia.test       guardian of Pedro Lima (3456) and Sofia Lima (4567)
// Routes "Ida — Jardim das Flores" 06:40 and "Retorno — Jardim das Flores" 12:30 run every day of the week; their trips for
// today are made on demand, and the three days before today hold completed trips for the history.
package com.taltetia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

class ApiError(val status: Int, message: String, val errorId: String) : RuntimeException(message)

class StubServer(port: Int = 0) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var pool: ExecutorService? = null
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    @Volatile var demoMode = false
    private val lock = Any()
    private var seq = 0
    private val users = mutableListOf<JSONObject>(); private val companies = mutableListOf<JSONObject>()
    private val vehicles = mutableListOf<JSONObject>(); private val schools = mutableListOf<JSONObject>()
    private val students = mutableListOf<JSONObject>(); private val routes = mutableListOf<JSONObject>()
    private val trips = mutableListOf<JSONObject>(); private val events = mutableListOf<JSONObject>()
    private val notifications = mutableListOf<JSONObject>(); private val invoices = mutableListOf<JSONObject>()
    private val absences = mutableListOf<JSONObject>(); private val receivers = mutableListOf<JSONObject>()
    private val passwords = HashMap<Int, String>(); private val tokens = HashMap<String, Int>()
    private val resets = HashMap<String, Pair<String, Instant>>(); private val codes = HashMap<String, String>()
    private val photos = HashMap<String, ByteArray>()
    private val emailRe = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val plateRe = Regex("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}")
    private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"); private val hm = DateTimeFormatter.ofPattern("HH:mm"); private val br = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    fun start() {
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.executor = pool; http.createContext("/") { handle(it) }; http.start()
    }
    fun stop() { http.stop(0); pool?.shutdownNow() }
    fun resetCode(email: String): String? = synchronized(lock) { resets[email.trim().lowercase()]?.first }
    fun expireResetCode(email: String) { synchronized(lock) { resets.computeIfPresent(email.trim().lowercase()) { _, v -> v.first to Instant.now().minusSeconds(1) } } }

    // ---- plumbing ----
    private fun handle(ex: HttpExchange) {
        var status = 200; var type = "application/json; charset=utf-8"
        val body = try {
            val p = ex.requestURI.path.split('/').filter { it.isNotEmpty() }; val m = ex.requestMethod.uppercase()
            val raw = ex.requestBody.readBytes()
            synchronized(lock) {
                if (m == "GET" && p.firstOrNull() == "photos") photoGet(user(ex), p).also { type = if (it.size > 3 && it[0] == 0x89.toByte()) "image/png" else "image/jpeg" }
                else route(m, p, if (p.firstOrNull() == "photos" || raw.isEmpty()) JSONObject() else parse(raw), raw, ex).toString().toByteArray()
            }
        } catch (e: ApiError) { status = e.status; j("message" to e.message, "error_id" to e.errorId).toString().toByteArray() }
        catch (e: Exception) { e.printStackTrace(); status = 500; j("message" to "Erro interno do servidor.", "error_id" to "server_error").toString().toByteArray() }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }
    private fun parse(raw: ByteArray) = try { JSONObject(String(raw, Charsets.UTF_8)) } catch (e: Exception) { fail("Corpo da requisição inválido.", "bad_request", 400) }

    private fun route(m: String, p: List<String>, d: JSONObject, raw: ByteArray, ex: HttpExchange): JSONObject {
        ensureTrips()
        val path = p.joinToString("/")
        return when {
            m == "POST" && path == "login" -> login(d)
            m == "POST" && path == "register" -> register(d)
            m == "POST" && path == "logout" -> { tokens.remove(bearer(ex)); JSONObject() }
            m == "POST" && path == "forgot-password" -> forgot(d)
            m == "POST" && path == "verify-reset-code" -> { resetEntry(d); JSONObject() }
            m == "POST" && path == "reset-password-code" -> resetPassword(d)
            m == "GET" && path == "snapshot" -> snapshot(user(ex))
            m == "GET" && path == "directions" -> directions(ex.requestURI.rawQuery)
            m == "POST" && p.size == 2 && p[0] == "actions" -> action(p[1], user(ex), d)
            m == "PUT" && p.size == 3 && p[0] == "photos" -> photoPut(user(ex), p, raw)
            else -> fail("Endereço não encontrado: $m /$path", "not_found", 404)
        }
    }

    private fun fail(message: String, id: String = "validation", status: Int = 422): Nothing = throw ApiError(status, message, id)
    private fun need(ok: Boolean, message: String, id: String = "validation") { if (!ok) fail(message, id) }
    private fun nextId() = ++seq
    private fun now() = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
    private fun iso(t: OffsetDateTime): String = t.format(isoFormat)
    private fun stamp() = iso(now())
    private fun clock() = now().format(hm)
    private fun today() = LocalDate.now()
    private fun j(vararg p: Pair<String, Any?>) = JSONObject().also { o -> p.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }
    private fun arr(items: Iterable<Any?>) = JSONArray().also { a -> items.forEach { a.put(it ?: JSONObject.NULL) } }
    private fun copy(o: JSONObject, vararg keys: String) = JSONObject().also { c -> keys.forEach { if (o.has(it)) c.put(it, o.get(it)) } }
    private fun JSONObject.s(k: String) = if (isNull(k)) "" else optString(k).trim()
    private fun JSONObject.i(k: String) = optInt(k)
    private fun JSONObject.dbl(k: String): Double? = if (isNull(k)) null else optDouble(k).takeIf { it.isFinite() }
    private fun JSONObject.ints(k: String) = optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
    private fun JSONArray.objs() = (0 until length()).mapNotNull { optJSONObject(it) }
    private fun List<JSONObject>.byId(id: Int) = firstOrNull { it.i("id") == id }
    private fun MutableList<JSONObject>.upsert(o: JSONObject) = o.also { n -> indexOfFirst { it.i("id") == n.i("id") }.let { if (it >= 0) set(it, n) else add(n) } }
    private fun merge(dst: JSONObject, src: JSONObject) { src.keys().forEach { k -> val v = src.get(k); val old = dst.optJSONObject(k); if (v is JSONObject && old != null) merge(old, v) else dst.put(k, v) } }
    private fun digits(n: Int) = (1..n).map { Random.nextInt(10) }.joinToString("")
    private fun date(v: String, msg: String): LocalDate = runCatching { LocalDate.parse(v) }.getOrElse { fail(msg, "invalid_date") }
    private fun strong(p: String, c: String) {
        need(p.length >= 12 && p.any(Char::isUpperCase) && p.any(Char::isLowerCase) && p.any(Char::isDigit), "A senha precisa de pelo menos 12 caracteres, com letra maiúscula, minúscula e número.", "weak_password")
        need(p == c, "As senhas não conferem.", "password_mismatch")
    }
    private fun phoneOk(p: String) = need(p.isBlank() || p.count(Char::isDigit) in 10..13, "Informe um telefone válido com DDD.", "invalid_phone")
    private fun coords(d: JSONObject): Pair<Double, Double>? {
        val la = d.dbl("latitude"); val lo = d.dbl("longitude")
        if (la == null && lo == null) return null
        if (la == null || lo == null || la !in -90.0..90.0 || lo !in -180.0..180.0) fail("Localização inválida.", "invalid_location")
        return la to lo
    }
    private fun JSONObject.putCoords(c: Pair<Double, Double>?) = apply { remove("latitude"); remove("longitude"); c?.let { put("latitude", it.first); put("longitude", it.second) } }

    // ---- accounts ----
    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
    private fun user(ex: HttpExchange) = tokens[bearer(ex)]?.let { users.byId(it) } ?: fail("Sessão expirada. Entre novamente.", "unauthorized", 401)
    private fun isGuardian(u: JSONObject) = u.s("role") == "guardian"
    private fun staffOf(cid: Int) = users.filter { it.i("company_id") == cid && !isGuardian(it) }.map { it.i("id") }
    private fun prefs(role: String) = if (role == "guardian") j("boarding" to true, "delivery" to true, "absence" to true, "delay" to true, "general" to true, "large_text" to false, "high_contrast" to false)
        else j("trip_alerts" to true, "school_alerts" to true, "general_alerts" to true, "large_text" to false, "high_contrast" to false)

    private fun addUser(name: String, email: String, phone: String, password: String, role: String, cid: Int, manager: Boolean): JSONObject {
        val mail = email.trim().lowercase()
        need(name.isNotBlank(), "Informe o nome.", "name_required"); need(emailRe.matches(mail), "Informe um e-mail válido.", "invalid_email"); phoneOk(phone)
        need(users.none { it.s("email") == mail }, "Já existe uma conta com este e-mail.", "email_taken")
        val u = j("id" to nextId(), "name" to name.trim(), "email" to mail, "phone" to phone.trim(), "role" to role, "company_id" to cid, "manager" to manager,
            "phone_verified" to false, "email_verified" to false, "preferences" to prefs(role), "plan" to "free", "auto_renew" to false)
        users += u; passwords[u.i("id")] = password; return u
    }
    private fun addCompany(name: String, phone: String, address: String, code: String? = null): JSONObject {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var join = code ?: ""
        while (join.isEmpty() || companies.any { it.s("join_code") == join }) join = (1..6).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
        return j("id" to nextId(), "name" to name, "phone" to phone, "address" to address, "join_code" to join, "plan" to "free", "auto_renew" to false).also { companies += it }
    }
    private fun session(u: JSONObject) = j("token" to UUID.randomUUID().toString().also { tokens[it] = u.i("id") })

    private fun login(d: JSONObject): JSONObject {
        val u = users.firstOrNull { it.s("email") == d.s("email").lowercase() }
        if (u == null || passwords[u.i("id")] != d.optString("password")) fail("E-mail ou senha incorretos.", "invalid_credentials")
        if (d.s("role") == "guardian" && !isGuardian(u)) fail("Esta conta é de transportador. Use o app do motorista.", "wrong_app")
        if (d.s("role") == "transporter" && isGuardian(u)) fail("Esta conta é de responsável. Use o app dos pais.", "wrong_app")
        return session(u)
    }
    private fun register(d: JSONObject): JSONObject {
        val role = d.s("role"); need(role == "transporter" || role == "guardian", "Tipo de conta inválido.", "invalid_role")
        need(d.s("name").isNotEmpty(), "Informe o nome.", "name_required"); need(emailRe.matches(d.s("email").lowercase()), "Informe um e-mail válido.", "invalid_email"); phoneOk(d.s("phone"))
        val doc = d.s("document").filter(Char::isDigit)
        need(d.s("document").isEmpty() || doc.length == 11 || doc.length == 14, "Informe um CPF (11 dígitos) ou CNPJ (14 dígitos) válido.", "invalid_document")
        strong(d.optString("password"), d.optString("password_confirmation"))
        need(users.none { it.s("email") == d.s("email").lowercase() }, "Já existe uma conta com este e-mail.", "email_taken")
        val cid = if (role == "transporter") addCompany(d.s("company_name").ifEmpty { d.s("name") }, d.s("phone"), "").put("document", doc).i("id") else 0
        val u = addUser(d.s("name"), d.s("email"), d.s("phone"), d.optString("password"), role, cid, role == "transporter").put("document", doc)
        notify(listOf(u.i("id")), "Bem-vindo ao Taltetia", if (role == "transporter") "Cadastre escolas, alunos, veículos e rotas para começar." else "Vincule seu filho com o código da transportadora.", "general")
        return session(u)
    }
    private fun forgot(d: JSONObject): JSONObject {
        val mail = d.s("email").lowercase()
        need(users.any { it.s("email") == mail }, "Não encontramos uma conta com este e-mail.", "email_not_found")
        val code = digits(6); resets[mail] = code to Instant.now().plusSeconds(600)
        println("[StubServer] código de recuperação de senha para $mail: $code (válido por 10 minutos)")
        return JSONObject()
    }
    private fun resetEntry(d: JSONObject): JSONObject {
        val mail = d.s("email").lowercase(); val entry = resets[mail] ?: fail("Peça um código de recuperação primeiro.", "code_missing")
        if (Instant.now().isAfter(entry.second)) fail("O código expirou. Peça um novo código.", "code_expired")
        need(d.s("code") == entry.first, "Código inválido. Confira o código enviado por e-mail.", "invalid_code")
        return users.first { it.s("email") == mail }
    }
    private fun resetPassword(d: JSONObject): JSONObject {
        val u = resetEntry(d); strong(d.optString("password"), d.optString("password_confirmation"))
        passwords[u.i("id")] = d.optString("password"); resets.remove(u.s("email")); tokens.values.removeAll { it == u.i("id") }
        return JSONObject()
    }

    // ---- photos and directions ----
    private fun photoKey(u: JSONObject, p: List<String>): String {
        val id = p[2].toIntOrNull() ?: fail("Foto não encontrada.", "not_found", 404)
        val ok = when (p[1]) {
            "profile" -> id == u.i("id") || (!isGuardian(u) && users.byId(id)?.i("company_id") == u.i("company_id"))
            "student" -> visibleStudents(u).any { it.i("id") == id }
            "vehicle" -> !isGuardian(u) && vehicles.byId(id)?.i("company_id") == u.i("company_id")
            else -> fail("Tipo de foto desconhecido.", "not_found", 404)
        }
        if (!ok) fail("Foto não encontrada.", "not_found", 404)
        return "${p[1]}/$id"
    }
    private fun photoPut(u: JSONObject, p: List<String>, raw: ByteArray): JSONObject {
        val key = photoKey(u, p); need(raw.isNotEmpty(), "Envie a imagem.", "empty_photo"); need(raw.size <= 8_000_000, "A imagem é grande demais.", "photo_too_large")
        photos[key] = raw; return JSONObject()
    }
    private fun photoGet(u: JSONObject, p: List<String>) = (if (p.size == 3) photos[photoKey(u, p)] else null) ?: fail("Foto não encontrada.", "not_found", 404)

    private fun directions(query: String?): JSONObject {
        val raw = query?.split('&')?.firstOrNull { it.startsWith("points=") }?.removePrefix("points=")?.let { URLDecoder.decode(it, Charsets.UTF_8) }.orEmpty()
        val pts = raw.split(';').filter { it.isNotBlank() }.map { s ->
            s.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 && it[0] in -180.0..180.0 && it[1] in -90.0..90.0 } ?: fail("Ponto inválido: $s", "invalid_points", 400)
        }
        if (pts.size < 2) fail("Informe pelo menos dois pontos (lng,lat;lng,lat).", "invalid_points", 400)
        val line = mutableListOf(pts[0])
        pts.zipWithNext().forEach { (a, b) -> for (k in 1..6) line.add(listOf(a[0] + (b[0] - a[0]) * k / 6, a[1] + (b[1] - a[1]) * k / 6)) }
        return j("points" to arr(line.map { arr(it.map { v -> Math.round(v * 1e6) / 1e6 }) }))
    }

    // ---- trips ----
    private fun stops(t: JSONObject) = t.optJSONArray("stops")?.objs() ?: emptyList()
    private fun runsOn(r: JSONObject, d: LocalDate) = r.optBoolean("is_active") && (d.dayOfWeek.value % 7 + 1) in r.ints("weekdays") &&
        r.s("valid_from").let { it.isEmpty() || it <= d.toString() } && r.s("valid_until").let { it.isEmpty() || it >= d.toString() }
    private fun ensureTrips(d: LocalDate = today()) = routes.filter { runsOn(it, d) && trips.none { t -> t.i("route_id") == it.i("id") && t.s("scheduled_date") == d.toString() } }
        .map { r -> j("id" to nextId(), "route_id" to r.i("id"), "company_id" to r.i("company_id"), "status" to "scheduled", "scheduled_date" to d.toString(), "location" to null).also { fillTrip(it, r); trips += it } }
    private fun fillTrip(t: JSONObject, r: JSONObject) {
        val old = stops(t); val start = LocalTime.parse(r.s("start_time")); val date = t.s("scheduled_date")
        t.put("name", r.s("name")).put("type", r.s("type")).put("start_time", r.s("start_time")).put("settings", j("school_id" to r.i("school_id")))
            .put("driver_user_id", r.i("driver_user_id")).put("vehicle_id", r.i("vehicle_id"))
        t.put("stops", arr(r.ints("student_ids").mapNotNull { students.byId(it) }.mapIndexed { n, kid ->
            val absence = absences.firstOrNull { it.i("student_id") == kid.i("id") && it.s("date") == date }
            val stop = old.firstOrNull { it.i("student_id") == kid.i("id") } ?: j("id" to nextId(), "student_id" to kid.i("id"), "status" to "pending")
            stop.put("sequence", n + 1).put("student_name", kid.s("name")).put("scheduled_time", start.plusMinutes(5L * n).format(hm))
                .put("address", if (r.s("type") == "retorno" && kid.s("dropoff_address").isNotEmpty()) kid.s("dropoff_address") else kid.s("pickup_address")).putCoords(coords(kid))
            if (absence != null && stop.s("status") == "pending") stop.put("status", "absent").put("absence_reason", absence.s("reason")).put("absence_id", absence.i("id"))
            stop
        }))
    }
    // Scheduled trips of today and later follow their route's edits (stops keep their ids); trips of routes no longer running go.
    private fun syncTrips() {
        trips.filter { it.s("status") == "scheduled" && it.s("scheduled_date") >= today().toString() }.forEach { t ->
            val r = routes.byId(t.i("route_id"))
            if (r == null || !runsOn(r, LocalDate.parse(t.s("scheduled_date")))) trips.remove(t) else fillTrip(t, r)
        }
        ensureTrips()
    }
    private fun companyTrip(u: JSONObject, id: Int) = trips.firstOrNull { it.i("id") == id && it.i("company_id") == u.i("company_id") } ?: fail("Viagem não encontrada.", "trip_not_found")
    private fun companyStop(u: JSONObject, id: Int): Pair<JSONObject, JSONObject> = trips.filter { it.i("company_id") == u.i("company_id") }
        .firstNotNullOfOrNull { t -> stops(t).firstOrNull { it.i("id") == id }?.let { t to it } } ?: fail("Parada não encontrada.", "stop_not_found")
    private fun inProgress(t: JSONObject) = need(t.s("status") == "in_progress", if (t.s("status") == "completed") "A viagem já foi concluída." else "Inicie a viagem antes de registrar paradas.", "trip_not_in_progress")
    private fun guardiansOf(studentId: Int) = students.byId(studentId)?.ints("guardian_ids") ?: emptyList()
    private fun tripGuardians(t: JSONObject) = stops(t).filter { it.s("status") != "absent" }.flatMap { guardiansOf(it.i("student_id")) }
    private fun notify(to: Collection<Int>, title: String, body: String, kind: String, tripId: Int? = null, studentId: Int? = null) = to.distinct().forEach {
        notifications += j("id" to nextId(), "user_id" to it, "title" to title, "body" to body, "kind" to kind, "created_at" to stamp(), "read_at" to null).putOpt("trip_id", tripId).putOpt("student_id", studentId)
    }
    private fun event(u: JSONObject, t: JSONObject, type: String, title: String, description: String, studentId: Int? = null) {
        events += j("id" to nextId(), "company_id" to t.i("company_id"), "trip_id" to t.i("id"), "user_id" to u.i("id"), "type" to type, "title" to title, "description" to description, "created_at" to stamp()).putOpt("student_id", studentId)
    }
    private fun stopNews(u: JSONObject, t: JSONObject, s: JSONObject, type: String, title: String, text: String, kind: String) {
        val name = s.s("student_name"); event(u, t, type, title, "$name $text.", s.i("student_id"))
        notify(guardiansOf(s.i("student_id")), title, "$name $text (${t.s("name")}, ${clock()}).", kind, t.i("id"), s.i("student_id"))
    }

    // ---- snapshot ----
    private fun visibleStudents(u: JSONObject) = if (isGuardian(u)) students.filter { u.i("id") in it.ints("guardian_ids") } else students.filter { it.i("company_id") == u.i("company_id") }
    private fun holder(u: JSONObject) = if (isGuardian(u)) u else companies.byId(u.i("company_id")) ?: u
    private fun snapshot(u: JSONObject): JSONObject {
        val guardian = isGuardian(u); val cid = u.i("company_id"); val kids = visibleStudents(u); val kidIds = kids.map { it.i("id") }.toSet()
        val myTrips = if (guardian) trips.filter { t -> stops(t).any { it.i("student_id") in kidIds } } else trips.filter { it.i("company_id") == cid }
        val tripIds = myTrips.map { it.i("id") }.toSet()
        val company = companies.byId(if (guardian) kids.firstOrNull { it.i("company_id") > 0 }?.i("company_id") ?: 0 else cid)
        fun staff(items: List<JSONObject>) = if (guardian) emptyList() else items.filter { it.i("company_id") == cid }
        return j(
            "user" to copy(u, "id", "name", "email", "phone", "role", "manager", "phone_verified", "email_verified", "preferences").put("photo_available", photos.containsKey("profile/${u.i("id")}")),
            "company" to (company?.let { c -> copy(c, "id", "name", "phone", "address").also { if (!guardian) it.put("join_code", c.s("join_code")) } } ?: JSONObject()),
            "team" to arr(if (guardian) emptyList() else users.filter { it.i("company_id") == cid && !isGuardian(it) }.map { copy(it, "id", "name", "email", "phone", "manager") }),
            "vehicles" to arr(staff(vehicles).map { copy(it, "id", "model", "plate", "capacity", "year", "color", "driver_user_id", "status", "documents").put("photo_available", photos.containsKey("vehicle/${it.i("id")}")) }),
            "schools" to arr(schools.filter { if (guardian) kids.any { k -> k.i("school_id") == it.i("id") } else it.i("company_id") == cid }.map { copy(it, "id", "name", "address", "latitude", "longitude") }),
            "students" to arr(kids.map { s ->
                copy(s, "id", "name", "grade", "birth_date", "school_id", "emergency_phone", "pickup_address", "dropoff_address", "latitude", "longitude", "company_id")
                    .put("school_name", schools.byId(s.i("school_id"))?.s("name").orEmpty()).put("photo_available", photos.containsKey("student/${s.i("id")}"))
                    .put("guardians", arr(s.ints("guardian_ids").mapNotNull { users.byId(it) }.map { copy(it, "id", "name", "email") }))
                    .also { if (guardian) it.put("delivery_code", s.s("delivery_code")) }
            }),
            "routes" to arr(staff(routes).map { r ->
                copy(r, "id", "name", "type", "start_time", "weekdays", "school_id", "vehicle_id", "driver_user_id", "is_active", "valid_from", "valid_until")
                    .put("plate", vehicles.byId(r.i("vehicle_id"))?.s("plate").orEmpty()).put("stops", arr(r.ints("student_ids").mapIndexed { n, id -> j("student_id" to id, "sequence" to n + 1) }))
            }),
            "trips" to arr(myTrips.sortedWith(compareByDescending<JSONObject> { it.s("scheduled_date") }.thenBy { it.s("start_time") }).map { t ->
                JSONObject(t.toString()).apply {
                    listOf("company_id", "driver_user_id", "vehicle_id").forEach { remove(it) }
                    put("driver", users.byId(t.i("driver_user_id"))?.let { copy(it, "id", "name", "phone") } ?: JSONObject())
                    put("vehicle", vehicles.byId(t.i("vehicle_id"))?.let { copy(it, "id", "model", "plate") } ?: JSONObject())
                    put("stops", arr(stops(t).filter { !guardian || it.i("student_id") in kidIds }.map { s -> JSONObject(s.toString()).apply { remove("absence_id") } }))
                }
            }),
            "notifications" to arr(notifications.filter { it.i("user_id") == u.i("id") }.sortedByDescending { it.i("id") }.map { JSONObject(it.toString()).apply { remove("user_id") } }),
            "events" to arr(events.filter { it.i("trip_id") in tripIds && (!guardian || !it.has("student_id") || it.i("student_id") in kidIds) }.sortedByDescending { it.i("id") }.map { JSONObject(it.toString()).apply { remove("company_id") } }),
            "invoices" to arr(invoices.filter { if (guardian) it.i("user_id") == u.i("id") else it.i("company_id") == cid && it.i("user_id") == 0 }.sortedByDescending { it.s("created_at") }.map { copy(it, "id", "description", "amount", "status", "created_at") }),
            "subscription" to holder(u).let { j("plan" to it.optString("plan", "free"), "auto_renew" to it.optBoolean("auto_renew")) },
            "demo_mode" to demoMode, "today" to today().toString(), "server_time" to stamp(),
            "absences" to arr(if (guardian) absences.filter { it.i("student_id") in kidIds }.sortedBy { it.s("date") }.map { copy(it, "id", "student_id", "date", "reason") } else emptyList()),
            "receivers" to arr(if (guardian) receivers.filter { it.i("student_id") in kidIds }.map { copy(it, "id", "student_id", "name", "document", "phone", "relation") } else emptyList()),
        )
    }

    // ---- actions ----
    private fun action(name: String, u: JSONObject, d: JSONObject): JSONObject {
        val uid = u.i("id"); val cid = u.i("company_id"); val guardian = isGuardian(u); val id = d.i("id")
        fun staff() { if (guardian) fail("Ação disponível apenas para a equipe do transportador.", "forbidden", 403) }
        fun manager() { staff(); if (!u.optBoolean("manager")) fail("Apenas o gestor da empresa pode fazer isso.", "forbidden", 403) }
        fun parent() { if (!guardian) fail("Ação disponível apenas para responsáveis.", "forbidden", 403) }
        fun mine(list: List<JSONObject>, missing: String) = list.firstOrNull { it.i("id") == id && it.i("company_id") == cid } ?: fail(missing, "not_found")
        fun child(sid: Int) = visibleStudents(u).byId(sid) ?: fail("Aluno não encontrado.", "student_not_found")
        fun saved(o: JSONObject) = j("id" to o.i("id"))
        val ok = JSONObject()
        return when (name) {
            "save_profile" -> {
                if (d.has("name")) { need(d.s("name").isNotEmpty(), "Informe o nome.", "name_required"); u.put("name", d.s("name")) }
                if (d.has("phone")) { phoneOk(d.s("phone")); if (d.s("phone") != u.s("phone")) u.put("phone_verified", false); u.put("phone", d.s("phone")) }
                d.optJSONObject("preferences")?.let { merge(u.getJSONObject("preferences"), it) }; ok
            }
            "change_password" -> {
                need(passwords[uid] == d.optString("current_password"), "Senha atual incorreta.", "wrong_password")
                strong(d.optString("password"), d.optString("password_confirmation"))
                need(d.optString("password") != d.optString("current_password"), "A nova senha deve ser diferente da atual.", "same_password")
                passwords[uid] = d.optString("password"); ok
            }
            "send_phone_code", "send_email_code" -> {
                val kind = name.removePrefix("send_").removeSuffix("_code")
                need(u.s(kind).isNotEmpty(), "Cadastre um telefone no perfil.", "phone_required")
                val code = digits(6); codes["$kind:$uid"] = code; println("[StubServer] código de verificação ($kind) para ${u.s("email")}: $code"); j("code" to code)
            }
            "verify_phone_code", "verify_email_code" -> {
                val kind = name.removePrefix("verify_").removeSuffix("_code"); val code = codes["$kind:$uid"] ?: fail("Peça um novo código.", "code_missing")
                need(d.s("code") == code, "Código incorreto.", "invalid_code"); codes.remove("$kind:$uid"); u.put("${kind}_verified", true); ok
            }
            "read_notification" -> {
                val mineOnly = notifications.filter { it.i("user_id") == uid && (id == 0 || it.i("id") == id) }
                need(id == 0 || mineOnly.isNotEmpty(), "Notificação não encontrada.", "not_found")
                mineOnly.filter { it.isNull("read_at") }.forEach { it.put("read_at", stamp()) }; ok
            }
            "save_subscription" -> {
                if (!guardian) manager()
                need(demoMode, "A contratação de planos não está disponível neste ambiente.", "billing_unavailable")
                val plan = d.s("plan"); need(plan == "free" || plan == "professional", "Plano desconhecido.", "invalid_plan")
                val h = holder(u)
                if (plan != h.optString("plan", "free")) invoices += j("id" to nextId(), "company_id" to if (guardian) 0 else cid, "user_id" to if (guardian) uid else 0,
                    "description" to "Plano ${if (plan == "free") "Gratuito" else "Profissional"} — demonstração sem cobrança", "amount" to "0.00", "status" to "paid", "created_at" to stamp())
                h.put("plan", plan).put("auto_renew", d.optBoolean("auto_renew")); ok
            }
            "demo_mode" -> { demoMode = d.optBoolean("enabled"); j("demo_mode" to demoMode) }
            "save_company" -> {
                manager(); need(d.s("name").isNotEmpty(), "Informe o nome da empresa.", "name_required"); phoneOk(d.s("phone"))
                companies.byId(cid)!!.put("name", d.s("name")).put("phone", d.s("phone")).put("address", d.s("address")); ok
            }
            "invite_driver" -> {
                manager(); need(d.s("phone").isNotEmpty(), "Informe o telefone.", "phone_required"); strong(d.optString("password"), d.optString("password_confirmation"))
                val driver = addUser(d.s("name"), d.s("email"), d.s("phone"), d.optString("password"), "driver", cid, false)
                notify(listOf(driver.i("id")), "Bem-vindo à equipe", "${u.s("name")} cadastrou você como motorista de ${companies.byId(cid)?.s("name")}.", "general"); saved(driver)
            }
            "save_vehicle" -> {
                staff(); if (id > 0) mine(vehicles, "Veículo não encontrado.")
                val plate = d.s("plate").uppercase().filter(Char::isLetterOrDigit); val year = d.dbl("year")?.toInt(); val driver = d.i("driver_user_id")
                need(d.s("model").isNotEmpty(), "Informe o modelo do veículo.", "model_required")
                need(plateRe.matches(plate), "Placa inválida: use 7 caracteres, como ABC1D23 ou ABC1234.", "invalid_plate")
                need(vehicles.none { it.i("company_id") == cid && it.i("id") != id && it.s("plate") == plate }, "Já existe um veículo com esta placa.", "plate_taken")
                need(d.i("capacity") in 1..80, "Informe a capacidade de lugares.", "invalid_capacity")
                need(year == null || year in 1980..today().year + 1, "Ano inválido.", "invalid_year")
                need(driver == 0 || driver in staffOf(cid), "Motorista não encontrado na equipe.", "driver_not_found")
                val status = d.s("status").ifEmpty { "active" }; need(status == "active" || status == "suspended", "Situação inválida.", "invalid_status")
                val docs = d.optJSONArray("documents")?.objs().orEmpty().map { doc ->
                    need(doc.s("name").isNotEmpty(), "Informe o nome do documento.", "document_required")
                    if (doc.s("valid_until").isNotEmpty()) date(doc.s("valid_until"), "Validade do documento inválida.")
                    j("name" to doc.s("name"), "valid_until" to doc.s("valid_until").ifEmpty { null })
                }
                saved(vehicles.upsert(j("id" to if (id > 0) id else nextId(), "company_id" to cid, "model" to d.s("model"), "plate" to plate, "capacity" to d.i("capacity"),
                    "color" to d.s("color"), "driver_user_id" to driver, "status" to status, "documents" to arr(docs)).putOpt("year", year)))
            }
            "save_school" -> {
                staff(); if (id > 0) mine(schools, "Escola não encontrada.")
                need(d.s("name").isNotEmpty(), "Informe o nome da escola.", "name_required"); need(d.s("address").isNotEmpty(), "Informe o endereço da escola.", "address_required")
                saved(schools.upsert(j("id" to if (id > 0) id else nextId(), "company_id" to cid, "name" to d.s("name"), "address" to d.s("address")).putCoords(coords(d))))
            }
            "save_student" -> {
                staff(); val old = if (id > 0) mine(students, "Aluno não encontrado.") else null
                need(d.s("name").isNotEmpty(), "Informe o nome do aluno.", "name_required")
                need(schools.byId(d.i("school_id"))?.i("company_id") == cid, "Escolha a escola do aluno.", "school_required")
                val g = users.firstOrNull { isGuardian(it) && it.s("email") == d.s("guardian_email").lowercase() }
                    ?: fail("Nenhum responsável cadastrado com este e-mail. Peça que ele crie a conta no app dos pais.", "guardian_not_found")
                need(d.s("pickup_address").isNotEmpty(), "Informe o endereço de embarque.", "address_required"); need(d.s("dropoff_address").isNotEmpty(), "Informe o endereço de desembarque.", "address_required")
                phoneOk(d.s("emergency_phone"))
                val guardians = old?.ints("guardian_ids").orEmpty().toMutableList()
                if (g.i("id") !in guardians) { if (guardians.isNotEmpty()) guardians.removeAt(0); guardians.add(0, g.i("id")) }
                val s = students.upsert(j("id" to if (id > 0) id else nextId(), "company_id" to cid, "name" to d.s("name"), "grade" to d.s("grade"), "birth_date" to old?.s("birth_date").orEmpty(),
                    "school_id" to d.i("school_id"), "guardian_ids" to arr(guardians), "emergency_phone" to d.s("emergency_phone"), "pickup_address" to d.s("pickup_address"),
                    "dropoff_address" to d.s("dropoff_address"), "delivery_code" to (old?.s("delivery_code") ?: digits(4))).putCoords(coords(d)))
                if (g.i("id") !in old?.ints("guardian_ids").orEmpty()) notify(listOf(g.i("id")), "Aluno vinculado", "${s.s("name")} foi vinculado à ${companies.byId(cid)?.s("name")}.", "general", studentId = s.i("id"))
                syncTrips(); saved(s)
            }
            "save_route" -> {
                staff(); if (id > 0) mine(routes, "Rota não encontrada.")
                val type = d.s("type"); val days = d.ints("weekdays").filter { it in 1..7 }.distinct().sorted(); val ids = d.ints("student_ids")
                need(d.s("name").isNotEmpty(), "Informe o nome da rota.", "name_required"); need(type == "ida" || type == "retorno", "Escolha ida ou retorno.", "invalid_type")
                val start = runCatching { LocalTime.parse(d.s("start_time")) }.getOrElse { fail("Horário de saída inválido (use HH:mm).", "invalid_time") }
                need(days.isNotEmpty(), "Escolha pelo menos um dia da semana.", "weekdays_required")
                need(schools.byId(d.i("school_id"))?.i("company_id") == cid, "Escolha a escola da rota.", "school_required")
                val vehicle = vehicles.firstOrNull { it.i("id") == d.i("vehicle_id") && it.i("company_id") == cid } ?: fail("Escolha o veículo da rota.", "vehicle_required")
                need(d.i("driver_user_id") in staffOf(cid), "Escolha o motorista da rota.", "driver_required")
                val from = d.s("valid_from").let { if (it.isEmpty()) today() else date(it, "Data de início inválida.") }
                val until = d.s("valid_until").takeIf { it.isNotEmpty() }?.let { date(it, "Data final inválida.") }
                need(until == null || !until.isBefore(from), "A data final deve ser igual ou posterior à data de início.", "invalid_period")
                need(ids.isNotEmpty(), "Adicione pelo menos um aluno à rota.", "students_required"); need(ids.distinct().size == ids.size, "Um aluno aparece duas vezes na rota.", "duplicate_student")
                need(ids.all { students.byId(it)?.i("company_id") == cid }, "Aluno não encontrado.", "student_not_found")
                need(ids.size <= vehicle.i("capacity"), "A rota tem mais alunos (${ids.size}) que lugares no veículo (${vehicle.i("capacity")}).", "over_capacity")
                val r = routes.upsert(j("id" to if (id > 0) id else nextId(), "company_id" to cid, "name" to d.s("name"), "type" to type, "start_time" to start.format(hm), "weekdays" to arr(days),
                    "school_id" to d.i("school_id"), "vehicle_id" to vehicle.i("id"), "driver_user_id" to d.i("driver_user_id"), "is_active" to d.optBoolean("is_active", true),
                    "valid_from" to from.toString(), "valid_until" to until?.toString(), "student_ids" to arr(ids)))
                syncTrips(); saved(r)
            }
            "start_trip" -> {
                staff(); val t = companyTrip(u, d.i("trip_id"))
                need(t.s("status") == "scheduled", if (t.s("status") == "completed") "A viagem já foi concluída." else "A viagem já foi iniciada.", "trip_not_scheduled")
                need(t.s("scheduled_date") == today().toString(), "Só é possível iniciar as viagens de hoje.", "not_today")
                need(trips.none { it.s("status") == "in_progress" && it.i("driver_user_id") == uid }, "Finalize a viagem em andamento antes de iniciar outra.", "trip_in_progress")
                t.put("status", "in_progress").put("started_at", stamp()).put("driver_user_id", uid)
                event(u, t, "start", "Viagem iniciada", "${t.s("name")} iniciada por ${u.s("name")}.")
                notify(tripGuardians(t), "Viagem iniciada", "A van da rota ${t.s("name")} saiu às ${clock()}.", "boarding", t.i("id")); ok
            }
            "finish_trip" -> {
                staff(); val t = companyTrip(u, d.i("trip_id")); inProgress(t)
                val open = stops(t).filter { it.s("status") == "pending" || it.s("status") == "boarded" }
                need(open.isEmpty(), "Ainda há paradas sem registro: ${open.joinToString { it.s("student_name") }}.", "pending_stops")
                t.put("status", "completed").put("finished_at", stamp())
                event(u, t, "finish", "Viagem concluída", "${t.s("name")} concluída com ${stops(t).count { it.s("status") == "delivered" }} entregas.")
                notify(tripGuardians(t), "Viagem concluída", "A viagem ${t.s("name")} foi concluída às ${clock()}.", "delivery", t.i("id")); ok
            }
            "reorder_stops" -> {
                staff(); val t = companyTrip(u, d.i("trip_id")); need(t.s("status") != "completed", "A viagem já foi concluída.", "trip_completed")
                val ids = d.ints("stop_ids"); val all = stops(t)
                need(ids.sorted() == all.map { it.i("id") }.sorted(), "A nova ordem precisa conter todas as paradas da viagem.", "invalid_order")
                val start = LocalTime.parse(t.s("start_time"))
                t.put("stops", arr(ids.mapIndexed { n, sid -> all.byId(sid)!!.put("sequence", n + 1).put("scheduled_time", start.plusMinutes(5L * n).format(hm)) })); ok
            }
            "board_student" -> {
                staff(); val (t, s) = companyStop(u, d.i("stop_id")); inProgress(t)
                if (s.s("status") != "boarded") {
                    need(s.s("status") == "pending", if (s.s("status") == "absent") "O aluno está marcado como ausente." else "O aluno já foi entregue.", "invalid_stop_status")
                    s.put("status", "boarded").put("boarded_at", stamp())
                    stopNews(u, t, s, "boarding", "Aluno embarcou", if (t.s("type") == "retorno") "embarcou na escola" else "embarcou na van", "boarding")
                }; ok
            }
            "mark_absent" -> {
                staff(); val (t, s) = companyStop(u, d.i("stop_id")); need(t.s("status") != "completed", "A viagem já foi concluída.", "trip_completed")
                if (s.s("status") != "absent") {
                    need(s.s("status") == "pending", "Só é possível marcar ausência antes do embarque.", "invalid_stop_status")
                    need(d.s("reason").isNotEmpty(), "Informe o motivo da ausência.", "reason_required")
                    s.put("status", "absent").put("absence_reason", d.s("reason"))
                    stopNews(u, t, s, "absence", "Ausência registrada", "foi marcado como ausente: ${d.s("reason")}", "absence")
                }; ok
            }
            "deliver_stop" -> {
                staff(); val (t, s) = companyStop(u, d.i("stop_id")); inProgress(t)
                need(t.s("type") == "retorno", "Na ida, registre a entrega na escola.", "wrong_trip_type")
                if (s.s("status") != "delivered") {
                    need(s.s("status") == "boarded", "O aluno ainda não embarcou.", "not_boarded")
                    val before = stops(t).filter { it.i("sequence") < s.i("sequence") && it.s("status") !in listOf("delivered", "absent", "missed") }
                    need(before.isEmpty(), "Confirme a entrega da parada anterior (${before.firstOrNull()?.s("student_name")}) para manter a ordem da rota.", "out_of_order")
                    need(d.s("code") == students.byId(s.i("student_id"))?.s("delivery_code"), "Código de entrega incorreto. Confira com o responsável.", "invalid_delivery_code")
                    s.put("status", "delivered").put("delivered_at", stamp())
                    stopNews(u, t, s, "delivery", "Aluno entregue", "foi entregue em casa", "delivery")
                }; ok
            }
            "deliver_school" -> {
                staff(); val t = companyTrip(u, d.i("trip_id")); inProgress(t)
                need(t.s("type") == "ida", "No retorno, a entrega é feita em casa com o código do responsável.", "wrong_trip_type")
                val picked = d.ints("stop_ids").distinct().map { sid -> stops(t).byId(sid) ?: fail("Parada não encontrada nesta viagem.", "stop_not_found") }
                need(picked.isNotEmpty(), "Escolha os alunos entregues na escola.", "stops_required")
                picked.forEach { need(it.s("status") == "boarded" || it.s("status") == "delivered", "${it.s("student_name")} ainda não embarcou.", "not_boarded") }
                val school = schools.byId(t.getJSONObject("settings").i("school_id"))?.s("name") ?: "escola"
                picked.filter { it.s("status") == "boarded" }.forEach { s -> s.put("status", "delivered").put("delivered_at", stamp()); stopNews(u, t, s, "delivery", "Aluno chegou à escola", "foi entregue em $school", "delivery") }
                j("delivered" to picked.size)
            }
            "report_occurrence" -> {
                staff(); val t = companyTrip(u, d.i("trip_id")); need(d.s("description").isNotEmpty(), "Descreva a ocorrência.", "description_required")
                val kind = d.s("kind").ifEmpty { "Ocorrência" }
                event(u, t, "occurrence", kind, d.s("description"))
                notify(tripGuardians(t), "Ocorrência na viagem", "$kind: ${d.s("description")} (${t.s("name")}).", "delay", t.i("id")); saved(events.last())
            }
            "send_location" -> {
                staff(); val t = companyTrip(u, d.i("trip_id")); need(t.s("status") == "in_progress", "A viagem não está em andamento.", "trip_not_in_progress")
                val c = coords(d) ?: fail("Informe a posição.", "invalid_location")
                t.put("location", j("latitude" to c.first, "longitude" to c.second, "captured_at" to d.s("captured_at").ifEmpty { stamp() }, "reported_at" to stamp())
                    .putOpt("accuracy_meters", d.dbl("accuracy_meters")).putOpt("speed_kmh", d.dbl("speed_kmh")).putOpt("heading_degrees", d.dbl("heading_degrees"))); ok
            }
            "save_child" -> {
                parent(); val old = if (id > 0) child(id) else null
                need(d.s("name").isNotEmpty(), "Informe o nome da criança.", "name_required")
                if (d.s("birth_date").isNotEmpty()) need(!date(d.s("birth_date"), "Data de nascimento inválida.").isAfter(today()), "Data de nascimento inválida.", "invalid_date")
                val company = if (d.s("join_code").isEmpty() && old != null) companies.byId(old.i("company_id"))
                    else companies.firstOrNull { it.s("join_code").equals(d.s("join_code").replace("-", ""), true) } ?: fail("Código da transportadora não encontrado.", "invalid_join_code")
                val s = old ?: students.firstOrNull { it.i("company_id") == company?.i("id") && it.s("name").equals(d.s("name"), true) && uid !in it.ints("guardian_ids") }
                    ?.also { it.put("guardian_ids", arr(it.ints("guardian_ids") + uid)) }
                    ?: j("id" to nextId(), "school_id" to 0, "guardian_ids" to arr(listOf(uid)), "emergency_phone" to u.s("phone"), "pickup_address" to "", "dropoff_address" to "", "delivery_code" to digits(4)).also { students += it }
                val moved = company != null && company.i("id") != s.i("company_id")
                if (moved) s.put("company_id", company!!.i("id")).put("school_id", 0)
                if (company != null && (old == null || moved))
                    notify(staffOf(company.i("id")), "Novo aluno vinculado", "${u.s("name")} vinculou ${d.s("name")} pelo código da transportadora.", "general", studentId = s.i("id"))
                s.put("name", d.s("name")).put("birth_date", d.s("birth_date").ifEmpty { s.s("birth_date") }).put("grade", d.s("grade").ifEmpty { s.s("grade") }); syncTrips(); saved(s)
            }
            "save_absence" -> {
                val s = child(d.i("student_id")); val day = date(d.s("date"), "Data inválida.")
                need(!day.isBefore(today()), "Escolha uma data a partir de hoje.", "past_date")
                need(absences.none { it.i("student_id") == s.i("id") && it.s("date") == day.toString() }, "Já existe uma ausência para esta data.", "duplicate_absence")
                val reason = d.s("reason").ifEmpty { "Ausência informada pelo responsável" }
                val a = j("id" to nextId(), "student_id" to s.i("id"), "date" to day.toString(), "reason" to reason, "user_id" to uid, "created_at" to stamp()).also { absences += it }
                trips.filter { it.s("scheduled_date") == day.toString() && it.s("status") != "completed" }.forEach { t ->
                    stops(t).filter { it.i("student_id") == s.i("id") && it.s("status") == "pending" }.forEach { st ->
                        st.put("status", "absent").put("absence_reason", reason).put("absence_id", a.i("id"))
                        event(u, t, "absence", "Ausência informada", "${s.s("name")}: $reason", s.i("id"))
                    }
                }
                if (guardian) notify(staffOf(s.i("company_id")), "Nova ausência", "${s.s("name")} não irá em ${day.format(br)}: $reason.", "absence", studentId = s.i("id"))
                saved(a)
            }
            "delete_absence" -> {
                val kids = visibleStudents(u).map { it.i("id") }
                val a = absences.firstOrNull { it.i("id") == id && it.i("student_id") in kids } ?: fail("Ausência não encontrada.", "not_found")
                absences.remove(a)
                trips.filter { it.s("status") != "completed" }.flatMap { stops(it) }.filter { it.i("absence_id") == id && it.s("status") == "absent" }
                    .forEach { it.put("status", "pending"); it.remove("absence_reason"); it.remove("absence_id") }
                val s = students.byId(a.i("student_id"))!!
                if (guardian) notify(staffOf(s.i("company_id")), "Ausência cancelada", "${s.s("name")} irá em ${LocalDate.parse(a.s("date")).format(br)}.", "absence", studentId = s.i("id"))
                ok
            }
            "save_receiver" -> {
                parent(); val s = child(d.i("student_id"))
                if (id > 0) need(receivers.any { it.i("id") == id && it.i("student_id") in visibleStudents(u).map { k -> k.i("id") } }, "Pessoa autorizada não encontrada.", "not_found")
                need(d.s("name").isNotEmpty(), "Informe o nome de quem vai receber.", "name_required"); need(d.s("document").isNotEmpty(), "Informe o documento.", "document_required")
                need(d.s("phone").isNotEmpty(), "Informe o telefone.", "phone_required"); phoneOk(d.s("phone"))
                saved(receivers.upsert(j("id" to if (id > 0) id else nextId(), "student_id" to s.i("id"), "name" to d.s("name"), "document" to d.s("document"), "phone" to d.s("phone"), "relation" to d.s("relation"))))
            }
            "delete_receiver" -> {
                parent(); val kids = visibleStudents(u).map { it.i("id") }
                need(receivers.removeAll { it.i("id") == id && it.i("student_id") in kids }, "Pessoa autorizada não encontrada.", "not_found"); ok
            }
            else -> fail("Ação desconhecida: $name", "unknown_action", 404)
        }
    }

    // ---- seed ----
    fun seed() = synchronized(lock) {
        listOf(users, companies, vehicles, schools, students, routes, trips, events, notifications, invoices, absences, receivers).forEach { it.clear() }
        passwords.clear(); tokens.clear(); resets.clear(); codes.clear(); photos.clear(); seq = 0; demoMode = false
        val pw = "Senha12345678A"; val day = today(); val off = now().offset
        val cid = addCompany("Transportes Exemplo", "(11) 4000-1234", "Rua das Acácias, 120 - Vila Mariana, São Paulo - SP", "TEX482").i("id")
        val gestor = addUser("Ana Gestora", "gestor@taltetia.test", "(11) 98888-1001", pw, "transporter", cid, true)
        val driver = addUser("Carlos Motorista", "motorista@taltetia.test", "(11) 98888-1002", pw, "driver", cid, false)
        val maria = addUser("Maria Souza", "maria@taltetia.test", "(11) 97777-2001", pw, "guardian", 0, false)
        val joao = addUser("João Lima", "joao@taltetia.test", "(11) 97777-2002", pw, "guardian", 0, false)
        fun school(name: String, address: String, lat: Double, lng: Double) = j("id" to nextId(), "company_id" to cid, "name" to name, "address" to address, "latitude" to lat, "longitude" to lng).also { schools += it }.i("id")
        val flores = school("Escola Estadual Jardim das Flores", "Rua Domingos de Morais, 2187 - Vila Mariana, São Paulo - SP", -23.5897, -46.6350)
        val horizonte = school("Colégio Horizonte", "Av. Paulista, 1578 - Bela Vista, São Paulo - SP", -23.5614, -46.6559)
        fun kid(name: String, grade: String, birth: String, school: Int, g: JSONObject, address: String, lat: Double, lng: Double, code: String) = j("id" to nextId(), "company_id" to cid,
            "name" to name, "grade" to grade, "birth_date" to birth, "school_id" to school, "guardian_ids" to arr(listOf(g.i("id"))), "emergency_phone" to g.s("phone"),
            "pickup_address" to address, "dropoff_address" to address, "latitude" to lat, "longitude" to lng, "delivery_code" to code).also { students += it }.i("id")
        val lucas = kid("Lucas Souza", "3º ano", "2016-04-12", flores, maria, "Rua Vergueiro, 3185 - Vila Mariana, São Paulo - SP", -23.5860, -46.6372, "1234")
        val beatriz = kid("Beatriz Souza", "1º ano", "2018-09-03", flores, maria, "Rua Joaquim Távora, 1020 - Vila Mariana, São Paulo - SP", -23.5928, -46.6421, "2345")
        val pedro = kid("Pedro Lima", "5º ano", "2014-02-20", flores, joao, "Rua Santa Cruz, 850 - Vila Mariana, São Paulo - SP", -23.5950, -46.6330, "3456")
        kid("Sofia Lima", "2º ano", "2017-07-15", horizonte, joao, "Rua Tutóia, 400 - Paraíso, São Paulo - SP", -23.5745, -46.6480, "4567")
        fun vehicle(model: String, plate: String, capacity: Int, year: Int, color: String, driverId: Int, docUntil: LocalDate) = j("id" to nextId(), "company_id" to cid, "model" to model,
            "plate" to plate, "capacity" to capacity, "year" to year, "color" to color, "driver_user_id" to driverId, "status" to "active",
            "documents" to arr(listOf(j("name" to "CRLV", "valid_until" to docUntil.toString())))).also { vehicles += it }.i("id")
        val sprinter = vehicle("Mercedes-Benz Sprinter", "ABC1D23", 15, 2021, "Branca", driver.i("id"), day.plusMonths(8))
        vehicle("Renault Master", "EFG4H56", 12, 2019, "Amarela", gestor.i("id"), day.plusDays(20))
        fun route(name: String, type: String, start: String, kids: List<Int>) = j("id" to nextId(), "company_id" to cid, "name" to name, "type" to type, "start_time" to start,
            "weekdays" to arr((1..7).toList()), "school_id" to flores, "vehicle_id" to sprinter, "driver_user_id" to driver.i("id"), "is_active" to true,
            "valid_from" to day.minusMonths(1).toString(), "valid_until" to null, "student_ids" to arr(kids)).also { routes += it }
        route("Ida — Jardim das Flores", "ida", "06:40", listOf(beatriz, lucas, pedro)); route("Retorno — Jardim das Flores", "retorno", "12:30", listOf(pedro, lucas, beatriz))
        for (back in 3L downTo 1L) ensureTrips(day.minusDays(back)).forEach { t ->
            val start = OffsetDateTime.of(day.minusDays(back), LocalTime.parse(t.s("start_time")), off)
            t.put("status", "completed").put("started_at", iso(start)).put("finished_at", iso(start.plusMinutes(45)))
            stops(t).forEachIndexed { n, s -> s.put("status", "delivered").put("boarded_at", iso(start.plusMinutes(5L * n + 2))).put("delivered_at", iso(start.plusMinutes(if (t.s("type") == "ida") 40 else 5L * n + 12))) }
        }
        ensureTrips()
        fun note(to: JSONObject, title: String, body: String, kind: String, daysAgo: Long, read: Boolean) { notify(listOf(to.i("id")), title, body, kind)
            notifications.last().put("created_at", iso(now().minusDays(daysAgo))).put("read_at", if (read) iso(now().minusDays(daysAgo)) else JSONObject.NULL) }
        note(gestor, "Bem-vindo ao Taltetia", "Sua empresa está pronta: cadastre escolas, alunos, veículos e rotas.", "general", 5, true)
        note(gestor, "Documento do veículo vence em breve", "O CRLV do Renault Master (EFG4H56) vence em ${day.plusDays(20).format(br)}.", "general", 0, false)
        note(driver, "Nova viagem atribuída", "Você dirige as rotas Ida e Retorno — Jardim das Flores.", "general", 4, false)
        listOf(maria, joao).forEach { g ->
            note(g, "Bem-vindo ao Taltetia", "Acompanhe a van e as entregas dos seus filhos por aqui.", "general", 5, true)
            note(g, "Viagem concluída", "A viagem Retorno — Jardim das Flores foi concluída ontem.", "delivery", 1, false)
        }
        val month = DateTimeFormatter.ofPattern("MMMM 'de' yyyy", Locale("pt", "BR"))
        for (m in 1L..2L) { val first = day.minusMonths(m).withDayOfMonth(1)
            invoices += j("id" to nextId(), "company_id" to cid, "user_id" to 0, "description" to "Plano Gratuito — ${first.format(month)}", "amount" to "0.00", "status" to "paid", "created_at" to iso(OffsetDateTime.of(first, LocalTime.NOON, off))) }
        listOf(maria, joao).forEach { g -> for (m in 0L..1L) { val first = day.minusMonths(m).withDayOfMonth(1)
            invoices += j("id" to nextId(), "company_id" to cid, "user_id" to g.i("id"), "description" to "Mensalidade do transporte escolar — ${first.format(month)}", "amount" to "380.00",
                "status" to if (m == 0L) "open" else "paid", "created_at" to iso(OffsetDateTime.of(first, LocalTime.NOON, off))) } }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8787).apply { seed(); start() }
    println("[StubServer] servidor de teste em ${server.baseUrl} (contas em StubServer.kt)")
    CountDownLatch(1).await()
}
