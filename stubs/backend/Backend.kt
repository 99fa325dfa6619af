/**
 * Stand-in for the shop's backend server (the real one cannot be had), for tests and the desktop launcher.
 * In-memory, seeded from seed.json (resource "backend/seed.json"); it does the real work from its state
 * (accounts, tokens, sales, returns, voids, stock, day close), no canned answers. JSON over HTTP on 127.0.0.1.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Backend {
    private class Fail(val status: Int, message: String, val fields: Map<String, String>? = null) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")
    private class Req(val method: String, val parts: List<String>, val query: Map<String, String>, val body: String, val token: String?) {
        lateinit var me: Account
    }

    private class AppFile(val versionCode: Int, val versionName: String, val file: String, val bytes: ByteArray)
    private data class Account(val email: String, val password: String, val role: String, val pin: String, val shopId: Long)
    private class Shop(val id: Long, val name: String, val phone: String, val plan: String, var setupDone: Boolean,
        var stalled: String?, val owner: String = "", var setup: JSONObject? = null)
    private class Branch(val id: Long, val shopId: Long, val name: String, val kind: String, val caps: Map<String, Boolean>,
        val forReturn: List<String>, val voidReasons: List<String>, val categoriesMandatory: Boolean,
        val categories: Map<Long, String>)
    private data class Tier(val minQty: Int, val unitPrice: Double, val label: String?)
    private data class Movement(val time: String, val kind: String, val qty: Int, val reason: String?, val after: Int)
    private class Product(val id: Long, val branchId: Long, var name: String, var sku: String, var barcode: String?,
        var categoryId: Long?, var price: Double, var cost: Double, var stock: Int, var reorderAt: Int,
        var tiers: List<Tier> = emptyList(), val movements: MutableList<Movement> = mutableListOf())
    private class Line(val catalogueId: Long, val name: String, val qty: Int, val unitPrice: Double, var returned: Int = 0)
    private class Sale(val ref: String, val transactionRef: String, val branchId: Long, val date: LocalDate, val hhmm: String,
        val lines: List<Line>, val payments: List<Pair<String, Double>>, var voided: Boolean = false) {
        val total get() = money(lines.sumOf { it.qty * it.unitPrice })
        val time get() = "$date $hhmm"
    }
    private data class DayClose(val cash: Double, val bank: Double, val other: Double, val note: String?)

    private val lock = Any()
    private lateinit var plans: JSONArray
    private lateinit var app: AppFile
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val shops = linkedMapOf<Long, Shop>()
    private val branches = linkedMapOf<Long, Branch>()
    private val products = linkedMapOf<Long, Product>()
    private val sales = linkedMapOf<String, Sale>()
    private val dayCloses = mutableMapOf<Pair<Long, LocalDate>, DayClose>()
    private val returnsDone = mutableMapOf<String, Double>()
    private val forgot = mutableListOf<String>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var port = 0

    val baseUrl: String get() = "http://127.0.0.1:$port"
    val forgotRequests: List<String> get() = synchronized(lock) { forgot.toList() }

    init { load(JSONObject(readSeed())) }

    fun start(port: Int = 0): Int {
        check(server == null) { "Backend already started" }
        val p = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }.also { pool = it }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { serve(it) }; executor = p; start() }
        server = s
        return s.address.port.also { this.port = it }
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    private fun readSeed(): String =
        Backend::class.java.classLoader?.getResourceAsStream("backend/seed.json")?.use { it.readBytes().decodeToString() }
            ?: error("backend/seed.json is not on the classpath")

    private fun load(seed: JSONObject) {
        val a = seed.getJSONObject("app")
        app = AppFile(a.getInt("versionCode"), a.getString("versionName"), a.getString("file"), a.getString("content").toByteArray())
        plans = seed.getJSONArray("plans")
        val today = LocalDate.now()
        for (s in seed.list("shops")) {
            val shop = Shop(s.getLong("id"), s.getString("name"), s.getString("phone"), s.str("plan") ?: "", s.optBoolean("setupDone"), s.str("stalled"))
            shops[shop.id] = shop
            s.list("accounts").forEach {
                accounts += Account(it.getString("email").lowercase(), it.getString("password"), it.getString("role"), it.getString("pin"), shop.id)
            }
            for (b in s.list("branches")) {
                val caps = b.getJSONObject("caps"); val reasons = b.getJSONObject("reasons")
                val branch = Branch(b.getLong("id"), shop.id, b.getString("name"), b.getString("kind"), CAPS.associateWith { caps.optBoolean(it) },
                    reasons.getJSONArray("forReturn").strings(), reasons.getJSONArray("void").strings(),
                    b.optJSONObject("settings")?.optBoolean("categoriesMandatory") ?: false,
                    b.list("categories").associate { it.getLong("id") to it.getString("name") })
                branches[branch.id] = branch
                for (p in b.list("products")) {
                    products[p.getLong("id")] = Product(p.getLong("id"), branch.id, p.getString("name"), p.getString("sku"), p.str("barcode"),
                        p.num("categoryId")?.toLong(), p.getDouble("price"), p.getDouble("cost"), p.getInt("stock"), p.optInt("reorderAt"),
                        tiersOf(p.list("tiers")))
                }
                for (x in b.list("sales")) {
                    val lines = x.list("lines").map {
                        Line(it.getLong("catalogueId"), it.getString("name"), it.getInt("qty"), it.getDouble("unitPrice"), it.optInt("returned"))
                    }
                    val pays = x.list("payments").map { it.getString("method") to it.getDouble("amount") }
                    sales[x.getString("ref")] = Sale(x.getString("ref"), x.getString("transactionRef"), branch.id,
                        today.minusDays(x.optLong("daysAgo")), x.getString("time"), lines, pays, x.optBoolean("voided"))
                }
            }
        }
    }

    private fun tiersOf(a: List<JSONObject>): List<Tier> = a.map { t ->
        val min = t.num("minQty") ?: 0.0; val price = t.num("unitPrice") ?: 0.0
        if (min < 1 || min != Math.floor(min) || price <= 0) bad("Each break needs a quantity of 1 or more and a price above 0.")
        Tier(min.toInt(), price, t.str("label"))
    }.sortedBy { it.minQty }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.use { it.readBytes().decodeToString() }
            val auth = ex.requestHeaders.getFirst("Authorization")?.trim().orEmpty()
            val token = if (auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim() else null
            val q = Req(ex.requestMethod, ex.requestURI.path.split('/').filter { it.isNotEmpty() }, query(ex.requestURI.rawQuery), body, token)
            synchronized(lock) { dispatch(q) }
        } catch (f: Fail) {
            val o = obj("message" to f.message)
            f.fields?.let { fs -> o.put("fields", JSONObject().apply { fs.forEach { (k, v) -> put(k, v) } }) }
            Reply(f.status, o.toString().toByteArray())
        } catch (t: Throwable) {
            Reply(500, obj("message" to "The server failed: $t").toString().toByteArray())
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        } catch (_: Exception) {
        } finally { ex.close() }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    private val routes: List<Triple<String, List<String>, (Req) -> Any>> = listOf(
        route("GET /plans") { plans },
        route("POST /register", ::register),
        route("POST /signin", ::signin),
        route("POST /forgot", ::forgotPassword),
        route("GET /session") { q ->
            val me = q.me; val shop = shops.getValue(me.shopId)
            obj("role" to me.role, "setupDone" to shop.setupDone, "stalled" to shop.stalled, "organisation" to org(shop),
                "branchId" to branches.values.firstOrNull { it.shopId == shop.id }?.id)
        },
        route("GET /organisation") { org(shops.getValue(it.me.shopId)) },
        route("POST /setup", ::setup),
        route("GET /branches") { q -> arr(branches.values.filter { it.shopId == q.me.shopId }.map(::branchJson)) },
        route("GET /sales", ::listSales),
        route("GET /sales/*") { q -> saleJson(saleFor(q.parts[1], q.me)) },
        route("POST /sales/*/void", ::void),
        route("POST /returns", ::returns),
        route("GET /dayclose") { q ->
            val b = branchFor(q.query["branch"], q.me); val date = date(q.query["date"])
            val dc = dayCloses[b.id to date] ?: bad("Nothing recorded for that day.", 404)
            obj("date" to date.toString(), "cash" to dc.cash, "bank" to dc.bank, "other" to dc.other, "note" to dc.note, "takings" to takings(b.id, date))
        },
        route("POST /dayclose") { q ->
            val o = q.obj(); val b = branchFor(o.str("branch"), q.me); val date = date(o.str("date"))
            dayCloses[b.id to date] = DayClose(o.num("cash") ?: 0.0, o.num("bank") ?: 0.0, o.num("other") ?: 0.0, o.str("note"))
            JSONObject()
        },
        route("GET /products") { q -> val b = branchFor(q.query["branch"], q.me); arr(products.values.filter { it.branchId == b.id }.map(::productJson)) },
        route("POST /products", ::saveProduct),
        route("PUT /products/*/tiers") { q ->
            val p = productFor(q.parts[1], q.me)
            val sent = try { JSONArray(q.body) } catch (e: Exception) { bad("That is not a JSON list.") }
            val tiers = tiersOf(sent.objs())
            if (tiers.map { it.minQty }.toSet().size != tiers.size) bad("Two breaks start at the same quantity.")
            p.tiers = tiers
            productJson(p)
        },
        route("POST /products/*/stock", ::stock),
        route("GET /products/*/movements") { q ->
            arr(productFor(q.parts[1], q.me).movements.map {
                obj("time" to it.time, "kind" to it.kind, "qty" to it.qty, "reason" to it.reason, "after" to it.after)
            })
        },
        route("GET /app/version") {
            val sha = MessageDigest.getInstance("SHA-256").digest(app.bytes).joinToString("") { "%02x".format(it) }
            obj("versionCode" to app.versionCode, "versionName" to app.versionName, "url" to "$baseUrl/app/download/${app.file}", "sha256" to sha)
        },
        route("GET /app/download/*") { q ->
            if (q.parts[2] != app.file) bad("No such file.", 404)
            Reply(200, app.bytes, "application/vnd.android.package-archive")
        },
    )

    private fun route(spec: String, h: (Req) -> Any) = Triple(spec.substringBefore(' '), spec.substringAfter(' ').trim('/').split('/'), h)

    private fun dispatch(q: Req): Reply {
        val (_, _, handler) = routes.firstOrNull { (m, p, _) ->
            m == q.method && p.size == q.parts.size && p.indices.all { p[it] == "*" || p[it] == q.parts[it] }
        } ?: bad("No such call: ${q.method} /${q.parts.joinToString("/")}", 404)
        if (q.parts.firstOrNull() !in PUBLIC) q.me = q.token?.let { tokens[it] } ?: bad("Please sign in again.", 401)
        return handler(q).let { it as? Reply ?: Reply(200, it.toString().toByteArray()) }
    }

    private fun Req.obj(): JSONObject =
        if (body.isBlank()) JSONObject() else try { JSONObject(body) } catch (e: Exception) { bad("That is not JSON.") }

    private fun register(q: Req): Any {
        val o = q.obj(); val email = o.str("email")?.trim().orEmpty(); val password = o.str("password").orEmpty()
        fieldsOk(buildMap {
            if (!EMAIL.matches(email)) put("email", "That does not look like an email address.")
            else if (accounts.any { it.email == email.lowercase() }) put("email", "That email already has a shop.")
            if (password.length < 6) put("password", "Use at least 6 characters.")
            if (o.str("shopName").isNullOrBlank()) put("shopName", "Give the shop's name.")
            if (o.str("ownerName").isNullOrBlank()) put("ownerName", "Give your name.")
        })
        val plan = o.str("plan")?.trim().orEmpty()
        val shop = Shop((shops.keys.maxOrNull() ?: 0) + 1, o.str("shopName")!!.trim(), o.str("phone")?.trim().orEmpty(), plan, false, null, o.str("ownerName")!!.trim())
        shops[shop.id] = shop
        accounts += Account(email.lowercase(), password, "ADMIN", "0000", shop.id)
        val id = (branches.keys.maxOrNull() ?: 0) + 1
        branches[id] = Branch(id, shop.id, "Main", "Shop", CAPS.associateWith { it == "cash" || it == "sellsProducts" },
            listOf("Damaged", "Wrong item", "Changed mind"), listOf("Rung up twice", "Wrong amount", "Customer left"), false, emptyMap())
        return obj("message" to "${shop.name} is registered. Sign in with $email to set it up.")
    }

    private fun signin(q: Req): Any {
        val o = q.obj(); val email = o.str("email")?.trim()?.lowercase().orEmpty()
        val me = accounts.find { it.email == email && it.password == o.str("password") } ?: bad("That email and password do not match.", 401)
        val token = UUID.randomUUID().toString().also { tokens[it] = me }
        val shop = shops.getValue(me.shopId)
        return obj("token" to token, "role" to me.role, "setupDone" to shop.setupDone, "stalled" to shop.stalled)
    }

    private fun forgotPassword(q: Req): Any {
        val email = q.obj().str("email")?.trim().orEmpty()
        if (!EMAIL.matches(email)) bad("That does not look like an email address.")
        if (accounts.none { it.email == email.lowercase() }) bad("No shop uses that email.", 404)
        forgot += email
        return obj("message" to "We have sent a reset link to $email.")
    }

    private fun setup(q: Req): Any {
        val me = q.me; val o = q.obj()
        if (me.role != "ADMIN") bad("Only an owner can set up the shop.", 403)
        fieldsOk(buildMap {
            if (o.str("phone").isNullOrBlank()) put("phone", "Give a phone number.")
            if (o.optBoolean("mpesaOn") && o.str("shortCode").isNullOrBlank()) put("shortCode", "M-Pesa needs the short code.")
        })
        val shop = shops.getValue(me.shopId)
        shop.setup = o // shortCode, passkey, consumerKey, mpesaOn, phone, first, second, third
        shop.setupDone = true
        return JSONObject()
    }

    private fun listSales(q: Req): Any {
        val b = branchFor(q.query["branch"], q.me)
        val (from, to) = listOf("from", "to").map { q.query[it]?.ifBlank { null }?.let(::date) }
        val list = sales.values.filter { it.branchId == b.id && (from == null || it.date >= from) && (to == null || it.date <= to) }
            .sortedByDescending { it.time }
        return obj("total" to money(list.filter { !it.voided }.sumOf { it.total }),
            "sales" to arr(list.map { obj("ref" to it.ref, "total" to it.total, "time" to it.time, "items" to it.lines.sumOf { l -> l.qty }, "voided" to it.voided) }))
    }

    private fun void(q: Req): Any {
        val me = q.me; val sale = saleFor(q.parts[1], me)
        if (me.role != "ADMIN") bad("Only an owner can void a sale.", 403)
        if (sale.voided) bad("That sale is already void.", 409)
        val reason = q.obj().str("reason")
        if (reason == null || reason !in branches.getValue(sale.branchId).voidReasons) bad("Pick one of the reasons for voiding.")
        sale.voided = true
        for (l in sale.lines) products[l.catalogueId]?.takeIf { it.branchId == sale.branchId && l.qty > l.returned }
            ?.let { move(it, "voided", l.qty - l.returned, reason) }
        return JSONObject()
    }

    private fun returns(q: Req): Any {
        val me = q.me; val o = q.obj()
        val key = o.str("idempotencyKey")?.takeIf { it.isNotBlank() }?.let { "${me.shopId}/$it" }
        key?.let { returnsDone[it] }?.let { return obj("refund" to it) }
        val ref = o.str("transactionRef")
        val sale = sales.values.find { it.transactionRef == ref && me.owns(it.branchId) } ?: bad("No sale with that reference.", 404)
        if (o.str("pin") != me.pin) bad("That PIN is not right.", 403)
        if (sale.voided) bad("That sale is void.", 409)
        val asked = linkedMapOf<Line, Pair<Double, String?>>() // one item twice: quantities add up
        for (x in o.list("lines")) {
            val line = sale.lines.find { it.catalogueId == x.num("catalogueId")?.toLong() } ?: bad("That item is not on this sale.")
            asked[line] = ((asked[line]?.first ?: 0.0) + (x.num("qty") ?: 0.0)) to x.str("reason")
        }
        if (asked.isEmpty()) bad("Nothing to return.")
        for ((line, a) in asked) {
            val left = line.qty - line.returned
            if (a.first <= 0 || a.first > left || a.first != Math.floor(a.first)) bad("Only $left of ${line.name} can still come back.")
        }
        val refund = money(asked.entries.sumOf { (line, a) ->
            line.returned += a.first.toInt()
            products[line.catalogueId]?.takeIf { it.branchId == sale.branchId }?.let { move(it, "returned", a.first.toInt(), a.second) }
            a.first * line.unitPrice
        })
        key?.let { returnsDone[it] = refund }
        return obj("refund" to refund)
    }

    private fun saveProduct(q: Req): Any {
        val o = q.obj(); val b = branchFor(o.str("branch"), q.me)
        val old = o.num("id")?.toLong()?.takeIf { it > 0 }?.let { productFor("$it", q.me) }?.also { if (it.branchId != b.id) bad("No product with that id.", 404) }
        val name = o.str("name")?.trim().orEmpty(); val price = o.num("price") ?: 0.0; val cost = o.num("cost") ?: 0.0
        val cat = o.num("categoryId")?.toLong(); val stock = o.num("stock") ?: 0.0
        fieldsOk(buildMap {
            if (name.isBlank()) put("name", "Give the product a name.")
            if (price <= 0) put("price", "Give a price above 0.")
            if (cost < 0) put("cost", "The cost cannot be below 0.")
            if (cat == null && b.categoriesMandatory) put("categoryId", "Pick a category.")
            if (cat != null && cat !in b.categories) put("categoryId", "That category is not in this branch.")
            if (old == null && stock < 0) put("stock", "Stock cannot be below 0.")
        })
        val p = old ?: Product((products.keys.maxOrNull() ?: 0) + 1, b.id, name, "", null, null, 0.0, 0.0, stock.toInt(), 0).also { products[it.id] = it }
        p.name = name; p.price = price; p.cost = cost; p.categoryId = cat; p.reorderAt = o.num("reorderAt")?.toInt() ?: 0
        p.barcode = o.str("barcode")?.trim()?.ifEmpty { null }
        p.sku = o.str("sku")?.trim()?.ifEmpty { null } ?: p.barcode ?: "P${p.id}"
        return productJson(p)
    }

    private fun stock(q: Req): Any {
        val p = productFor(q.parts[1], q.me); val o = q.obj()
        val qty = o.num("qty") ?: bad("Give a quantity."); val reason = o.str("reason")?.trim()?.takeIf { it.isNotEmpty() }
        if (qty != Math.floor(qty)) bad("Stock is counted in whole units.")
        when (o.str("kind")) {
            "received" -> if (qty > 0) move(p, "received", qty.toInt(), reason) else bad("Received stock must be more than 0.")
            "count" -> if (qty < 0) bad("A count cannot be below 0.") else if (reason == null) bad("A count needs a reason.")
                else move(p, "count", qty.toInt() - p.stock, reason)
            else -> bad("Stock changes are \"received\" or \"count\".")
        }
        return productJson(p)
    }

    private fun bad(m: String, status: Int = 400): Nothing = throw Fail(status, m)
    private fun fieldsOk(f: Map<String, String>) { if (f.isNotEmpty()) throw Fail(400, "Please check the fields marked.", f) }

    private fun move(p: Product, kind: String, change: Int, reason: String?) {
        p.stock += change
        p.movements.add(0, Movement(LocalDateTime.now().format(MINUTE), kind, change, reason, p.stock))
    }

    private fun takings(branchId: Long, date: LocalDate) =
        money(sales.values.filter { it.branchId == branchId && it.date == date && !it.voided }.sumOf { it.total })

    private fun Account.owns(branchId: Long) = branches[branchId]?.shopId == shopId
    private fun branchFor(id: String?, me: Account): Branch = branches[id?.trim()?.toDoubleOrNull()?.toLong() ?: bad("Which branch?")]
        ?.takeIf { it.shopId == me.shopId } ?: bad("No branch with that id.", 404)

    private fun saleFor(ref: String, me: Account) =
        sales[ref]?.takeIf { me.owns(it.branchId) } ?: bad("No sale with that reference.", 404)

    private fun productFor(id: String, me: Account) =
        id.toDoubleOrNull()?.toLong()?.let { products[it] }?.takeIf { me.owns(it.branchId) }
            ?: bad("No product with that id.", 404)

    private fun date(s: String?): LocalDate =
        s?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() } ?: bad("Give a date written yyyy-MM-dd.")

    private fun org(s: Shop) = obj("name" to s.name, "phone" to s.phone)

    private fun branchJson(b: Branch) = obj("id" to b.id, "name" to b.name, "kind" to b.kind, "takenToday" to takings(b.id, LocalDate.now()),
        "caps" to JSONObject().apply { b.caps.forEach { (k, v) -> put(k, v) } },
        "reasons" to obj("forReturn" to arr(b.forReturn), "void" to arr(b.voidReasons)),
        "settings" to obj("categoriesMandatory" to b.categoriesMandatory),
        "categories" to arr(b.categories.map { (id, name) -> obj("id" to id, "name" to name) }))

    private fun saleJson(s: Sale) = obj("ref" to s.ref, "transactionRef" to s.transactionRef, "time" to s.time, "total" to s.total, "voided" to s.voided,
        "lines" to arr(s.lines.map { obj("catalogueId" to it.catalogueId, "name" to it.name, "qty" to it.qty, "unitPrice" to it.unitPrice, "returned" to it.returned) }),
        "payments" to arr(s.payments.map { (m, a) -> obj("method" to m, "amount" to a) }))

    private fun productJson(p: Product) = obj("id" to p.id, "name" to p.name, "sku" to p.sku, "barcode" to p.barcode, "categoryId" to p.categoryId,
        "category" to p.categoryId?.let { branches[p.branchId]?.categories?.get(it) }, "price" to p.price, "cost" to p.cost,
        "stock" to p.stock, "reorderAt" to p.reorderAt,
        "tiers" to arr(p.tiers.map { obj("minQty" to it.minQty, "unitPrice" to it.unitPrice, "label" to it.label) }))

    private companion object {
        val CAPS = listOf("sellsProducts", "mobileMoney", "credits", "usesPriceTiers", "cash", "card", "bankTransfer")
        val PUBLIC = setOf("plans", "register", "signin", "forgot", "app")
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val MINUTE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        fun money(x: Double) = Math.round(x * 100) / 100.0
        fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
        fun arr(items: List<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }
        fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
        fun JSONObject.list(k: String) = (optJSONArray(k) ?: JSONArray()).objs()
        fun JSONArray.strings() = (0 until length()).map { getString(it) }
        fun JSONObject.str(k: String): String? = if (isNull(k)) null else get(k).toString()
        fun JSONObject.num(k: String): Double? =
            if (isNull(k)) null else ((get(k) as? Number)?.toDouble() ?: get(k).toString().trim().toDoubleOrNull())?.takeIf { it.isFinite() }
    }
}
