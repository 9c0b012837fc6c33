// Stand-in for the shop's sync server, which can't be had here. It keeps every collection in memory and serves
// the routes the Remote* repositories call, under the root URL and under {root}/api alike. Tests and the example
// start it in-process on a free loopback port.
package snr.keikopos.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import snr.keikopos.models.PagedResultModel

class StandInServer {
    private val tables = mutableMapOf<String, MutableMap<String, JsonObject>>()
    private var version = 0L
    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        routing {
            listOf("", "/api").forEach { prefix ->
                route("$prefix/{name}") { collection() }
                get("$prefix/dailyUser/day") {
                    val date = call.parameters["date"]!!
                    val calculate = call.parameters["calculate"].toBoolean()
                    call.json(JsonArray(locked { day(date, calculate) }))
                }
            }
        }
    }

    /** The root URL; the base URL is "$url/api". */
    val url: String

    init {
        server.start(wait = false)
        url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() = server.stop(0, 0)

    private fun <T> locked(block: () -> T) = synchronized(tables, block)

    private fun rows(name: String) = tables.getOrPut(name) { linkedMapOf() }.values

    private suspend fun ApplicationCall.json(element: JsonElement) = respondText(element.toString(), ContentType.Application.Json)

    private fun Route.collection() {
        get {
            val after = call.parameters["after"]?.toLong() ?: 0
            val name = call.parameters["name"]!!
            call.json(JsonArray(locked { rows(name).filter { it.num("rowVersion") > after }.sortedBy { it.num("rowVersion") } }))
        }
        // Each row is stored by id (users master by email) under the next rowVersion. A daily user keeps the
        // stored figures that the post leaves null.
        post {
            val name = call.parameters["name"]!!
            val posted = Json.parseToJsonElement(call.receiveText()).jsonArray.map { it.jsonObject }
            locked {
                val table = tables.getOrPut(name) { linkedMapOf() }
                posted.forEach { row ->
                    val key = row.text("id") ?: row.text("email")!!
                    val merged = if (name == "dailyUser") (table[key] ?: emptyMap()) + row.filterValues { it != JsonNull } else row
                    table[key] = JsonObject(merged + ("rowVersion" to JsonPrimitive(++version)))
                }
            }
            call.respond(HttpStatusCode.OK)
        }
        delete {
            val name = call.parameters["name"]!!
            locked { tables.remove(name) }
            call.respond(HttpStatusCode.OK)
        }
        // Deleted rows are listed too. search matches noTrx, namaBarang or customerKode; from and to are inclusive.
        get("history") {
            val p = call.parameters
            val search = p["search"].orEmpty()
            val page = p["page"]!!.toInt()
            val pageSize = p["pageSize"]!!.toInt()
            val sorted = locked {
                rows(p["name"]!!).filter { row ->
                    val tanggal = row.text("tanggal").orEmpty()
                    (search.isBlank() || listOf("noTrx", "namaBarang", "customerKode").any { row.text(it)?.contains(search, true) == true }) &&
                        (p["from"] == null || tanggal >= p["from"]!!) && (p["to"] == null || tanggal <= p["to"]!!)
                }.sortedByDescending { it.text("tanggal") }
            }
            val totalPages = if (pageSize > 0) (sorted.size + pageSize - 1) / pageSize else 1
            val result = PagedResultModel(sorted.size, pageSize, page, totalPages, sorted.drop((page - 1) * pageSize).take(pageSize))
            call.json(Json.encodeToJsonElement(PagedResultModel.serializer(JsonObject.serializer()), result))
        }
    }

    // The day's cashiers; with calculate, the figures are summed from the live transaction rows held here, as
    // LocalDailyUserRepository sums them.
    private fun day(date: String, calculate: Boolean) = rows("dailyUser").filter { it.text("tanggal") == date }.map { user ->
        if (!calculate) return@map user
        fun sum(table: String, field: String) = rows(table)
            .filter { it.text("tanggal") == date && it.text("userId") == user.text("userId") && it.num("isDeleted") == 0.0 }
            .sumOf { it.num(field) }
        val figures = buildMap {
            listOf("jual", "piutang", "beli", "hutang", "biayaOperasional", "returJual", "returBeli").forEach { table ->
                put(table, sum(table, "total"))
                put(table + "Tunai", sum(table, "tunai"))
                if (!table.startsWith("retur")) put(table + "NonTunai", sum(table, "nonTunai"))
            }
            put("jualKredit", sum("jual", "kredit"))
        }
        val tunai = user.num("modal") + figures["jualTunai"]!! + figures["piutangTunai"]!! + figures["returBeliTunai"]!! -
            figures["beliTunai"]!! - figures["hutangTunai"]!! - figures["biayaOperasionalTunai"]!! - figures["returJualTunai"]!!
        val nonTunai = figures["jualNonTunai"]!! + figures["piutangNonTunai"]!! - figures["beliNonTunai"]!! -
            figures["hutangNonTunai"]!! - figures["biayaOperasionalNonTunai"]!!
        val all = figures + mapOf("tunai" to tunai, "nonTunai" to nonTunai, "selisih" to user.num("setoran") - tunai)
        JsonObject(user + all.mapValues { JsonPrimitive(it.value) })
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
}
