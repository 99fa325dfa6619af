package com.prilebex.shoptracker.agent.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.prilebex.shoptracker.agent.BuildConfig
import com.prilebex.shoptracker.agent.ui.screens.CatalogueItem
import com.prilebex.shoptracker.agent.ui.screens.PriceBreak
import com.prilebex.shoptracker.agent.ui.shell.BranchStub
import com.prilebex.shoptracker.agent.ui.shell.Capabilities
import com.prilebex.shoptracker.agent.ui.shell.Role
import com.prilebex.shoptracker.agent.ui.theme.Period
import com.prilebex.shoptracker.agent.ui.theme.Span
import com.prilebex.shoptracker.agent.ui.theme.money
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The app's state and its only way to the server.
 *
 * Screens read the snapshot state below; every call runs on one background thread, in the order
 * it was asked for, and its outcome is set back on the main thread. Product saves made while the
 * server cannot be reached wait in an outbox on the phone until [refreshAll] sends them.
 */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE)
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** The branch the calls are about; kept on the background thread's side so a load that follows sees it. */
    @Volatile private var branchId = prefs.getLong("branch", 0)
    /** Whether the last call on the background thread reached the server. */
    @Volatile private var reached = true
    /** Calls in flight that a screen waits for. */
    private var waits = 0
    private var allBranches: List<Branch> = emptyList()
    /** The outbox as the phone holds it: {method, path, body} entries, oldest first. */
    private var outbox by mutableStateOf(readOutbox())

    var restoring by mutableStateOf(true)
        private set
    var signedIn by mutableStateOf(false)
        private set
    var setupDone by mutableStateOf(false)
        private set
    var stalled by mutableStateOf<String?>(null)
        private set
    var online by mutableStateOf(true)
        private set
    var loading by mutableStateOf(false)
        private set
    var publicPlans by mutableStateOf<List<PublicPlanDto>?>(null)
        private set
    var pendingPreset by mutableStateOf<String?>(null)
        private set
    var organisation by mutableStateOf<Organisation?>(null)
        private set
    var role by mutableStateOf(Role.CASHIER)
        private set
    var branch by mutableStateOf<Branch?>(null)
        private set
    var branches by mutableStateOf<List<BranchStub>>(emptyList())
        private set
    var catalogue by mutableStateOf<Catalogue?>(null)
        private set
    var openSale by mutableStateOf<Sale?>(null)
        private set
    var dayStanding by mutableStateOf<DayStanding?>(null)
        private set
    var today by mutableStateOf(Loadable<SalesDay>())
        private set
    var salesSpan by mutableStateOf(Span(Period.Today))
        private set
    var message by mutableStateOf<String?>(null)
        private set
    /** How many times something was said, so saying the same thing twice shows it twice. */
    var said by mutableStateOf(0)
        private set
    var appVersion by mutableStateOf<AppVersionDto?>(null)
        private set
    var movements by mutableStateOf<List<StockMove>?>(null)
        private set

    /** How many writes wait in the outbox. */
    val pendingWrites: Int get() = outbox.size

    /** The current branch's categories, id and name. */
    val categories: List<Pair<Long, String>> get() = branch?.categories ?: emptyList()

    // ---- session ----

    /** Picks up the saved session: checks it with the server and loads the shop, or keeps it as it was when offline. */
    fun restore() = bg {
        try {
            if (token() == null) return@bg
            if (fetchSession()) loadAll()
            else if (!reached) {
                val savedRole = prefs.getString("role", null)?.let(Role::valueOf) ?: Role.CASHIER
                val done = prefs.getBoolean("setupDone", false)
                val why = prefs.getString("stalled", null)
                post { signedIn = true; role = savedRole; setupDone = done; stalled = why }
            }
        } finally {
            post { restoring = false }
        }
    }

    fun loadPublicPlans() = bg {
        val plans = fetch("GET", "/plans")?.let { JSONArray(it).objects().map(::planOf) } ?: return@bg
        post { publicPlans = plans }
    }

    /** Opens a shop; on success signs straight in with the same email and password. */
    fun register(req: RegisterRequest, onError: (String?, Map<String, String>) -> Unit) = bg(wait = true) {
        val body = JSONObject().put("shopName", req.shopName).put("ownerName", req.ownerName)
            .put("email", req.email.trim()).put("phone", req.phone).put("password", req.password)
            .put("plan", req.plan ?: JSONObject.NULL)
        val (code, text) = try {
            call("POST", "/register", body)
        } catch (e: IOException) {
            post { onError("Opening a shop needs a connection.", emptyMap()) }
            return@bg
        }
        if (code in 200..299) post {
            pendingPreset = req.plan
            say("Your shop is ready. Now set it up.")
            signIn(req.email, req.password) { onError(it, emptyMap()) }
        } else {
            val fields = jsonOrNull(text)?.optJSONObject("fields")
            val map = fields?.keys()?.asSequence()?.associateWith { fields.getString(it) } ?: emptyMap()
            post { onError(reason(text), map) }
        }
    }

    fun signIn(email: String, password: String, onError: (String?) -> Unit) {
        if (email.isBlank() || password.isBlank()) {
            onError("Enter your email and password.")
            return
        }
        bg(wait = true) {
            val body = JSONObject().put("email", email.trim()).put("password", password)
            val j = fetch("POST", "/signin", body, "Signing in needs a connection.", onError)?.let(::JSONObject)
                ?: return@bg
            prefs.edit().putString("token", j.getString("token")).remove("branch").apply()
            branchId = 0
            val r = Role.valueOf(j.getString("role"))
            val done = j.getBoolean("setupDone")
            post { signedIn = true; role = r; setupDone = done; stalled = j.str("stalled") }
            if (fetchSession()) loadAll()
        }
    }

    /** Forgets the session and everything loaded with it. The outbox stays on the phone. */
    fun signOut() {
        prefs.edit().remove("token").remove("role").remove("setupDone").remove("branch").remove("stalled").apply()
        branchId = 0
        allBranches = emptyList()
        signedIn = false; setupDone = false; stalled = null; organisation = null
        branch = null; branches = emptyList(); catalogue = null; openSale = null; dayStanding = null
        today = Loadable(); movements = null; appVersion = null
    }

    /** Asks the server to send a reset link: [done] gets null when it is on its way, else what went wrong. */
    fun forgotPassword(email: String, done: (String?) -> Unit) = bg(wait = true) {
        val text = fetch("POST", "/forgot", JSONObject().put("email", email.trim()),
            "Sending the link needs a connection.", done) ?: return@bg
        val serverMessage = JSONObject(text).optString("message")
        post { if (serverMessage.isNotBlank()) say(serverMessage); done(null) }
    }

    fun loadOrganisation() = bg {
        val org = fetch("GET", "/organisation")?.let { orgOf(JSONObject(it)) } ?: return@bg
        post { organisation = org }
    }

    /** Finishes the setup wizard; [onDone] runs once the server has it. */
    fun completeSetup(
        shortCode: String, passkey: String, consumer: String, preset: String?, enabled: Boolean,
        phone: String, first: String, second: String, third: String, onDone: () -> Unit,
    ) = bg(wait = true) {
        val body = JSONObject().put("shortCode", shortCode).put("passkey", passkey).put("consumerKey", consumer)
            .put("mpesaOn", enabled).put("phone", phone).put("first", first).put("second", second).put("third", third)
        fetch("POST", "/setup", body, "Finishing setup needs a connection.") ?: return@bg
        prefs.edit().putBoolean("setupDone", true).apply()
        post {
            setupDone = true
            if (pendingPreset == preset) pendingPreset = null
            onDone()
        }
        loadAll()
    }

    /** Sends what waits in the outbox, then reloads the session, branches, products and sales. */
    fun refreshAll() = bg {
        if (token() == null) return@bg
        sendOutbox()
        if (reached && fetchSession()) loadAll()
    }

    fun switchBranch(id: Long) {
        branch = allBranches.find { it.id == id } ?: return
        branchId = id
        prefs.edit().putLong("branch", id).apply()
        catalogue = null; today = Loadable(); openSale = null; dayStanding = null; movements = null
        bg { fetchCatalogue(); fetchSales() }
    }

    // ---- sales ----

    fun openSale(ref: String) {
        openSale = null
        bg(wait = true) { fetchSale(ref, "Opening a sale needs a connection.") }
    }

    fun closeSale() {
        openSale = null
    }

    /** Voids a sale. [ref] may be the open sale's transaction ref; the call names the sale by its own ref. */
    fun voidSale(ref: String, reason: String, onDone: (Boolean) -> Unit) {
        val saleRef = openSale?.takeIf { it.transactionRef == ref }?.ref ?: ref
        bg(wait = true) {
            fetch("POST", "/sales/${Uri.encode(saleRef)}/void", JSONObject().put("reason", reason),
                "Voiding a sale needs a connection.") { say(it); onDone(false) } ?: return@bg
            post { say("The sale is void."); onDone(true) }
            fetchSales(); fetchBranches(); fetchCatalogue()
        }
    }

    /** Takes items back on a sale and refunds them; the outcome is said, and the sale opens again as it now stands. */
    fun returnItems(transactionRef: String, lines: List<ReturnLine>, tender: String, pin: String, idempotencyKey: String) {
        val saleRef = openSale?.takeIf { it.transactionRef == transactionRef }?.ref ?: transactionRef
        val body = JSONObject().put("transactionRef", transactionRef)
            .put("lines", JSONArray(lines.map {
                JSONObject().put("catalogueId", it.catalogueId).put("qty", it.qty).put("reason", it.reason)
            }))
            .put("tender", tender).put("pin", pin).put("idempotencyKey", idempotencyKey)
        bg(wait = true) {
            val refund = fetch("POST", "/returns", body, "Returns need a connection.")
                ?.let { JSONObject(it).getDouble("refund") } ?: return@bg
            post { say("Taken back. Give the customer ${money(refund)} in ${tender.lowercase()}.") }
            fetchSale(saleRef); fetchSales(); fetchBranches(); fetchCatalogue()
        }
    }

    /** What the current branch has taken today, as the server last counted it. */
    fun takenToday(): Double = branch?.takenToday ?: 0.0

    /** Loads the day close recorded for [date] into [dayStanding]; null when there is none. */
    fun loadDayStanding(date: String) {
        dayStanding = null
        bg { fetchStanding(date) }
    }

    fun recordDay(date: String, cash: Double, bank: Double, other: Double, note: String) = bg(wait = true) {
        val body = JSONObject().put("branch", branchId).put("date", date).put("cash", cash).put("bank", bank)
            .put("other", other).put("note", note)
        fetch("POST", "/dayclose", body, "Closing the day needs a connection.") ?: return@bg
        post { say("The day is closed and recorded.") }
        fetchStanding(date)
    }

    fun say(msg: String) {
        message = msg
        said++
    }

    /** The sales list: sales still waiting on the phone first, then the loaded ones. */
    fun salesToday(): List<SaleRow> = outbox.filter { it.getString("path") == "/sales" }.map {
        val b = it.getJSONObject("body")
        SaleRow(ref = b.getString("ref"), serverRef = null, queued = true, total = b.getDouble("total"),
            time = b.getString("time"), items = b.getInt("items"))
    } + (today.valueOrNull?.rows ?: emptyList())

    /** Shows the sales over [span] instead. */
    fun readSalesOver(span: Span) {
        salesSpan = span
        today = Loadable()
        bg { fetchSales() }
    }

    // ---- products ----

    /** Adds a product ([id] null) or changes one. When the server cannot be reached the save waits in the outbox. */
    fun saveProduct(
        id: Long?, name: String, sku: String, barcode: String, price: Double, cost: Double,
        stock: Double, reorderAt: Double, categoryId: Long?,
    ) {
        val body = JSONObject().put("branch", branchId).put("name", name.trim()).put("sku", sku.trim())
            .put("barcode", barcode.trim().ifEmpty { null } ?: JSONObject.NULL).put("price", price).put("cost", cost)
            .put("stock", stock).put("reorderAt", reorderAt).put("categoryId", categoryId ?: JSONObject.NULL)
        if (id != null) body.put("id", id)
        bg(wait = true) {
            val text = fetch("POST", "/products", body)
            if (text != null) {
                val p = itemOf(JSONObject(text))
                post { putProduct(p); say("Saved.") }
            } else if (!reached) {
                writeOutbox(readOutbox() + JSONObject().put("method", "POST").put("path", "/products").put("body", body))
                post { say("Saved on the phone. It goes up to Horizon by itself when you are back online.") }
            }
        }
    }

    /** Replaces a product's price breaks. Never queued: it needs the server. */
    fun savePriceBreaks(id: Long, breaks: List<PriceBreak>, onDone: (Boolean) -> Unit) {
        val body = JSONArray(breaks.map {
            JSONObject().put("minQty", it.minQty).put("unitPrice", it.unitPrice).put("label", it.label)
        })
        productWrite("PUT", "/products/$id/tiers", body, "Saving price breaks needs a connection.", "Price breaks saved.", onDone)
    }

    fun receiveStock(id: Long, qty: Double, note: String, onDone: (Boolean) -> Unit) {
        val body = JSONObject().put("kind", "received").put("qty", qty).put("reason", note)
        productWrite("POST", "/products/$id/stock", body, "Adding stock needs a connection.", "Stock added.", onDone)
    }

    fun countStock(id: Long, counted: Int, reason: String, onDone: (Boolean) -> Unit) {
        val body = JSONObject().put("kind", "count").put("qty", counted).put("reason", reason)
        productWrite("POST", "/products/$id/stock", body, "Correcting the count needs a connection.", "Stock count saved.", onDone)
    }

    /** Loads where a product's stock went into [movements], newest first. */
    fun loadMovements(id: Long) {
        movements = null
        bg {
            val list = fetch("GET", "/products/$id/movements")?.let { JSONArray(it).objects().map(::moveOf) } ?: return@bg
            post { movements = list }
        }
    }

    // ---- on the background thread ----

    private fun token(): String? = prefs.getString("token", null)

    /** One HTTP exchange: the status and the answer's text. Throws IOException when the server cannot be reached. */
    private fun call(method: String, path: String, body: Any?): Pair<Int, String> {
        try {
            val server = prefs.getString("server", BuildConfig.DEFAULT_SERVER)!!.trimEnd('/')
            val c = URL(server + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            token()?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            c.disconnect()
            reached = true
            post { online = true }
            return code to text
        } catch (e: IOException) {
            reached = false
            post { online = false }
            throw e
        }
    }

    /**
     * The answer's text when the server said yes. Otherwise null, and [fail] hears the server's reason,
     * or [offline] when the server could not be reached (nothing when [offline] is null).
     * A token the server no longer takes signs out.
     */
    private fun fetch(
        method: String, path: String, body: Any? = null, offline: String? = null, fail: (String) -> Unit = ::say,
    ): String? = try {
        val (code, text) = call(method, path, body)
        if (code in 200..299) text else {
            if (code == 401 && path != "/signin") post(::signOut)
            post { fail(reason(text)) }
            null
        }
    } catch (e: IOException) {
        if (offline != null) post { fail(offline) }
        null
    }

    /** Reads the session: who is signed in, how far setup is, and the shop. False when it did not come. */
    private fun fetchSession(): Boolean {
        val j = fetch("GET", "/session")?.let(::JSONObject) ?: return false
        val r = Role.valueOf(j.getString("role"))
        val done = j.getBoolean("setupDone")
        if (branchId == 0L) branchId = j.optLong("branchId")
        // The stalled reason is kept too, so that a start without the server does not pass it.
        prefs.edit().putString("role", r.name).putBoolean("setupDone", done).putLong("branch", branchId)
            .putString("stalled", j.str("stalled")).apply()
        val org = j.optJSONObject("organisation")?.let(::orgOf)
        post { signedIn = true; role = r; setupDone = done; stalled = j.str("stalled"); organisation = org }
        return true
    }

    /** Branches, then (while the server answers) products, sales and the app version. */
    private fun loadAll() {
        fetchBranches()
        if (!reached) return
        fetchCatalogue(); fetchSales(); fetchVersion()
    }

    private fun fetchBranches() {
        val list = fetch("GET", "/branches")?.let { JSONArray(it).objects().map(::branchOf) } ?: return
        val current = list.find { it.id == branchId } ?: list.firstOrNull()
        branchId = current?.id ?: 0
        prefs.edit().putLong("branch", branchId).apply()
        post {
            allBranches = list
            branches = list.map { BranchStub(it.name, it.kind, money(it.takenToday), it.caps, it.id) }
            branch = current
        }
    }

    private fun fetchCatalogue() {
        val list = fetch("GET", "/products?branch=$branchId")?.let { JSONArray(it).objects().map(::itemOf) } ?: return
        post { catalogue = Catalogue(list) }
    }

    private fun fetchSales() {
        val (from, to) = salesSpan.range()
        val j = fetch("GET", "/sales?branch=$branchId&from=$from&to=$to")?.let(::JSONObject) ?: return
        val day = SalesDay(j.getDouble("total"), j.getJSONArray("sales").objects().map(::rowOf))
        post { today = Loadable(day) }
    }

    private fun fetchSale(ref: String, offline: String? = null) {
        val sale = fetch("GET", "/sales/${Uri.encode(ref)}", offline = offline)?.let { saleOf(JSONObject(it)) } ?: return
        post { openSale = sale }
    }

    /** A day with nothing recorded answers 404: that is no news, so nothing is said. */
    private fun fetchStanding(date: String) {
        val d = fetch("GET", "/dayclose?branch=$branchId&date=$date") {}?.let { standingOf(JSONObject(it)) } ?: return
        post { dayStanding = d }
    }

    private fun fetchVersion() {
        val v = fetch("GET", "/app/version") {}?.let { versionOf(JSONObject(it)) } ?: return
        post { appVersion = v.takeIf { it.versionCode > BuildConfig.VERSION_CODE } }
    }

    /** A write that answers with the product: the catalogue takes the new product and [onDone] hears how it went. */
    private fun productWrite(method: String, path: String, body: Any, offline: String, savedMessage: String, onDone: (Boolean) -> Unit) =
        bg(wait = true) {
            val p = fetch(method, path, body, offline) { say(it); onDone(false) }?.let { itemOf(JSONObject(it)) } ?: return@bg
            post { putProduct(p); say(savedMessage); onDone(true) }
        }

    /** Sends the outbox oldest first. One the server turns down is dropped and its reason said; the first that cannot reach the server stops it. */
    private fun sendOutbox() {
        var box = readOutbox()
        while (box.isNotEmpty()) {
            val entry = box.first()
            val (code, text) = try {
                call(entry.getString("method"), entry.getString("path"), entry.opt("body"))
            } catch (e: IOException) {
                return
            }
            if (code !in 200..299) post { say(reason(text)) }
            box = box.drop(1)
            writeOutbox(box)
        }
    }

    private fun readOutbox(): List<JSONObject> = JSONArray(prefs.getString("outbox", "[]")).objects()

    private fun writeOutbox(box: List<JSONObject>) {
        prefs.edit().putString("outbox", JSONArray(box).toString()).apply()
        post { outbox = box }
    }

    // ---- on the main thread ----

    private fun post(f: () -> Unit) {
        main.post(f)
    }

    /** Runs [work] on the background thread; with [wait], [loading] shows until it is done. */
    private fun bg(wait: Boolean = false, work: () -> Unit) {
        if (wait) loading = ++waits > 0
        io.execute {
            try {
                work()
            } catch (e: JSONException) {
                post { say("Horizon sent an answer the app could not read. Try again.") }
            } finally {
                if (wait) post { loading = --waits > 0 }
            }
        }
    }

    private fun putProduct(p: CatalogueItem) {
        val list = catalogue?.products ?: return
        catalogue = Catalogue(if (list.any { it.id == p.id }) list.map { if (it.id == p.id) p else it } else list + p)
    }
}

// ---- reading the server's JSON ----

private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

private fun jsonOrNull(text: String): JSONObject? = try { JSONObject(text) } catch (e: JSONException) { null }

/** The server's "message" for a refusal, or a plain word when it gave none. */
private fun reason(text: String): String =
    jsonOrNull(text)?.str("message")?.takeIf { it.isNotBlank() } ?: "Horizon could not do that just now. Try again."

private fun planOf(j: JSONObject) =
    PublicPlanDto(j.getString("code"), j.getString("name"), j.getDouble("price"), j.optString("summary"))

private fun orgOf(j: JSONObject) = Organisation(j.getString("name"), j.str("phone"))

private fun capsOf(j: JSONObject) = Capabilities(
    sellsProducts = j.optBoolean("sellsProducts"), mobileMoney = j.optBoolean("mobileMoney"),
    credits = j.optBoolean("credits"), usesPriceTiers = j.optBoolean("usesPriceTiers"),
    cash = j.optBoolean("cash", true), card = j.optBoolean("card"), bankTransfer = j.optBoolean("bankTransfer"),
)

private fun branchOf(j: JSONObject) = Branch(
    id = j.getLong("id"), name = j.getString("name"), kind = j.optString("kind"), takenToday = j.optDouble("takenToday", 0.0),
    caps = capsOf(j.getJSONObject("caps")),
    reasons = j.optJSONObject("reasons")?.let { Reasons(it.getJSONArray("forReturn").strings(), it.getJSONArray("void").strings()) },
    settings = j.optJSONObject("settings")?.let { BranchSettings(it.optBoolean("categoriesMandatory")) },
    categories = j.optJSONArray("categories")?.objects()?.map { it.getLong("id") to it.getString("name") } ?: emptyList(),
)

private fun tierOf(j: JSONObject) = PriceBreak(j.getDouble("minQty"), j.getDouble("unitPrice"), j.optString("label"))

private fun itemOf(j: JSONObject) = CatalogueItem(
    id = j.getLong("id"), name = j.getString("name"), sku = j.optString("sku"), barcode = j.str("barcode"),
    categoryId = j.longOrNull("categoryId"), category = j.str("category"),
    price = j.getDouble("price"), cost = j.getDouble("cost"), stock = j.getInt("stock"), reorderAt = j.getInt("reorderAt"),
    tiers = j.optJSONArray("tiers")?.objects()?.map(::tierOf) ?: emptyList(),
)

private fun rowOf(j: JSONObject) = SaleRow(
    ref = j.getString("ref"), serverRef = j.getString("ref"), queued = false, total = j.getDouble("total"),
    time = j.getString("time"), items = j.getInt("items"), voided = j.optBoolean("voided"),
)

private fun saleOf(j: JSONObject) = Sale(
    ref = j.getString("ref"), transactionRef = j.getString("transactionRef"), time = j.getString("time"),
    total = j.getDouble("total"), voided = j.optBoolean("voided"),
    lines = j.getJSONArray("lines").objects().map {
        SaleLine(it.getLong("catalogueId"), it.getString("name"), it.getDouble("qty"), it.getDouble("unitPrice"), it.optDouble("returned", 0.0))
    },
    payments = j.getJSONArray("payments").objects().map { Payment(it.str("method"), it.getDouble("amount")) },
)

private fun standingOf(j: JSONObject) = DayStanding(
    j.getString("date"), j.getDouble("cash"), j.getDouble("bank"), j.getDouble("other"), j.optString("note"), j.getDouble("takings"),
)

private fun moveOf(j: JSONObject) =
    StockMove(j.getString("time"), j.getString("kind"), j.getDouble("qty"), j.optString("reason"), j.getDouble("after"))

private fun versionOf(j: JSONObject) =
    AppVersionDto(j.getInt("versionCode"), j.str("versionName"), j.str("url"), j.str("sha256"))
