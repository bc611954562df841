// Stand-in for the monitor API, which cannot be had here: the three calls of APIService.kt on the
// JDK's HTTP server at 127.0.0.1, answered from the accounts in monitor-api.json and what was posted.
package tw.com.syrovel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class MonitorApiStub(dataFile: File = File("stubs/monitor-api/monitor-api.json")) {
    private val accounts: JsonArray =
        JsonParser.parseString(dataFile.readText()).asJsonObject.getAsJsonArray("accounts")
    private val sessions = mutableMapOf<String, JsonObject>() // token to account
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every call received, as "METHOD path", and the bodies that writeData posted, in order. */
    val calls = CopyOnWriteArrayList<String>()
    val records = CopyOnWriteArrayList<JsonObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        serve("/api/login") { login(body(it)) }
        serve("/api/records") { exchange ->
            account(exchange)?.let { record(it, body(exchange)) } ?: unauthorized()
        }
        serve("/api/devices/") { exchange ->
            val id = exchange.requestURI.path.removePrefix("/api/devices/")
            account(exchange)?.let { update(it, id, body(exchange)) } ?: unauthorized()
        }
    }

    private fun serve(path: String, answer: (HttpExchange) -> Pair<Int, JsonObject>) =
        server.createContext(path) { exchange ->
            calls.add("${exchange.requestMethod} ${exchange.requestURI.path}")
            reply(exchange, answer(exchange))
        }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun device(id: String): JsonObject? =
        accounts.flatMap { it.asJsonObject.getAsJsonArray("devices") }
            .map { it.asJsonObject }
            .firstOrNull { it.get("id").asString == id }

    @Synchronized
    private fun login(request: JsonObject): Pair<Int, JsonObject> {
        val id = request.get("id")?.asString
        val password = request.get("password")?.asString
        val account = accounts.map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }
        if (account == null || password.isNullOrEmpty() || account.get("password").asString != password) {
            return 401 to message("wrong id or password")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        val devices = JsonArray()
        for (stored in account.getAsJsonArray("devices")) {
            val device = JsonObject()
            for (key in DEVICE_FIELDS) device.add(key, stored.asJsonObject.get(key))
            devices.add(device)
        }
        val data = message("login succeeded")
        data.add("username", account.get("username"))
        data.add("devices", devices)
        return 200 to JsonObject().apply { add("data", data); addProperty("token", token) }
    }

    @Synchronized
    private fun record(account: JsonObject, request: JsonObject): Pair<Int, JsonObject> {
        val id = request.get("device")?.asString ?: return 400 to message("no device")
        if (ownDevice(account, id) == null) return 404 to message("no such device")
        records.add(request)
        return 201 to request
    }

    @Synchronized
    private fun update(account: JsonObject, id: String, request: JsonObject): Pair<Int, JsonObject> {
        val device = ownDevice(account, id) ?: return 404 to message("no such device")
        for ((key, value) in request.entrySet()) {
            // numbers arrive as text; stored as numbers so that the next login returns them so
            device.add(key, if (key in NUMBER_FIELDS) JsonParser.parseString(value.asString) else value)
        }
        return 200 to device
    }

    private fun ownDevice(account: JsonObject, id: String): JsonObject? =
        account.getAsJsonArray("devices").map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }

    @Synchronized
    private fun account(exchange: HttpExchange): JsonObject? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")?.let { sessions[it] }

    private fun unauthorized() = 401 to message("unknown token")

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun body(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject

    private fun reply(exchange: HttpExchange, answer: Pair<Int, JsonObject>) {
        val bytes = answer.second.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.first, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val DEVICE_FIELDS = listOf("id", "name", "schoolName", "className", "onlineTimeTotal", "status", "period")
        val NUMBER_FIELDS = setOf("onlineTimeTotal", "status", "rebootTime")
    }
}
