/*
 * Stand-in for the SMS API server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the calls of SagBackendApiInterface, plus the one that API users make to queue an SMS.
 * Users come as "name:password" pairs separated by commas (SAG_USERS); records live in memory,
 * per user, with ids assigned here. Each request is printed as "backend: METHOD PATH -> STATUS".
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class Backend(users: String) {

    private val passwords: Map<String, String> = users.split(",").map { it.trim() }
        .filter { it.contains(":") }
        .associate { it.substringBefore(":") to it.substringAfter(":") }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()

    /** Live JWT tokens and the user each belongs to. */
    private val tokens = HashMap<String, String>()
    private val usedCodes = HashSet<String>()

    /** user -> collection -> records */
    private val records = HashMap<String, HashMap<String, MutableList<JsonObject>>>()
    private var nextId = 1

    /** "METHOD PATH" of each request, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val url: String
        get() = "http://127.0.0.1:" + server.address.port

    fun start(): Backend {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Forgets all tokens, used codes and records. */
    @Synchronized
    fun clear() {
        tokens.clear()
        usedCodes.clear()
        requests.clear()
        records.clear()
    }

    /** The records of one user in one collection: device, sim-card, sms-out, sms-in or gcm. */
    @Synchronized
    fun records(user: String, collection: String): List<JsonObject> =
        records[user]?.get(collection)?.map { it.deepCopy() } ?: emptyList()

    private class Answer(val status: Int, val body: JsonElement = JsonObject())

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add("$method $path")
        val answer = try {
            synchronized(this) { route(method, path, query(exchange.requestURI.rawQuery), body, exchange) }
        } catch (e: Exception) {
            Answer(400, message("detail", e.toString()))
        }
        println("backend: $method $path -> ${answer.status}")
        val bytes = gson.toJson(answer.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: String, exchange: HttpExchange): Answer {
        when (path) {
            "/api/jwt/auth/" -> {
                val credentials = JsonParser.parseString(body).asJsonObject
                val username = credentials.get("username")?.asString ?: ""
                val password = credentials.get("password")?.asString ?: ""
                if (username.isEmpty() || password.isEmpty() || passwords[username] != password) {
                    return Answer(400, message("non_field_errors", "Unable to log in with provided credentials."))
                }
                return Answer(200, tokenAnswer(issueToken(username), username))
            }
            "/api/jwt/verify/" -> {
                val token = JsonParser.parseString(body).asJsonObject.get("token")?.asString
                val username = tokens[token] ?: return Answer(400, message("non_field_errors", "Error decoding signature."))
                return Answer(200, tokenAnswer(token!!, username))
            }
            "/api/jwt/refresh/" -> {
                val token = gson.fromJson(body, String::class.java)
                val username = tokens.remove(token) ?: return Answer(400, message("non_field_errors", "Error decoding signature."))
                return Answer(200, tokenAnswer(issueToken(username), username))
            }
            "/api/rest-auth/logout/" -> {
                authorizationToken(exchange)?.let { tokens.remove(it) }
                return Answer(200, message("detail", "Successfully logged out."))
            }
            "/api/openid/token/" -> {
                val form = query(body)
                val code = form["code"] ?: ""
                if (form["grant_type"] != "authorization_code" || code.isEmpty() || !usedCodes.add(code)) {
                    return Answer(400, message("error", "invalid_grant"))
                }
                val token = JsonObject()
                token.addProperty("access_token", UUID.randomUUID().toString())
                token.addProperty("token_type", "bearer")
                token.addProperty("expires_in", 36000)
                token.addProperty("refresh_token", UUID.randomUUID().toString())
                token.addProperty("scope", "openid email profile")
                return Answer(200, token)
            }
        }

        val user = tokens[authorizationToken(exchange)] ?: return Answer(401, message("detail", "Authentication credentials were not provided."))
        val prefix = COLLECTIONS.keys.firstOrNull { path.startsWith(it) } ?: return Answer(404, message("detail", "Not found."))
        val list = records.getOrPut(user) { HashMap() }.getOrPut(COLLECTIONS.getValue(prefix)) { ArrayList() }
        val rest = path.removePrefix(prefix)

        if (rest.isEmpty()) {
            when (method) {
                "GET" -> {
                    val found = JsonArray()
                    list.filter { record -> query.all { (key, value) -> record.get(key)?.asString == value } }.forEach { found.add(it) }
                    return Answer(200, found)
                }
                "POST" -> {
                    val record = JsonParser.parseString(body).asJsonObject
                    // A SIM card's serial number is unique among all users' SIM cards.
                    val serial = record.get("serial_number")
                    if (prefix == SIM_CARD && records.values.any { user -> user[COLLECTIONS[SIM_CARD]]?.any { it.get("serial_number") == serial } == true }) {
                        return Answer(400, message("serial_number", "sim card with this serial number already exists."))
                    }
                    if (prefix == SMS_OUT && !record.has("sent_out_state")) {
                        record.addProperty("sent_out_state", "CR")
                    }
                    return Answer(201, add(list, record))
                }
            }
            return Answer(405, message("detail", "Method \"$method\" not allowed."))
        }
        if (rest == "list/" && prefix == SMS_IN && method == "POST") {
            val added = JsonArray()
            JsonParser.parseString(body).asJsonArray.forEach { added.add(add(list, it.asJsonObject)) }
            return Answer(201, added)
        }

        val id = rest.removeSuffix("/")
        val record = list.firstOrNull { it.get("id").asString == id } ?: return Answer(404, message("detail", "Not found."))
        val changes = JsonParser.parseString(body).asJsonObject
        when (method) {
            "PATCH" -> changes.entrySet().filter { it.key != "id" }.forEach { record.add(it.key, it.value) }
            "PUT" -> {
                record.entrySet().map { it.key }.filter { it != "id" }.forEach { record.remove(it) }
                changes.entrySet().filter { it.key != "id" }.forEach { record.add(it.key, it.value) }
            }
            else -> return Answer(405, message("detail", "Method \"$method\" not allowed."))
        }
        return Answer(200, record)
    }

    private fun add(list: MutableList<JsonObject>, record: JsonObject): JsonObject {
        record.addProperty("id", nextId++)
        list.add(record)
        return record
    }

    private fun issueToken(username: String): String {
        val token = UUID.randomUUID().toString()
        tokens[token] = username
        return token
    }

    private fun tokenAnswer(token: String, username: String): JsonObject {
        val user = JsonObject()
        user.addProperty("id", passwords.keys.indexOf(username) + 1)
        user.addProperty("username", username)
        user.addProperty("email", "")
        val answer = JsonObject()
        answer.addProperty("token", token)
        answer.add("user", user)
        answer.addProperty("expires", "2099-01-01T00:00:00Z")
        return answer
    }

    private fun authorizationToken(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("JWT ") }?.removePrefix("JWT ")

    private fun message(key: String, text: String): JsonObject {
        val answer = JsonObject()
        answer.addProperty(key, text)
        return answer
    }

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    companion object {
        private const val SMS_OUT = "/api/v1/sms-out/"
        private const val SMS_IN = "/api/v1/sms-in/"
        private const val SIM_CARD = "/api/v1/sim-card/"
        private val COLLECTIONS = mapOf(
            "/api/device/" to "device",
            SIM_CARD to "sim-card",
            SMS_OUT to "sms-out",
            SMS_IN to "sms-in",
            "/api/push-notification-device/push/gcm/" to "gcm"
        )
    }
}
