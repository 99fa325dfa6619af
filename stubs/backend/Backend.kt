/**
 * Stand-in for the shop's backend server (the real one cannot be had), for tests and the desktop launcher.
 * In-memory, seeded from seed.json (classpath resource "backend/seed.json"), it does the real work from its
 * state: accounts and tokens, shops and setup, sales, returns, voids, stock and movements, day close.
 * No canned answers. Serves the API table as JSON over HTTP on 127.0.0.1.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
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
        var me: Account? = null
    }

    private data class Plan(val code: String, val name: String, val price: Double, val summary: String)
    private data class AppFile(val versionCode: Int, val versionName: String, val file: String, val bytes: ByteArray)
    private data class Account(val email: String, val password: String, val role: String, val pin: String, val shopId: Long)
    private data class Shop(val id: Long, val name: String, val phone: String, val plan: String, var setupDone: Boolean,
                            var stalled: String?, val owner: String = "", val setup: MutableMap<String, Any?> = linkedMapOf())
    private data class Branch(val id: Long, val shopId: Long, val name: String, val kind: String, val caps: Map<String, Boolean>,
                              val forReturn: List<String>, val voidReasons: List<String>, val categoriesMandatory: Boolean,
                              val categories: Map<Long, String>)
    private data class Tier(val minQty: Int, val unitPrice: Double, val label: String?)
    private data class Movement(val time: String, val kind: String, val qty: Int, val reason: String?, val after: Int)
    private data class Product(val id: Long, val branchId: Long, var name: String, var sku: String, var barcode: String?,
                               var categoryId: Long?, var price: Double, var cost: Double, var stock: Int, var reorderAt: Int,
                               var tiers: List<Tier> = emptyList(), val movements: MutableList<Movement> = mutableListOf())
    private class Line(val catalogueId: Long, val name: String, val qty: Int, val unitPrice: Double, var returned: Int = 0)
    private data class Sale(val ref: String, val transactionRef: String, val branchId: Long, val date: LocalDate, val hhmm: String,
                            val lines: List<Line>, val payments: List<Pair<String, Double>>, var voided: Boolean = false,
                            var voidReason: String? = null) {
        val total get() = money(lines.sumOf { it.qty * it.unitPrice })
        val time get() = "$date $hhmm"
    }
    private data class DayClose(val cash: Double, val bank: Double, val other: Double, val note: String?)

    private val lock = Any()
    private val plans = mutableListOf<Plan>()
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
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.createContext("/") { serve(it) }
        s.executor = p
        s.start()
        server = s; pool = p
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    // ---- seed ----

    private fun readSeed(): String =
        Backend::class.java.classLoader?.getResourceAsStream("backend/seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: File("stubs/backend/seed.json").takeIf { it.isFile }?.readText()
            ?: error("backend/seed.json is not on the classpath")

    private fun load(seed: JSONObject) {
        val a = seed.getJSONObject("app")
        app = AppFile(a.getInt("versionCode"), a.getString("versionName"), a.getString("file"), a.getString("content").toByteArray(Charsets.UTF_8))
        seed.getJSONArray("plans").objs().forEach { plans += Plan(it.getString("code"), it.getString("name"), it.getDouble("price"), it.getString("summary")) }
        val today = LocalDate.now()
        for (s in seed.getJSONArray("shops").objs()) {
            val shop = Shop(s.getLong("id"), s.getString("name"), s.getString("phone"), s.str("plan") ?: "", s.optBoolean("setupDone"), s.str("stalled"))
            shops[shop.id] = shop
            s.getJSONArray("accounts").objs().forEach {
                accounts += Account(it.getString("email").lowercase(), it.getString("password"), it.getString("role"), it.getString("pin"), shop.id)
            }
            for (b in s.getJSONArray("branches").objs()) {
                val caps = b.getJSONObject("caps"); val reasons = b.getJSONObject("reasons")
                val branch = Branch(b.getLong("id"), shop.id, b.getString("name"), b.getString("kind"), CAPS.associateWith { caps.optBoolean(it) },
                    reasons.getJSONArray("forReturn").strings(), reasons.getJSONArray("void").strings(),
                    b.optJSONObject("settings")?.optBoolean("categoriesMandatory") ?: false,
                    (b.optJSONArray("categories") ?: JSONArray()).objs().associate { it.getLong("id") to it.getString("name") })
                branches[branch.id] = branch
                for (p in (b.optJSONArray("products") ?: JSONArray()).objs()) {
                    products[p.getLong("id")] = Product(p.getLong("id"), branch.id, p.getString("name"), p.getString("sku"), p.str("barcode"),
                        p.num("categoryId")?.toLong(), p.getDouble("price"), p.getDouble("cost"), p.getInt("stock"), p.optInt("reorderAt"),
                        tiersOf(p.optJSONArray("tiers") ?: JSONArray()))
                }
                for (x in (b.optJSONArray("sales") ?: JSONArray()).objs()) {
                    val lines = x.getJSONArray("lines").objs().map {
                        Line(it.getLong("catalogueId"), it.getString("name"), it.getInt("qty"), it.getDouble("unitPrice"), it.optInt("returned"))
                    }
                    val pays = x.getJSONArray("payments").objs().map { it.getString("method") to it.getDouble("amount") }
                    sales[x.getString("ref")] = Sale(x.getString("ref"), x.getString("transactionRef"), branch.id,
                        today.minusDays(x.optLong("daysAgo")), x.getString("time"), lines, pays, x.optBoolean("voided"))
                }
            }
        }
    }

    private fun tiersOf(a: JSONArray): List<Tier> = a.objs().map { t ->
        val min = t.num("minQty") ?: throw Fail(400, "Each break needs a quantity.")
        val price = t.num("unitPrice") ?: throw Fail(400, "Each break needs a price.")
        if (min < 1 || min != Math.floor(min)) throw Fail(400, "A break starts at a whole quantity of 1 or more.")
        if (price <= 0) throw Fail(400, "A break's price must be above 0.")
        Tier(min.toInt(), price, t.str("label"))
    }.sortedBy { it.minQty }

    // ---- http ----

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val auth = ex.requestHeaders.getFirst("Authorization")?.trim()
            val token = if (auth != null && auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim() else null
            val q = Req(ex.requestMethod.uppercase(), ex.requestURI.path.split('/').filter { it.isNotEmpty() },
                query(ex.requestURI.rawQuery), body, token)
            synchronized(lock) { dispatch(q) }
        } catch (f: Fail) {
            val o = obj("message" to f.message)
            f.fields?.let { fs -> o.put("fields", JSONObject().apply { fs.forEach { (k, v) -> put(k, v) } }) }
            Reply(f.status, o.toString().toByteArray())
        } catch (t: Throwable) {
            Reply(500, obj("message" to "The server failed: ${t.message ?: t.javaClass.simpleName}").toString().toByteArray())
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        } catch (_: Exception) {
        } finally {
            ex.close()
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('='); val v = it.substringAfter('=', "")
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private val routes: List<Triple<String, List<String>, (Req) -> Any>> = listOf(
        route("GET /plans") { arr(plans.map { obj("code" to it.code, "name" to it.name, "price" to it.price, "summary" to it.summary) }) },
        route("POST /register", ::register),
        route("POST /signin", ::signin),
        route("POST /forgot", ::forgotPassword),
        route("GET /session") { q ->
            val me = q.me!!; val shop = shops.getValue(me.shopId)
            obj("role" to me.role, "setupDone" to shop.setupDone, "stalled" to shop.stalled, "organisation" to org(shop),
                "branchId" to branches.values.firstOrNull { it.shopId == shop.id }?.id)
        },
        route("GET /organisation") { org(shops.getValue(it.me!!.shopId)) },
        route("POST /setup", ::setup),
        route("GET /branches") { q -> arr(branches.values.filter { it.shopId == q.me!!.shopId }.map(::branchJson)) },
        route("GET /sales", ::listSales),
        route("GET /sales/*") { q -> saleJson(saleFor(q.parts[1], q.me!!)) },
        route("POST /sales/*/void", ::void),
        route("POST /returns", ::returns),
        route("GET /dayclose") { q ->
            val b = branchFor(q.query["branch"], q.me!!); val date = date(q.query["date"])
            val dc = dayCloses[b.id to date] ?: throw Fail(404, "Nothing recorded for that day.")
            obj("date" to date.toString(), "cash" to dc.cash, "bank" to dc.bank, "other" to dc.other, "note" to dc.note, "takings" to takings(b.id, date))
        },
        route("POST /dayclose") { q ->
            val o = q.obj(); val b = branchFor(o.str("branch"), q.me!!); val date = date(o.str("date"))
            val dc = DayClose(o.num("cash") ?: 0.0, o.num("bank") ?: 0.0, o.num("other") ?: 0.0, o.str("note"))
            if (dc.cash < 0 || dc.bank < 0 || dc.other < 0) throw Fail(400, "Amounts cannot be below 0.")
            dayCloses[b.id to date] = dc
            JSONObject()
        },
        route("GET /products") { q -> val b = branchFor(q.query["branch"], q.me!!); arr(products.values.filter { it.branchId == b.id }.map(::productJson)) },
        route("POST /products", ::saveProduct),
        route("PUT /products/*/tiers") { q ->
            val p = productFor(q.parts[1], q.me!!)
            val arr = try { JSONArray(q.body) } catch (e: Exception) { throw Fail(400, "That is not a JSON list.") }
            val tiers = tiersOf(arr)
            if (tiers.map { it.minQty }.toSet().size != tiers.size) throw Fail(400, "Two breaks start at the same quantity.")
            p.tiers = tiers
            productJson(p)
        },
        route("POST /products/*/stock", ::stock),
        route("GET /products/*/movements") { q ->
            arr(productFor(q.parts[1], q.me!!).movements.map {
                obj("time" to it.time, "kind" to it.kind, "qty" to it.qty, "reason" to it.reason, "after" to it.after)
            })
        },
        route("GET /app/version") {
            val sha = MessageDigest.getInstance("SHA-256").digest(app.bytes).joinToString("") { "%02x".format(it) }
            obj("versionCode" to app.versionCode, "versionName" to app.versionName, "url" to "$baseUrl/app/download/${app.file}", "sha256" to sha)
        },
        route("GET /app/download/*") { q ->
            if (q.parts[2] != app.file) throw Fail(404, "No such file.")
            Reply(200, app.bytes, "application/vnd.android.package-archive")
        },
    )

    private fun route(spec: String, h: (Req) -> Any) = Triple(spec.substringBefore(' '), spec.substringAfter(' ').trim('/').split('/'), h)

    private fun dispatch(q: Req): Reply {
        val (_, _, handler) = routes.firstOrNull { (m, p, _) ->
            m == q.method && p.size == q.parts.size && p.indices.all { p[it] == "*" || p[it] == q.parts[it] }
        } ?: throw Fail(404, "No such call: ${q.method} /${q.parts.joinToString("/")}")
        if (q.parts.firstOrNull() !in PUBLIC) q.me = q.token?.let { tokens[it] } ?: throw Fail(401, "Please sign in again.")
        return when (val r = handler(q)) {
            is Reply -> r
            else -> Reply(200, r.toString().toByteArray())
        }
    }

    private fun Req.obj(): JSONObject =
        if (body.isBlank()) JSONObject() else try { JSONObject(body) } catch (e: Exception) { throw Fail(400, "That is not JSON.") }

    // ---- handlers ----

    private fun register(q: Req): Any {
        val o = q.obj(); val email = o.str("email")?.trim().orEmpty(); val password = o.str("password").orEmpty()
        val fields = linkedMapOf<String, String>()
        if (!EMAIL.matches(email)) fields["email"] = "That does not look like an email address."
        else if (accounts.any { it.email == email.lowercase() }) fields["email"] = "That email already has a shop."
        if (password.length < 6) fields["password"] = "Use at least 6 characters."
        if (o.str("shopName").isNullOrBlank()) fields["shopName"] = "Give the shop's name."
        if (o.str("ownerName").isNullOrBlank()) fields["ownerName"] = "Give your name."
        if (fields.isNotEmpty()) throw Fail(400, "Please check the fields marked.", fields)
        val plan = o.str("plan")?.trim().orEmpty()
        val shop = Shop((shops.keys.maxOrNull() ?: 0) + 1, o.str("shopName")!!.trim(), o.str("phone")?.trim().orEmpty(), plan, false, null, o.str("ownerName")!!.trim())
        shops[shop.id] = shop
        accounts += Account(email.lowercase(), password, "ADMIN", "0000", shop.id)
        val id = (branches.keys.maxOrNull() ?: 0) + 1
        val caps = CAPS.associateWith { it == "cash" || (it == "sellsProducts" && plan != "momo_booth") || (it == "mobileMoney" && plan != "shop") }
        branches[id] = Branch(id, shop.id, "Main", if (plan == "momo_booth") "Booth" else "Shop", caps,
            listOf("Damaged", "Wrong item", "Changed mind"), listOf("Rung up twice", "Wrong amount", "Customer left"), false, emptyMap())
        return obj("message" to "${shop.name} is registered. Sign in with $email to set it up.")
    }

    private fun signin(q: Req): Any {
        val o = q.obj(); val email = o.str("email")?.trim()?.lowercase().orEmpty()
        val me = accounts.find { it.email == email && it.password == o.str("password") } ?: throw Fail(401, "That email and password do not match.")
        val token = UUID.randomUUID().toString()
        tokens[token] = me
        val shop = shops.getValue(me.shopId)
        return obj("token" to token, "role" to me.role, "setupDone" to shop.setupDone, "stalled" to shop.stalled)
    }

    private fun forgotPassword(q: Req): Any {
        val email = q.obj().str("email")?.trim().orEmpty()
        if (!EMAIL.matches(email)) throw Fail(400, "That does not look like an email address.")
        if (accounts.none { it.email == email.lowercase() }) throw Fail(404, "No shop uses that email.")
        forgot += email
        return obj("message" to "We have sent a reset link to $email.")
    }

    private fun setup(q: Req): Any {
        val me = q.me!!; val o = q.obj()
        if (me.role != "ADMIN") throw Fail(403, "Only an owner can set up the shop.")
        val fields = linkedMapOf<String, String>()
        if (o.str("phone").isNullOrBlank()) fields["phone"] = "Give a phone number."
        if (o.optBoolean("mpesaOn") && o.str("shortCode").isNullOrBlank()) fields["shortCode"] = "M-Pesa needs the short code."
        if (fields.isNotEmpty()) throw Fail(400, "Please check the fields marked.", fields)
        val shop = shops.getValue(me.shopId)
        listOf("shortCode", "passkey", "consumerKey", "phone", "first", "second", "third").forEach { shop.setup[it] = o.str(it) }
        shop.setup["mpesaOn"] = o.optBoolean("mpesaOn")
        shop.setupDone = true
        return JSONObject()
    }

    private fun listSales(q: Req): Any {
        val b = branchFor(q.query["branch"], q.me!!)
        val from = q.query["from"]?.takeIf { it.isNotBlank() }?.let(::date)
        val to = q.query["to"]?.takeIf { it.isNotBlank() }?.let(::date)
        val list = sales.values.filter { it.branchId == b.id && (from == null || it.date >= from) && (to == null || it.date <= to) }
            .sortedByDescending { it.time }
        return obj("total" to money(list.filter { !it.voided }.sumOf { it.total }),
            "sales" to arr(list.map { obj("ref" to it.ref, "total" to it.total, "time" to it.time, "items" to it.lines.sumOf { l -> l.qty }, "voided" to it.voided) }))
    }

    private fun void(q: Req): Any {
        val me = q.me!!; val sale = saleFor(q.parts[1], me)
        if (me.role != "ADMIN") throw Fail(403, "Only an owner can void a sale.")
        if (sale.voided) throw Fail(409, "That sale is already void.")
        val reason = q.obj().str("reason")
        if (reason == null || reason !in branches.getValue(sale.branchId).voidReasons) throw Fail(400, "Pick one of the reasons for voiding.")
        sale.voided = true; sale.voidReason = reason
        for (l in sale.lines) products[l.catalogueId]?.takeIf { it.branchId == sale.branchId && l.qty > l.returned }
            ?.let { move(it, "voided", l.qty - l.returned, reason) }
        return JSONObject()
    }

    private fun returns(q: Req): Any {
        val me = q.me!!; val o = q.obj()
        val key = o.str("idempotencyKey")?.takeIf { it.isNotBlank() }?.let { "${me.shopId}/$it" }
        key?.let { returnsDone[it] }?.let { return obj("refund" to it) }
        val ref = o.str("transactionRef")
        val sale = sales.values.find { it.transactionRef == ref && branches[it.branchId]?.shopId == me.shopId }
            ?: throw Fail(404, "No sale with that reference.")
        if (o.str("pin") != me.pin) throw Fail(403, "That PIN is not right.")
        if (sale.voided) throw Fail(409, "That sale is void.")
        val asked = linkedMapOf<Line, Double>(); val reasons = mutableMapOf<Line, String?>()
        for (x in (o.optJSONArray("lines") ?: JSONArray()).objs()) {
            val id = x.num("catalogueId")?.toLong()
            val line = sale.lines.find { it.catalogueId == id } ?: throw Fail(400, "That item is not on this sale.")
            asked[line] = (asked[line] ?: 0.0) + (x.num("qty") ?: 0.0)
            reasons[line] = x.str("reason")
        }
        if (asked.isEmpty()) throw Fail(400, "Nothing to return.")
        for ((line, qty) in asked) {
            val left = line.qty - line.returned
            if (qty <= 0 || qty > left || qty != Math.floor(qty)) throw Fail(400, "Only $left of ${line.name} can still come back.")
        }
        var refund = 0.0
        for ((line, qty) in asked) {
            line.returned += qty.toInt()
            refund += qty * line.unitPrice
            products[line.catalogueId]?.takeIf { it.branchId == sale.branchId }?.let { move(it, "returned", qty.toInt(), reasons[line]) }
        }
        refund = money(refund)
        key?.let { returnsDone[it] = refund }
        return obj("refund" to refund)
    }

    private fun saveProduct(q: Req): Any {
        val o = q.obj(); val b = branchFor(o.str("branch"), q.me!!)
        val existing = o.num("id")?.toLong()?.takeIf { it > 0 }?.let { id -> productFor(id.toString(), q.me!!).also { if (it.branchId != b.id) throw Fail(404, "No product with that id.") } }
        val fields = linkedMapOf<String, String>()
        val name = o.str("name")?.trim().orEmpty(); val price = o.num("price")
        val categoryId = o.num("categoryId")?.toLong()
        if (name.isBlank()) fields["name"] = "Give the product a name."
        if (price == null || price <= 0) fields["price"] = "Give a price above 0."
        if ((o.num("cost") ?: 0.0) < 0) fields["cost"] = "The cost cannot be below 0."
        if (categoryId != null && categoryId !in b.categories) fields["categoryId"] = "That category is not in this branch."
        if (categoryId == null && b.categoriesMandatory) fields["categoryId"] = "Pick a category."
        val stock = o.num("stock") ?: 0.0
        if (existing == null && (stock < 0 || stock != Math.floor(stock))) fields["stock"] = "Stock is a whole number, 0 or more."
        if (fields.isNotEmpty()) throw Fail(400, "Please check the fields marked.", fields)
        val p = existing ?: Product((products.keys.maxOrNull() ?: 0) + 1, b.id, name, "", null, null, 0.0, 0.0, stock.toInt(), 0)
            .also { products[it.id] = it }
        p.name = name
        p.sku = o.str("sku")?.trim()?.takeIf { it.isNotEmpty() } ?: "P${p.id}"
        p.barcode = o.str("barcode")?.trim()?.takeIf { it.isNotEmpty() }
        p.price = price!!; p.cost = o.num("cost") ?: 0.0
        p.reorderAt = o.num("reorderAt")?.toInt() ?: 0
        p.categoryId = categoryId
        return productJson(p)
    }

    private fun stock(q: Req): Any {
        val p = productFor(q.parts[1], q.me!!); val o = q.obj()
        val qty = o.num("qty") ?: throw Fail(400, "Give a quantity.", mapOf("qty" to "Give a quantity."))
        val reason = o.str("reason")?.trim()?.takeIf { it.isNotEmpty() }
        if (qty != Math.floor(qty)) throw Fail(400, "Stock is counted in whole units.", mapOf("qty" to "Use a whole number."))
        when (o.str("kind")) {
            "received" -> {
                if (qty <= 0) throw Fail(400, "Received stock must be more than 0.", mapOf("qty" to "More than 0."))
                move(p, "received", qty.toInt(), reason)
            }
            "count" -> {
                if (qty < 0) throw Fail(400, "A count cannot be below 0.", mapOf("qty" to "0 or more."))
                if (reason == null) throw Fail(400, "A count needs a reason.", mapOf("reason" to "Say why the count changed."))
                move(p, "count", qty.toInt() - p.stock, reason)
            }
            else -> throw Fail(400, "Stock changes are \"received\" or \"count\".")
        }
        return productJson(p)
    }

    // ---- helpers over state ----

    private fun move(p: Product, kind: String, change: Int, reason: String?) {
        p.stock += change
        p.movements.add(0, Movement(LocalDateTime.now().format(MINUTE), kind, change, reason, p.stock))
    }

    private fun takings(branchId: Long, date: LocalDate) =
        money(sales.values.filter { it.branchId == branchId && it.date == date && !it.voided }.sumOf { it.total })

    private fun branchFor(id: String?, me: Account): Branch {
        val n = id?.trim()?.toDoubleOrNull()?.toLong() ?: throw Fail(400, "Which branch?")
        return branches[n]?.takeIf { it.shopId == me.shopId } ?: throw Fail(404, "No branch with that id.")
    }

    private fun saleFor(ref: String, me: Account) =
        sales[ref]?.takeIf { branches[it.branchId]?.shopId == me.shopId } ?: throw Fail(404, "No sale with that reference.")

    private fun productFor(id: String, me: Account) =
        id.toDoubleOrNull()?.toLong()?.let { products[it] }?.takeIf { branches[it.branchId]?.shopId == me.shopId }
            ?: throw Fail(404, "No product with that id.")

    private fun date(s: String?): LocalDate =
        try { LocalDate.parse(s?.trim() ?: throw Fail(400, "Which date?")) } catch (e: Fail) { throw e } catch (e: Exception) { throw Fail(400, "Dates are written yyyy-MM-dd.") }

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
        fun JSONArray.strings() = (0 until length()).map { getString(it) }
        fun JSONObject.str(k: String): String? = if (isNull(k)) null else get(k).toString()
        fun JSONObject.num(k: String): Double? =
            if (isNull(k)) null else (get(k) as? Number)?.toDouble() ?: get(k).toString().trim().toDoubleOrNull()
    }
}
