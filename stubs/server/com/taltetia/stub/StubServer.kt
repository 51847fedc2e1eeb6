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
import java.util.concurrent.Executors
import kotlin.random.Random

class ApiError(val status: Int, message: String, val errorId: String) : RuntimeException(message)

class StubServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    @Volatile var demoMode = false
    private var seq = 0
    private val users = ml(); private val companies = ml(); private val vehicles = ml(); private val schools = ml(); private val students = ml(); private val routes = ml()
    private val trips = ml(); private val events = ml(); private val notifications = ml(); private val invoices = ml(); private val absences = ml(); private val receivers = ml()
    private val passwords = HashMap<Int, String>(); private val tokens = HashMap<String, Int>(); private val resets = HashMap<String, Pair<String, Instant>>()
    private val codes = HashMap<String, String>(); private val photos = HashMap<String, ByteArray>()
    private val hm = DateTimeFormatter.ofPattern("HH:mm"); private val br = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    fun start() { http.executor = pool; http.createContext("/") { handle(it) }; http.start() }
    fun stop() { http.stop(0); pool.shutdownNow() }
    @Synchronized fun resetCode(email: String): String? = resets[email.lowercase()]?.first
    @Synchronized fun expireResetCode(email: String) { resets.computeIfPresent(email.lowercase()) { _, v -> v.first to Instant.now().minusSeconds(1) } }

    private fun handle(ex: HttpExchange) {
        val p = ex.requestURI.path.split('/').filter { it.isNotEmpty() }; var status = 200
        val body = try { val raw = ex.requestBody.readBytes(); synchronized(this) { route(ex, p, raw) } }
            catch (e: ApiError) { status = e.status; j("message" to e.message, "error_id" to e.errorId).toString().toByteArray() }
            catch (e: Exception) { e.printStackTrace(); status = 500; j("message" to "Erro interno do servidor.", "error_id" to "server_error").toString().toByteArray() }
        if (p.firstOrNull() != "photos") ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, body.size.toLong()); ex.responseBody.use { it.write(body) }
    }

    private fun route(ex: HttpExchange, p: List<String>, raw: ByteArray): ByteArray {
        ensureTrips()
        val path = p.joinToString("/"); val key = path.removePrefix("photos/")
        if (p.size == 3 && p[0] == "photos") { user(ex)
            if (ex.requestMethod != "PUT") return photos[key] ?: fail("Foto não encontrada.", "not_found", 404)
            photos[key] = raw; return "{}".toByteArray() }
        val d = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw))
        return when (path) {
            "login" -> login(d)
            "register" -> register(d)
            "forgot-password" -> { val mail = d.s("email").lowercase(); need(users.any { it.s("email") == mail }, "Não encontramos uma conta com este e-mail.", "email_not_found")
                resets[mail] = digits(6) to Instant.now().plusSeconds(600); println("[StubServer] código de recuperação de senha para $mail: ${resets[mail]!!.first}"); JSONObject() }
            "verify-reset-code" -> { resetUser(d); JSONObject() }
            "reset-password-code" -> { val u = resetUser(d); strong(d); passwords[u.i("id")] = d.optString("password"); resets.remove(u.s("email")); tokens.values.removeAll { it == u.i("id") }; JSONObject() }
            "snapshot" -> snapshot(user(ex))
            "directions" -> j("points" to arr(URLDecoder.decode(ex.requestURI.rawQuery.orEmpty().substringAfter("points=").substringBefore('&'), Charsets.UTF_8)
                .split(';').mapNotNull { s -> s.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }?.let { JSONArray(it) } }))
            else -> if (p.size == 2 && p[0] == "actions") action(p[1], user(ex), d) else fail("Endereço não encontrado: /$path", "not_found", 404)
        }.toString().toByteArray()
    }

    private fun ml() = mutableListOf<JSONObject>()
    private fun fail(message: String, id: String = "validation", status: Int = 422): Nothing = throw ApiError(status, message, id)
    private fun need(ok: Boolean, message: String, id: String = "validation") { if (!ok) fail(message, id) }
    private fun nextId() = ++seq
    private fun now() = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
    private fun iso(t: OffsetDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    private fun stamp() = iso(now())
    private fun today() = LocalDate.now()
    private fun j(vararg p: Pair<String, Any?>) = JSONObject().also { o -> p.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }
    private fun arr(items: Iterable<Any>) = JSONArray(items.toList())
    private fun copy(o: JSONObject, vararg keys: String) = JSONObject().also { c -> keys.forEach { if (!o.isNull(it)) c.put(it, o.get(it)) } }
    private fun JSONObject.s(k: String) = if (isNull(k)) "" else optString(k).trim()
    private fun JSONObject.i(k: String) = optInt(k)
    private fun JSONObject.ints(k: String) = optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
    private fun List<JSONObject>.ids() = map { it.i("id") }
    private fun List<JSONObject>.byId(id: Int) = firstOrNull { it.i("id") == id }
    private fun MutableList<JSONObject>.upsert(o: JSONObject) = o.also { n -> indexOfFirst { it.i("id") == n.i("id") }.let { if (it >= 0) set(it, n) else add(n) } }
    private fun digits(n: Int) = (1..n).joinToString("") { "${Random.nextInt(10)}" }
    private fun strong(d: JSONObject) = d.optString("password").let { p ->
        need(p.length >= 12 && p.any(Char::isUpperCase) && p.any(Char::isLowerCase) && p.any(Char::isDigit), "A senha precisa de pelo menos 12 caracteres, com letra maiúscula, minúscula e número.", "weak_password") }

    // ---- accounts ----
    private fun user(ex: HttpExchange) = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]?.let { users.byId(it) }
        ?: fail("Sessão expirada. Entre novamente.", "unauthorized", 401)
    private fun guardian(u: JSONObject) = u.s("role") == "guardian"
    private fun staffOf(cid: Int) = users.filter { it.i("company_id") == cid && !guardian(it) }
    private fun addUser(d: JSONObject, role: String, cid: Int, manager: Boolean): JSONObject {
        val mail = d.s("email").lowercase(); need(users.none { it.s("email") == mail }, "Já existe uma conta com este e-mail.", "email_taken")
        val prefs = j("large_text" to false, "high_contrast" to false)
        (if (role == "guardian") "boarding delivery absence delay general" else "trip_alerts school_alerts general_alerts").split(' ').forEach { prefs.put(it, true) }
        return j("id" to nextId(), "name" to d.s("name"), "email" to mail, "phone" to d.s("phone"), "role" to role, "company_id" to cid, "manager" to manager,
            "phone_verified" to false, "email_verified" to false, "preferences" to prefs).also { users += it; passwords[it.i("id")] = d.optString("password") }
    }
    private fun addCompany(name: String, phone: String, address: String, code: String = UUID.randomUUID().toString().take(6).uppercase()) =
        j("id" to nextId(), "name" to name, "phone" to phone, "address" to address, "join_code" to code).also { companies += it }
    private fun session(u: JSONObject) = j("token" to UUID.randomUUID().toString().also { tokens[it] = u.i("id") })
    private fun login(d: JSONObject): JSONObject {
        val u = users.firstOrNull { it.s("email") == d.s("email").lowercase() && passwords[it.i("id")] == d.optString("password") } ?: fail("E-mail ou senha incorretos.", "invalid_credentials")
        need((d.s("role") == "guardian") == guardian(u), if (guardian(u)) "Esta conta é de responsável. Use o app dos pais." else "Esta conta é de transportador. Use o app do motorista.", "wrong_app")
        return session(u)
    }
    private fun register(d: JSONObject): JSONObject {
        strong(d); val staff = d.s("role") == "transporter"; val u = addUser(d, d.s("role"), 0, staff)
        if (staff) u.put("company_id", addCompany(d.s("company_name").ifEmpty { d.s("name") }, d.s("phone"), "").i("id"))
        notify(listOf(u), "Bem-vindo ao Taltetia", if (staff) "Cadastre escolas, alunos, veículos e rotas para começar." else "Vincule seu filho com o código da transportadora.", "general")
        return session(u)
    }
    private fun resetUser(d: JSONObject): JSONObject {
        val mail = d.s("email").lowercase(); val (code, until) = resets[mail] ?: fail("Peça um código de recuperação primeiro.", "code_missing")
        need(Instant.now() < until, "O código expirou. Peça um novo código.", "code_expired")
        need(d.s("code") == code, "Código inválido. Confira o código enviado por e-mail.", "invalid_code")
        return users.first { it.s("email") == mail }
    }

    // ---- trips ----
    private fun stops(t: JSONObject) = t.getJSONArray("stops").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun runsOn(r: JSONObject, d: LocalDate) = r.optBoolean("is_active") && (d.dayOfWeek.value % 7 + 1) in r.ints("weekdays") &&
        r.s("valid_from") <= d.toString() && r.s("valid_until").let { it.isEmpty() || it >= d.toString() }
    private fun ensureTrips(d: LocalDate = today()) = routes.filter { runsOn(it, d) && trips.none { t -> t.i("route_id") == it.i("id") && t.s("scheduled_date") == d.toString() } }
        .map { r -> j("id" to nextId(), "route_id" to r.i("id"), "company_id" to r.i("company_id"), "status" to "scheduled", "scheduled_date" to d.toString(), "location" to null).also { fillTrip(it, r); trips += it } }
    private fun fillTrip(t: JSONObject, r: JSONObject) {
        val old = t.optJSONArray("stops")?.let { stops(t) }.orEmpty(); val start = LocalTime.parse(r.s("start_time")); val date = t.s("scheduled_date")
        t.put("name", r.s("name")).put("type", r.s("type")).put("start_time", r.s("start_time")).put("settings", j("school_id" to r.i("school_id")))
            .put("driver_user_id", r.i("driver_user_id")).put("vehicle_id", r.i("vehicle_id"))
        t.put("stops", arr(r.ints("student_ids").mapNotNull { students.byId(it) }.mapIndexed { n, kid ->
            val absence = absences.firstOrNull { it.i("student_id") == kid.i("id") && it.s("date") == date }
            val stop = old.firstOrNull { it.i("student_id") == kid.i("id") } ?: j("id" to nextId(), "student_id" to kid.i("id"), "status" to "pending")
            stop.put("sequence", n + 1).put("student_name", kid.s("name")).put("scheduled_time", start.plusMinutes(5L * n).format(hm))
                .put("address", if (r.s("type") == "retorno") kid.s("dropoff_address").ifEmpty { kid.s("pickup_address") } else kid.s("pickup_address"))
                .put("latitude", kid.opt("latitude")).put("longitude", kid.opt("longitude"))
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
    private fun trip(id: Int) = trips.byId(id) ?: fail("Viagem não encontrada.", "trip_not_found")
    private fun inProgress(t: JSONObject) = need(t.s("status") == "in_progress", "A viagem não está em andamento.", "trip_not_in_progress")
    private fun guardiansOf(sid: Int) = students.byId(sid)?.ints("guardian_ids").orEmpty().mapNotNull { users.byId(it) }
    private fun tripGuardians(t: JSONObject) = stops(t).filter { it.s("status") != "absent" }.flatMap { guardiansOf(it.i("student_id")) }
    private fun notify(to: List<JSONObject>, title: String, body: String, kind: String) = to.ids().distinct().forEach {
        notifications += j("id" to nextId(), "user_id" to it, "title" to title, "body" to body, "kind" to kind, "created_at" to stamp(), "read_at" to null)
    }
    private fun event(u: JSONObject, t: JSONObject, type: String, title: String, description: String, sid: Int? = null) {
        events += j("id" to nextId(), "trip_id" to t.i("id"), "user_id" to u.i("id"), "type" to type, "title" to title, "description" to description, "created_at" to stamp()).putOpt("student_id", sid)
    }
    private fun stopNews(u: JSONObject, t: JSONObject, s: JSONObject, type: String, title: String, text: String) {
        val name = s.s("student_name"); event(u, t, type, title, "$name $text.", s.i("student_id"))
        notify(guardiansOf(s.i("student_id")), title, "$name $text (${t.s("name")}, ${now().format(hm)}).", type)
    }

    // ---- snapshot ----
    private fun visibleStudents(u: JSONObject) = students.filter { if (guardian(u)) u.i("id") in it.ints("guardian_ids") else it.i("company_id") == u.i("company_id") }
    private fun holder(u: JSONObject) = if (guardian(u)) u else companies.byId(u.i("company_id"))!!
    private fun photo(kind: String, o: JSONObject) = photos.containsKey("$kind/${o.i("id")}")
    private fun snapshot(u: JSONObject): JSONObject {
        val g = guardian(u); val cid = u.i("company_id"); val kids = visibleStudents(u); val kidIds = kids.ids()
        val myTrips = trips.filter { t -> if (g) stops(t).any { it.i("student_id") in kidIds } else t.i("company_id") == cid }; val tripIds = myTrips.ids()
        val company = companies.byId(if (g) kids.firstOrNull { it.i("company_id") > 0 }?.i("company_id") ?: 0 else cid)
        fun staff(items: List<JSONObject>) = if (g) emptyList() else items.filter { it.i("company_id") == cid }
        return j(
            "user" to copy(u, "id", "name", "email", "phone", "role", "manager", "phone_verified", "email_verified", "preferences").put("photo_available", photo("profile", u)),
            "company" to (company?.let { c -> copy(c, "id", "name", "phone", "address").also { if (!g) it.put("join_code", c.s("join_code")) } } ?: JSONObject()),
            "team" to arr(staff(staffOf(cid)).map { copy(it, "id", "name", "email", "phone", "manager") }),
            "vehicles" to arr(staff(vehicles).map { copy(it, "id", "model", "plate", "capacity", "year", "color", "driver_user_id", "status", "documents").put("photo_available", photo("vehicle", it)) }),
            "schools" to arr(schools.filter { if (g) kids.any { k -> k.i("school_id") == it.i("id") } else it.i("company_id") == cid }.map { copy(it, "id", "name", "address", "latitude", "longitude") }),
            "students" to arr(kids.map { s ->
                copy(s, "id", "name", "grade", "birth_date", "school_id", "emergency_phone", "pickup_address", "dropoff_address", "latitude", "longitude", "company_id")
                    .put("school_name", schools.byId(s.i("school_id"))?.s("name").orEmpty()).put("photo_available", photo("student", s))
                    .put("guardians", arr(guardiansOf(s.i("id")).map { copy(it, "id", "name", "email") })).also { if (g) it.put("delivery_code", s.s("delivery_code")) }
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
                    put("stops", arr(stops(t).filter { !g || it.i("student_id") in kidIds }.map { s -> JSONObject(s.toString()).apply { remove("absence_id") } }))
                }
            }),
            "notifications" to arr(notifications.filter { it.i("user_id") == u.i("id") }.reversed().map { JSONObject(it.toString()).apply { remove("user_id") } }),
            "events" to arr(events.filter { it.i("trip_id") in tripIds && (!g || !it.has("student_id") || it.i("student_id") in kidIds) }.reversed()),
            "invoices" to arr(invoices.filter { if (g) it.i("user_id") == u.i("id") else it.i("company_id") == cid && it.i("user_id") == 0 }.sortedByDescending { it.s("created_at") }
                .map { copy(it, "id", "description", "amount", "status", "created_at") }),
            "subscription" to holder(u).let { j("plan" to it.optString("plan", "free"), "auto_renew" to it.optBoolean("auto_renew")) },
            "demo_mode" to demoMode, "today" to today().toString(), "server_time" to stamp(),
            "absences" to arr(absences.filter { g && it.i("student_id") in kidIds }.sortedBy { it.s("date") }.map { copy(it, "id", "student_id", "date", "reason") }),
            "receivers" to arr(receivers.filter { g && it.i("student_id") in kidIds }.map { copy(it, "id", "student_id", "name", "document", "phone", "relation") }),
        )
    }

    // ---- actions ----
    private fun action(name: String, u: JSONObject, d: JSONObject): JSONObject {
        val uid = u.i("id"); val cid = u.i("company_id"); val id = d.i("id"); val ok = JSONObject()
        fun manager() { if (!u.optBoolean("manager")) fail("Apenas o gestor da empresa pode fazer isso.", "forbidden", 403) }
        fun saved(o: JSONObject) = j("id" to o.i("id"))
        fun save(list: MutableList<JSONObject>, vararg keys: String) = list.upsert(copy(d, *keys).put("id", if (id > 0) id else nextId()).put("company_id", cid))
        val kind = name.substringAfter('_').removeSuffix("_code")
        return when (name) {
            "save_profile" -> {
                val phone = d.optString("phone", u.s("phone")); if (phone != u.s("phone")) u.put("phone_verified", false)
                u.put("name", d.optString("name", u.s("name"))).put("phone", phone)
                d.optJSONObject("preferences")?.let { p -> p.keys().forEach { u.getJSONObject("preferences").put(it, p.get(it)) } }; ok
            }
            "change_password" -> {
                need(passwords[uid] == d.optString("current_password"), "Senha atual incorreta.", "wrong_password"); passwords[uid] = d.optString("password"); ok
            }
            "send_phone_code", "send_email_code" -> j("code" to digits(6).also { codes["$kind:$uid"] = it; println("[StubServer] código de verificação ($kind) para ${u.s("email")}: $it") })
            "verify_phone_code", "verify_email_code" -> {
                need(d.s("code") == codes["$kind:$uid"], "Código incorreto.", "invalid_code"); codes.remove("$kind:$uid"); u.put("${kind}_verified", true); ok
            }
            "read_notification" -> { notifications.filter { it.i("user_id") == uid && it.i("id") == id && it.isNull("read_at") }.forEach { it.put("read_at", stamp()) }; ok }
            "save_subscription" -> {
                if (!guardian(u)) manager()
                need(demoMode, "A contratação de planos não está disponível neste ambiente.", "billing_unavailable")
                val plan = d.s("plan"); val h = holder(u)
                if (plan != h.optString("plan", "free")) invoices += j("id" to nextId(), "company_id" to cid, "user_id" to if (guardian(u)) uid else 0,
                    "description" to "Plano ${if (plan == "free") "Gratuito" else "Profissional"} — demonstração sem cobrança", "amount" to "0.00", "status" to "paid", "created_at" to stamp())
                h.put("plan", plan).put("auto_renew", d.optBoolean("auto_renew")); ok
            }
            "save_company" -> { manager(); companies.byId(cid)!!.put("name", d.s("name")).put("phone", d.s("phone")).put("address", d.s("address")); ok }
            "invite_driver" -> {
                manager(); strong(d); val driver = addUser(d, "driver", cid, false)
                notify(listOf(driver), "Bem-vindo à equipe", "${u.s("name")} cadastrou você como motorista de ${companies.byId(cid)?.s("name")}.", "general"); saved(driver)
            }
            "save_vehicle" -> {
                val plate = d.s("plate").uppercase().filter(Char::isLetterOrDigit)
                need(plate.length == 7, "Placa inválida: use 7 caracteres, como ABC1D23 ou ABC1234.", "invalid_plate")
                saved(save(vehicles, "model", "capacity", "year", "color", "driver_user_id", "status", "documents").put("plate", plate))
            }
            "save_school" -> saved(save(schools, "name", "address", "latitude", "longitude"))
            "save_student" -> {
                val old = students.byId(id); val gs = old?.ints("guardian_ids").orEmpty().toMutableList()
                val g = users.firstOrNull { guardian(it) && it.s("email") == d.s("guardian_email").lowercase() }
                    ?: fail("Nenhum responsável cadastrado com este e-mail. Peça que ele crie a conta no app dos pais.", "guardian_not_found")
                val s = save(students, "name", "grade", "school_id", "emergency_phone", "pickup_address", "dropoff_address", "latitude", "longitude")
                    .put("birth_date", old?.s("birth_date").orEmpty()).put("delivery_code", old?.s("delivery_code") ?: digits(4))
                if (g.i("id") !in gs) { gs.removeFirstOrNull(); gs.add(0, g.i("id")); notify(listOf(g), "Aluno vinculado", "${s.s("name")} foi vinculado à ${companies.byId(cid)?.s("name")}.", "general") }
                s.put("guardian_ids", arr(gs)); syncTrips(); saved(s)
            }
            "save_route" -> {
                val r = save(routes, "name", "type", "start_time", "weekdays", "school_id", "vehicle_id", "driver_user_id", "is_active", "student_ids")
                r.put("valid_from", d.s("valid_from").ifEmpty { today().toString() }).put("valid_until", d.s("valid_until").ifEmpty { null }); syncTrips(); saved(r)
            }
            "start_trip" -> {
                val t = trip(d.i("trip_id")); need(t.s("status") != "completed", "A viagem já foi concluída.", "trip_completed")
                if (t.s("status") == "scheduled") {
                    need(trips.none { it.s("status") == "in_progress" && it.i("driver_user_id") == uid }, "Finalize a viagem em andamento antes de iniciar outra.", "trip_in_progress")
                    t.put("status", "in_progress").put("started_at", stamp()).put("driver_user_id", uid)
                    event(u, t, "start", "Viagem iniciada", "${t.s("name")} iniciada por ${u.s("name")}.")
                    notify(tripGuardians(t), "Viagem iniciada", "A van da rota ${t.s("name")} saiu às ${now().format(hm)}.", "boarding")
                }; ok
            }
            "finish_trip" -> {
                val t = trip(d.i("trip_id")); inProgress(t)
                val open = stops(t).filter { it.s("status") == "pending" || it.s("status") == "boarded" }
                need(open.isEmpty(), "Ainda há paradas sem registro: ${open.joinToString { it.s("student_name") }}.", "pending_stops")
                t.put("status", "completed").put("finished_at", stamp())
                event(u, t, "finish", "Viagem concluída", "${t.s("name")} concluída com ${stops(t).count { it.s("status") == "delivered" }} entregas.")
                notify(tripGuardians(t), "Viagem concluída", "A viagem ${t.s("name")} foi concluída às ${now().format(hm)}.", "delivery"); ok
            }
            "reorder_stops" -> {
                val t = trip(d.i("trip_id")); val all = stops(t); val start = LocalTime.parse(t.s("start_time"))
                // Stops that the sent order lacks (added since the driver's snapshot) keep their place after it.
                val ids = d.ints("stop_ids")
                t.put("stops", arr((ids.mapNotNull { all.byId(it) } + all.filter { it.i("id") !in ids }).mapIndexed { n, stop -> stop.put("sequence", n + 1).put("scheduled_time", start.plusMinutes(5L * n).format(hm)) })); ok
            }
            "board_student", "mark_absent", "deliver_stop" -> {
                val (t, s) = trips.firstNotNullOfOrNull { t -> stops(t).byId(d.i("stop_id"))?.let { t to it } } ?: fail("Parada não encontrada.", "stop_not_found")
                val to = mapOf("board_student" to "boarded", "mark_absent" to "absent")[name] ?: "delivered"
                if (to == "absent") need(t.s("status") != "completed", "A viagem já foi concluída.", "trip_completed") else inProgress(t)
                if (s.s("status") != to) {
                    need(s.s("status") == if (to == "delivered") "boarded" else "pending", if (to == "delivered") "O aluno ainda não embarcou." else "Esta parada já foi registrada.", "invalid_stop_status")
                    if (to == "delivered") {
                        val before = stops(t).filter { it.i("sequence") < s.i("sequence") && it.s("status") !in listOf("delivered", "absent") }
                        need(before.isEmpty(), "Confirme a entrega da parada anterior (${before.firstOrNull()?.s("student_name")}) para manter a ordem da rota.", "out_of_order")
                        need(d.s("code") == students.byId(s.i("student_id"))?.s("delivery_code"), "Código de entrega incorreto. Confira com o responsável.", "invalid_delivery_code")
                    }
                    s.put("status", to).put(if (to == "absent") "absence_reason" else "${to}_at", if (to == "absent") d.s("reason") else stamp())
                    when (to) {
                        "boarded" -> stopNews(u, t, s, "boarding", "Aluno embarcou", if (t.s("type") == "retorno") "embarcou na escola" else "embarcou na van")
                        "absent" -> stopNews(u, t, s, "absence", "Ausência registrada", "foi marcado como ausente: ${d.s("reason")}")
                        else -> stopNews(u, t, s, "delivery", "Aluno entregue", "foi entregue em casa")
                    }
                }; ok
            }
            "deliver_school" -> {
                val t = trip(d.i("trip_id")); inProgress(t); val school = schools.byId(t.getJSONObject("settings").i("school_id"))?.s("name") ?: "escola"
                val picked = stops(t).filter { it.i("id") in d.ints("stop_ids") && it.s("status") == "boarded" }
                picked.forEach { s -> s.put("status", "delivered").put("delivered_at", stamp()); stopNews(u, t, s, "delivery", "Aluno chegou à escola", "foi entregue em $school") }
                j("delivered" to picked.size)
            }
            "report_occurrence" -> {
                val t = trip(d.i("trip_id")); val what = d.s("kind").ifEmpty { "Ocorrência" }; event(u, t, "occurrence", what, d.s("description"))
                notify(tripGuardians(t), "Ocorrência na viagem", "$what: ${d.s("description")} (${t.s("name")}).", "delay"); saved(events.last())
            }
            "send_location" -> {
                val t = trip(d.i("trip_id")); inProgress(t)
                t.put("location", copy(d, "latitude", "longitude", "accuracy_meters", "speed_kmh", "heading_degrees").put("captured_at", d.s("captured_at").ifEmpty { stamp() }).put("reported_at", stamp())); ok
            }
            "save_child" -> {
                val code = d.s("join_code").replace("-", "")
                val company = if (code.isEmpty()) null else companies.firstOrNull { it.s("join_code").equals(code, true) } ?: fail("Código da transportadora não encontrado.", "invalid_join_code")
                val s = students.byId(id) ?: j("id" to nextId(), "school_id" to 0, "guardian_ids" to arr(listOf(uid)), "emergency_phone" to u.s("phone"), "pickup_address" to "",
                    "dropoff_address" to "", "delivery_code" to digits(4)).also { students += it }
                if (company != null && company.i("id") != s.i("company_id")) {
                    s.put("company_id", company.i("id")).put("school_id", 0)
                    notify(staffOf(company.i("id")), "Novo aluno vinculado", "${u.s("name")} vinculou ${d.s("name")} pelo código da transportadora.", "general")
                }
                s.put("name", d.s("name")).put("birth_date", d.s("birth_date").ifEmpty { s.s("birth_date") }).put("grade", d.s("grade").ifEmpty { s.s("grade") }); syncTrips(); saved(s)
            }
            "save_absence" -> {
                val s = students.byId(d.i("student_id"))!!; val day = d.s("date")
                need(runCatching { LocalDate.parse(day) }.isSuccess, "Informe a data no formato aaaa-mm-dd.", "invalid_date")
                need(day >= today().toString(), "Escolha uma data a partir de hoje.", "past_date")
                need(absences.none { it.i("student_id") == s.i("id") && it.s("date") == day }, "Já existe uma ausência para esta data.", "duplicate_absence")
                val reason = d.s("reason").ifEmpty { "Ausência informada pelo responsável" }
                val a = j("id" to nextId(), "student_id" to s.i("id"), "date" to day, "reason" to reason).also { absences += it }
                trips.filter { it.s("scheduled_date") == day && it.s("status") != "completed" }.forEach { t ->
                    stops(t).filter { it.i("student_id") == s.i("id") && it.s("status") == "pending" }.forEach { st ->
                        st.put("status", "absent").put("absence_reason", reason).put("absence_id", a.i("id")); event(u, t, "absence", "Ausência informada", "${s.s("name")}: $reason", s.i("id"))
                    }
                }
                notify(staffOf(s.i("company_id")), "Nova ausência", "${s.s("name")} não irá em ${LocalDate.parse(day).format(br)}: $reason.", "absence"); saved(a)
            }
            "delete_absence" -> {
                val a = absences.byId(id) ?: fail("Ausência não encontrada.", "not_found"); absences.remove(a)
                trips.filter { it.s("status") != "completed" }.flatMap { stops(it) }.filter { it.i("absence_id") == id && it.s("status") == "absent" }
                    .forEach { it.put("status", "pending"); it.remove("absence_reason"); it.remove("absence_id") }
                val s = students.byId(a.i("student_id"))!!
                notify(staffOf(s.i("company_id")), "Ausência cancelada", "${s.s("name")} irá em ${LocalDate.parse(a.s("date")).format(br)}.", "absence"); ok
            }
            "save_receiver" -> { need(d.s("document").isNotEmpty(), "Informe o documento.", "document_required"); saved(save(receivers, "student_id", "name", "document", "phone", "relation")) }
            "delete_receiver" -> { receivers.removeAll { it.i("id") == id }; ok }
            else -> fail("Ação desconhecida: $name", "unknown_action", 404)
        }
    }

    // ---- seed ----
    @Synchronized fun seed() {
        listOf(users, companies, vehicles, schools, students, routes, trips, events, notifications, invoices, absences, receivers).forEach { it.clear() }
        passwords.clear(); tokens.clear(); resets.clear(); codes.clear(); photos.clear(); seq = 0; demoMode = false
        val day = today(); val off = now().offset
        val cid = addCompany("Transportes Exemplo", "(11) 4000-1234", "Rua das Acácias, 120 - Vila Mariana, São Paulo - SP", "TEX482").i("id")
        fun person(name: String, mail: String, phone: String, role: String, manager: Boolean = false) =
            addUser(j("name" to name, "email" to "$mail@taltetia.test", "phone" to "(11) 9$phone", "password" to "Senha12345678A"), role, if (role == "guardian") 0 else cid, manager)
        val gestor = person("Ana Gestora", "gestor", "8888-1001", "transporter", true); val driver = person("Carlos Motorista", "motorista", "8888-1002", "driver")
        val maria = person("Maria Souza", "maria", "7777-2001", "guardian"); val joao = person("João Lima", "joao", "7777-2002", "guardian")
        fun school(name: String, address: String, lat: Double, lng: Double) = j("id" to nextId(), "company_id" to cid, "name" to name, "address" to "$address, São Paulo - SP", "latitude" to lat, "longitude" to lng).also { schools += it }.i("id")
        val flores = school("Escola Estadual Jardim das Flores", "Rua Domingos de Morais, 2187 - Vila Mariana", -23.5897, -46.6350)
        val horizonte = school("Colégio Horizonte", "Av. Paulista, 1578 - Bela Vista", -23.5614, -46.6559)
        fun kid(name: String, grade: String, birth: String, school: Int, g: JSONObject, address: String, lat: Double, lng: Double, code: String) = j("id" to nextId(), "company_id" to cid,
            "name" to name, "grade" to "$grade ano", "birth_date" to birth, "school_id" to school, "guardian_ids" to arr(listOf(g.i("id"))), "emergency_phone" to g.s("phone"),
            "pickup_address" to "$address, São Paulo - SP", "dropoff_address" to "$address, São Paulo - SP", "latitude" to lat, "longitude" to lng, "delivery_code" to code).also { students += it }.i("id")
        val lucas = kid("Lucas Souza", "3º", "2016-04-12", flores, maria, "Rua Vergueiro, 3185 - Vila Mariana", -23.5860, -46.6372, "1234")
        val beatriz = kid("Beatriz Souza", "1º", "2018-09-03", flores, maria, "Rua Joaquim Távora, 1020 - Vila Mariana", -23.5928, -46.6421, "2345")
        val pedro = kid("Pedro Lima", "5º", "2014-02-20", flores, joao, "Rua Santa Cruz, 850 - Vila Mariana", -23.5950, -46.6330, "3456")
        kid("Sofia Lima", "2º", "2017-07-15", horizonte, joao, "Rua Tutóia, 400 - Paraíso", -23.5745, -46.6480, "4567")
        fun vehicle(model: String, plate: String, capacity: Int, year: Int, color: String, driverId: Int, docUntil: LocalDate) = j("id" to nextId(), "company_id" to cid, "model" to model,
            "plate" to plate, "capacity" to capacity, "year" to year, "color" to color, "driver_user_id" to driverId, "status" to "active",
            "documents" to arr(listOf(j("name" to "CRLV", "valid_until" to docUntil.toString())))).also { vehicles += it }.i("id")
        val sprinter = vehicle("Mercedes-Benz Sprinter", "ABC1D23", 15, 2021, "Branca", driver.i("id"), day.plusMonths(8))
        vehicle("Renault Master", "EFG4H56", 12, 2019, "Amarela", gestor.i("id"), day.plusDays(20))
        fun route(type: String, start: String, vararg kids: Int) = routes.add(j("id" to nextId(), "company_id" to cid, "name" to "${if (type == "ida") "Ida" else "Retorno"} — Jardim das Flores",
            "type" to type, "start_time" to start, "weekdays" to arr(1..7), "school_id" to flores, "vehicle_id" to sprinter, "driver_user_id" to driver.i("id"), "is_active" to true,
            "valid_from" to day.minusMonths(1).toString(), "student_ids" to arr(kids.toList())))
        route("ida", "06:40", beatriz, lucas, pedro); route("retorno", "12:30", pedro, lucas, beatriz)
        for (back in 3L downTo 1L) ensureTrips(day.minusDays(back)).forEach { t ->
            val start = OffsetDateTime.of(day.minusDays(back), LocalTime.parse(t.s("start_time")), off)
            t.put("status", "completed").put("started_at", iso(start)).put("finished_at", iso(start.plusMinutes(45)))
            stops(t).forEachIndexed { n, s -> s.put("status", "delivered").put("boarded_at", iso(start.plusMinutes(5L * n + 2))).put("delivered_at", iso(start.plusMinutes(if (t.s("type") == "ida") 40 else 5L * n + 12))) }
        }
        fun note(to: JSONObject, title: String, body: String, kind: String, daysAgo: Long, read: Boolean) { notify(listOf(to), title, body, kind)
            notifications.last().put("created_at", iso(now().minusDays(daysAgo))).put("read_at", if (read) iso(now().minusDays(daysAgo)) else JSONObject.NULL) }
        note(gestor, "Bem-vindo ao Taltetia", "Sua empresa está pronta: cadastre escolas, alunos, veículos e rotas.", "general", 5, true)
        note(gestor, "Documento do veículo vence em breve", "O CRLV do Renault Master (EFG4H56) vence em ${day.plusDays(20).format(br)}.", "general", 0, false)
        note(driver, "Nova viagem atribuída", "Você dirige as rotas Ida e Retorno — Jardim das Flores.", "general", 4, false)
        val month = DateTimeFormatter.ofPattern("MMMM 'de' yyyy", Locale("pt", "BR"))
        fun invoice(g: Int, what: String, amount: String, m: Long) = day.minusMonths(m).withDayOfMonth(1).let { first -> invoices += j("id" to nextId(), "company_id" to cid, "user_id" to g,
            "description" to "$what — ${first.format(month)}", "amount" to amount, "status" to if (m == 0L) "open" else "paid", "created_at" to iso(OffsetDateTime.of(first, LocalTime.NOON, off))) }
        for (m in 1L..2L) invoice(0, "Plano Gratuito", "0.00", m)
        listOf(maria, joao).forEach { g ->
            note(g, "Bem-vindo ao Taltetia", "Acompanhe a van e as entregas dos seus filhos por aqui.", "general", 5, true)
            note(g, "Viagem concluída", "A viagem Retorno — Jardim das Flores foi concluída ontem.", "delivery", 1, false)
            for (m in 0L..1L) invoice(g.i("id"), "Mensalidade do transporte escolar", "380.00", m)
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8787).apply { seed(); start() }
    println("[StubServer] servidor de teste em ${server.baseUrl} (contas em StubServer.kt)")
    CountDownLatch(1).await()
}
