/*
 * API stand-in: a small in-memory replacement for the app's /app-api/ server, which can't be had here.
 * Written from the client's calls (src/main/java/com/e800188/pengyou/data/Api.kt) alone. Tests start it
 * in-process on 127.0.0.1; `main` runs it alone. SMS can't be sent from here, so sendcode prints the code.
 */
package com.e800188.pengyou.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class ApiStandIn {
    private class Account(val id: Int, val phone: String, val joined: LocalDate) {
        var name = ""
        var sex = ""
        var birthDate = ""
        var city = ""
        var country = "CN"
        var description = ""
        var lastActive: LocalDateTime = LocalDateTime.now()
    }

    private class Post(val id: Int, val author: Account, val text: String, val createdAt: String)

    private class Message(val id: Int, val from: Account, val to: Account, val text: String, val createdAt: String) {
        var unread = true
    }

    private class Failure(val error: String, val code: String) : Exception(error)

    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val tokens = mutableMapOf<String, Account>()
    private val posts = mutableListOf<Post>()
    private val messages = mutableListOf<Message>()
    private var nextId = 1
    private lateinit var server: HttpServer

    /** Starts on 127.0.0.1 (port 0 takes a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/app-api/") { handle(it) }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    /** The last code sent to [phone], as the SMS would carry it. */
    @Synchronized
    fun codeFor(phone: String): String? = codes[phone]?.first

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val query = parse(exchange.requestURI.rawQuery)
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            route(exchange, exchange.requestURI.path.removePrefix("/app-api/"), query, body).put("ok", true)
        } catch (e: Failure) {
            JSONObject().put("ok", false).put("error", e.error).put("code", e.code)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (reply.getBoolean("ok")) 200 else 400, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, path: String, query: Map<String, String>, body: JSONObject): JSONObject {
        val me by lazy { signedIn(exchange) }
        return when (exchange.requestMethod + " " + path) {
            "POST auth/sendcode" -> sendCode(body.optString("phone"))
            "POST auth/login" -> login(body.optString("phone"), body.optString("code"))
            "GET auth/me" -> JSONObject().put("profile", profile(me))
            "POST auth/logout" -> JSONObject().also { tokens.remove(token(exchange)) }
            "GET user/members" -> page(accounts.sortedByDescending { it.lastActive }, query, "members") { profile(it) }
            "GET user/stats" -> JSONObject().put("total_members", accounts.size)
                .put("online_members", tokens.values.distinct().size)
                .put("today_joined", accounts.count { it.joined == LocalDate.now() })
            "GET user/profile" -> JSONObject().put("profile", profile(account(query["id"])))
            "POST user/update" -> update(me, body)
            "GET social/feed" -> page(posts.reversed(), query, "items") {
                JSONObject().put("id", it.id).put("post", it.text).put("created_at", it.createdAt).put("author", member(it.author))
            }
            "POST social/postwall" -> {
                val text = body.optString("post").trim().ifEmpty { throw Failure("内容不能为空", "empty") }
                JSONObject().put("id", Post(nextId++, me, text, now()).also { posts += it }.id)
            }
            "POST social/deletewall" -> {
                val post = posts.firstOrNull { it.id == body.optInt("id") } ?: throw Failure("动态不存在", "not_found")
                if (post.author != me) throw Failure("只能删除自己的动态", "forbidden")
                JSONObject().also { posts.remove(post) }
            }
            "GET social/inbox" -> {
                val outbox = query["folder"] == "outbox"
                val mine = messages.filter { (if (outbox) it.from else it.to) == me }.reversed()
                page(mine, query, "messages") { message(it, me) }.put("unread", messages.count { it.to == me && it.unread })
            }
            "GET social/message" -> {
                val message = messages.firstOrNull { it.id == query["id"]?.toIntOrNull() && (it.to == me || it.from == me) }
                    ?: throw Failure("私信不存在", "not_found")
                if (message.to == me) message.unread = false
                JSONObject().put("message", message(message, me))
            }
            "POST social/sendmessage" -> {
                val to = account(body.optString("recipient"))
                val text = body.optString("message").trim().ifEmpty { throw Failure("内容不能为空", "empty") }
                JSONObject().put("id", Message(nextId++, me, to, text, now()).also { messages += it }.id)
            }
            else -> throw Failure("没有这个接口", "not_found")
        }
    }

    private fun sendCode(phone: String): JSONObject {
        if (!Regex("^1[3-9]\\d{9}$").matches(phone)) throw Failure("手机号格式不正确", "invalid_phone")
        val sentAt = codes[phone]?.second
        if (sentAt != null && System.currentTimeMillis() - sentAt < 60_000) throw Failure("发送太频繁，请稍后再试", "too_frequent")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[phone] = code to System.currentTimeMillis()
        println("[API stand-in] SMS code for +86 $phone: $code")
        return JSONObject().put("message", "验证码已发送至 +86 $phone").put("retry_after", 60)
    }

    private fun login(phone: String, code: String): JSONObject {
        if (code.isEmpty() || codes[phone]?.first != code) throw Failure("验证码错误", "bad_code")
        codes.remove(phone)
        val account = accounts.firstOrNull { it.phone == phone }
            ?: Account(nextId++, phone, LocalDate.now()).also { accounts += it }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        account.lastActive = LocalDateTime.now()
        return JSONObject().put("token", token).put("profile", profile(account))
            .put("needs_profile", account.birthDate.isBlank()).put("message", "登录成功")
    }

    private fun update(me: Account, body: JSONObject): JSONObject {
        if (body.has("birth_date")) {
            val date = runCatching { LocalDate.parse(body.getString("birth_date")) }.getOrNull()
                ?: throw Failure("出生日期格式不正确", "invalid_birth_date")
            me.birthDate = date.toString()
        }
        if (body.has("first_name")) me.name = body.getString("first_name").trim().ifEmpty { throw Failure("昵称不能为空", "empty") }
        if (body.has("sex")) me.sex = body.getString("sex")
        if (body.has("city")) me.city = body.getString("city")
        if (body.has("description")) me.description = body.getString("description")
        return JSONObject().put("profile", profile(me))
    }

    private fun token(exchange: HttpExchange): String? = exchange.requestHeaders.getFirst("X-App-Token")
        ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun signedIn(exchange: HttpExchange): Account {
        val account = tokens[token(exchange)] ?: throw Failure("登录已失效，请重新登录", "unauthorized")
        account.lastActive = LocalDateTime.now()
        return account
    }

    private fun account(id: String?): Account =
        accounts.firstOrNull { it.id == id?.toIntOrNull() } ?: throw Failure("会员不存在", "not_found")

    private fun <T> page(all: List<T>, query: Map<String, String>, key: String, json: (T) -> JSONObject): JSONObject {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val items = all.drop((page - 1) * limit).take(limit)
        return JSONObject().put(key, JSONArray(items.map(json))).put("has_more", all.size > page * limit)
    }

    private fun member(a: Account) = JSONObject().put("id", a.id).put("username", "user${a.id}")
        .put("display_name", a.name).put("sex", a.sex).put("avatar", "")

    private fun profile(a: Account) = member(a)
        .put("age", if (a.birthDate.isBlank()) JSONObject.NULL else Period.between(LocalDate.parse(a.birthDate), LocalDate.now()).years)
        .put("city", a.city).put("country", a.country).put("description", a.description)
        .put("online", a in tokens.values).put("birth_date", a.birthDate)

    private fun message(m: Message, me: Account) = JSONObject().put("id", m.id)
        .put("direction", if (m.to == me) "in" else "out").put("title", m.text.lineSequence().first().take(20))
        .put("message", m.text).put("created_at", m.createdAt).put("unread", m.unread && m.to == me)
        .put("other", member(if (m.to == me) m.from else m.to))

    private fun parse(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}

/** Runs the stand-in alone: `main [port]` (default 8080). */
fun main(args: Array<String>) {
    val port = ApiStandIn().start(args.firstOrNull()?.toInt() ?: 8080)
    println("API stand-in on http://127.0.0.1:$port/app-api/ (point the app at it with -Dpengyou.api=http://127.0.0.1:$port)")
}
