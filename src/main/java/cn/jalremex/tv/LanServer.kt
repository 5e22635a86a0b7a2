/*
 * Runs an HTTP server on the TV, on a fixed port, that accepts only private-LAN clients and lets a
 * paired phone read study status, push tasks, control them and display questions. Pairing works as
 * follows: openPairing creates a short-lived one-time token, qr embeds it, and POST /lan/pair
 * swaps it for a bearer token whose SHA-256 hash is kept in SharedPreferences. Every later request
 * must present that bearer token. Work that touches the TV runs on the main looper, and request
 * threads wait for it through a latch with a 3-second limit. Question commands and answer records
 * are persisted as JSON strings under the same object lock.
 */
package cn.jalremex.tv

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.AsyncRunner
import fi.iki.elonen.NanoHTTPD.ClientHandler
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import java.net.Inet4Address
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The show callback receives the question and command id and returns whether a question window was
 * created; submit records that result as SUCCESS or FAILED.
 */
class LanServer(private val context: Context, private val study: LocalStudy, private val show: (JSONObject, String) -> Boolean) : NanoHTTPD(PORT) {
    companion object {
        const val PORT = 18765
        /**
         * Set by begin after start succeeds, and cleared by stop only while it still points at
         * this instance, so stopping an old server never clears a newer one.
         */
        @Volatile var current: LanServer? = null; private set
        // 只选取非 VPN 的 WiFi 或以太网链路上的 IPv4 私网地址。
        private fun lanAddresses(context: Context): List<LinkAddress> {
            val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
            return connectivity.allNetworks.flatMap { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                    !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) emptyList()
                else connectivity.getLinkProperties(network)?.linkAddresses.orEmpty()
            }.filter { it.address is Inet4Address && it.address.isSiteLocalAddress }
        }
        /**
         * Turns each LAN address into a base URL; distinct drops duplicates when the same IPv4
         * address appears on several networks.
         */
        fun addresses(context: Context) = lanAddresses(context).map { "http://${it.address.hostAddress}:$PORT" }.distinct()
        internal fun sameLanSubnet(peer: InetAddress, local: InetAddress, prefixLength: Int): Boolean {
            if (peer !is Inet4Address || local !is Inet4Address || !peer.isSiteLocalAddress || prefixLength !in 1..32) return false
            fun number(address: Inet4Address) = address.address.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) }
            return number(peer) ushr (32 - prefixLength) == number(local) ushr (32 - prefixLength)
        }
    }
    /**
     * An empty pairingToken means pairing is closed. The stopped flag is read by tasks posted to
     * the main handler, so it rejects work that arrives after stop.
     */
    private val prefs = context.getSharedPreferences("lan_link", Context.MODE_PRIVATE); private val main = Handler(Looper.getMainLooper()); private var pairingToken = ""; private var stopped = false
    /**
     * Volatile so callers can read the deadline without taking the lock.
     */
    @Volatile var pairingDeadline = 0L; private set
    /**
     * Generated once and saved with a synchronous commit; if the save fails, check throws and
     * construction fails.
     */
    private val deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { check(prefs.edit().putString("device_id", it).commit()) }

    init {
        // 启动时把上次退出前仍在执行中的命令标记为失败。
        val commands = JSONObject(prefs.getString("commands", "{}")!!)
        commands.keys().forEach {
            val item = commands.getJSONObject(it)
            if (item.optString("status") == "EXECUTING") item.put("status", "FAILED").put("message", "应用在执行中退出，请重新投题")
        }
        // The rewritten map is saved before any request can be served.
        check(prefs.edit().putString("commands", commands.toString()).commit())
        // Replaces NanoHTTPD's per-connection threads with a bounded pool, and tracks open clients
        // so closeAll can close them.
        setAsyncRunner(object : AsyncRunner {
            val clients = Collections.synchronizedSet(mutableSetOf<ClientHandler>())
            // 最多两个工作线程、四个排队请求，超出时直接关闭连接。
            val pool = ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(4))
            override fun exec(client: ClientHandler) {
                clients.add(client)
                // With two workers busy and four requests queued, a seventh concurrent connection
                // is rejected and closed at once.
                try { pool.execute(client) } catch (_: RejectedExecutionException) {
                    clients.remove(client); client.close()
                }
            }
            override fun closed(client: ClientHandler) { clients.remove(client) }
            // The set is copied under its own lock so closing clients does not race with add or
            // remove. shutdownNow then interrupts the workers.
            override fun closeAll() { synchronized(clients) { clients.toList() }.forEach { it.close() }; pool.shutdownNow() }
        })
    }
    /**
     * Starts as a daemon with NanoHTTPD's default read timeout.
     */
    fun begin() { start(SOCKET_READ_TIMEOUT, true); current = this }
    fun studyStatus(): JSONObject = study.status()
    /**
     * Each call replaces any earlier pairing token; the new one is valid for five minutes.
     */
    @Synchronized fun openPairing() { pairingToken = secret(); pairingDeadline = System.currentTimeMillis() + 5 * 60_000 }
    /**
     * Returns an empty string when pairing is closed or expired, so the QR payload only exists
     * while the token can still be used.
     */
    @Synchronized fun qr(base: String) = if (pairingToken.isNotEmpty() && pairingDeadline > System.currentTimeMillis()) JSONObject().put("product", "screenlearn-lan").put("device_id", deviceId).put("base_url", base).put("pairing_token", pairingToken).toString() else ""
    /**
     * Clearing the stored hash makes every authenticated request return 401 and makes main-thread
     * tasks that are still pending fail their token check.
     */
    @Synchronized fun revoke() { persist("token_hash", ""); pairingToken = ""; pairingDeadline = 0 }
    private fun secret() = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP) }
    /**
     * Produces 64 lowercase hex characters; stored hashes and comparisons both use this form.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * The commit is synchronous, and a failure throws. Inside serve that exception becomes a 400
     * reply.
     */
    @Synchronized private fun persist(key: String, value: Any) { check(prefs.edit().putString(key, value.toString()).commit()) { "本地存储失败" } }
    /**
     * The body code is 0 for OK and the numeric HTTP status otherwise.
     */
    private fun reply(status: Response.Status, data: Any = JSONObject(), message: String = "ok") = newFixedLengthResponse(status, "application/json; charset=utf-8", JSONObject().put("code", if (status == Response.Status.OK) 0 else status.requestStatus).put("message", message).put("data", data).toString()).apply { addHeader("Cache-Control", "no-store"); addHeader("Connection", "close") }

    override fun serve(session: IHTTPSession): Response { return try {
        val sourceAddress = InetAddress.getByName(session.remoteIpAddress)
        // Only site-local or loopback peers get past this point; for IPv4, site-local means 10/8,
        // 172.16/12 and 192.168/16.
        if (!(sourceAddress.isSiteLocalAddress || sourceAddress.isLoopbackAddress))
            return reply(Response.Status.FORBIDDEN, message = "仅允许家庭局域网访问")
        // Pairing also requires the peer to share a subnet with a non-VPN Wi-Fi or Ethernet
        // address. A loopback peer is never site-local, so it cannot pair.
        if (session.uri == "/lan/pair" && session.method == Method.POST && lanAddresses(context).none { sameLanSubnet(sourceAddress, it.address, it.prefixLength) })
            return reply(Response.Status.FORBIDDEN, message = "请将手机和电视连接到同一家庭局域网后配对")
        // 只接受声明了 Content-Length 且不超过上限的请求体，拒绝分块传输。
        val body = if (session.method != Method.POST) JSONObject() else {
            // A missing or unparsable header gives 0, which the range check then rejects. The
            // limit is 256 KB for /lan/tasks and 16 KB for every other path.
            val contentLength = session.headers["content-length"]?.toIntOrNull() ?: 0
            val maximumBodyBytes = if (session.uri == "/lan/tasks") 256 * 1024 else 16 * 1024
            if (contentLength !in 1..maximumBodyBytes || session.headers.containsKey("transfer-encoding"))
                return reply(Response.Status.BAD_REQUEST, message = "请求大小或格式不正确；题库单次同步上限 256KB")
            val payload = ByteArray(contentLength)
            var totalBytesRead = 0
            // A read may return fewer bytes than asked for, so the loop keeps reading. An early
            // end of stream fails the check and ends as a 400.
            while (totalBytesRead < contentLength) {
                val bytesRead = session.inputStream.read(payload, totalBytesRead, contentLength - totalBytesRead)
                check(bytesRead > 0)
                totalBytesRead += bytesRead
            }
            // A body that is not a JSON object throws here and is answered with 400.
            JSONObject(String(payload, Charsets.UTF_8))
        }
        // Pairing is the only POST handled before the bearer check.
        if (session.uri == "/lan/pair" && session.method == Method.POST) return pair(body)
        // A missing header yields an empty token, and a header without the Bearer prefix is hashed
        // as it stands; neither matches a stored hash.
        val token = session.headers["authorization"]?.removePrefix("Bearer ").orEmpty()
        val authenticatedTokenHash = prefs.getString("token_hash", "")!!
        // An empty stored hash means nothing is paired. Otherwise the hex strings are compared
        // with MessageDigest.isEqual.
        if (authenticatedTokenHash.isEmpty() || !MessageDigest.isEqual(hash(token).toByteArray(), authenticatedTokenHash.toByteArray())) return reply(Response.Status.UNAUTHORIZED, message = "请扫描电视二维码配对")
        when { session.uri == "/lan/status" && session.method == Method.GET -> reply(Response.Status.OK, JSONObject().put("device_id", deviceId).put("device_name", Build.MODEL).put("app_version", BuildConfig.VERSION_NAME).put("service_recovery", JSONObject().put("automatic_restarts", context.getSharedPreferences("service_runtime", Context.MODE_PRIVATE).getInt("automatic_restarts", 0)).put("last_automatic_restart_at", context.getSharedPreferences("service_runtime", Context.MODE_PRIVATE).getLong("last_automatic_restart_at", 0L))).put("study", study.status()).put("round", StudyService.roundStatus() ?: JSONObject.NULL).put("question_visible", StudyService.questionVisible).put("overlay_allowed", Settings.canDrawOverlays(context)))
        // The reply is built first; revoke then takes the object lock and clears the token.
        session.uri == "/lan/unpair" && session.method == Method.POST -> reply(Response.Status.OK).also { revoke() }
        // Answers 410 for these paths whatever the method.
        session.uri in listOf("/lan/schedule", "/lan/bank") -> reply(Response.Status.GONE, message = "旧学习计划和电视独立题库接口已废除，请使用题目任务")
        session.uri == "/lan/tasks" && session.method == Method.GET -> reply(Response.Status.OK, study.exportTasks())
        // Task changes pass the hash that was authenticated here, so onMain can reject them if
        // pairing changed in the meantime.
        session.uri == "/lan/tasks" && session.method == Method.POST -> onMain(authenticatedTokenHash) { study.applyTask(body) }
        session.uri == "/lan/tasks/control" && session.method == Method.POST -> onMain(authenticatedTokenHash) { study.controlTask(body) }
        session.uri == "/lan/unlock" && session.method == Method.POST -> onMain(authenticatedTokenHash) { study.applyUnlock(body) }
        session.uri == "/lan/records" && session.method == Method.GET -> synchronized(this) { reply(Response.Status.OK, JSONArray(prefs.getString("records", "[]")!!)) }
        // The last path segment is used as the command id; an unknown id gets 404.
        session.uri.startsWith("/lan/commands/") && session.method == Method.GET -> synchronized(this) { JSONObject(prefs.getString("commands", "{}")!!).optJSONObject(session.uri.substringAfterLast('/'))?.let { reply(Response.Status.OK, it) } ?: reply(Response.Status.NOT_FOUND, message = "命令不存在") }
        session.uri == "/lan/commands" && session.method == Method.POST -> submit(body, authenticatedTokenHash)
        else -> reply(Response.Status.NOT_FOUND, message = "接口不存在")
    } } catch (_: Exception) { reply(Response.Status.BAD_REQUEST, message = "请求无效或电视暂不可用") } }

    /**
     * Runs the action on the main looper and waits up to 3 seconds. A timeout gives 503, although
     * the posted action can still run later. A thrown exception gives 409 with its message.
     */
    private fun onMain(authenticatedTokenHash: String, action: () -> JSONObject): Response {
        // data and error are written on the main thread and read after await; the latch makes
        // those writes visible to this thread.
        val done = CountDownLatch(1); var data: JSONObject? = null; var error: Exception? = null
        // Checking stopped and the token again on the main thread aborts work that was
        // authenticated before an unpair or stop.
        main.post { try { if (stopped || prefs.getString("token_hash", "") != authenticatedTokenHash) throw IllegalStateException("配对或服务已变更，请重新连接"); data = action() } catch (e: Exception) { error = e } finally { done.countDown() } }
        if (!done.await(3, TimeUnit.SECONDS)) return reply(Response.Status.SERVICE_UNAVAILABLE, message = "电视尚未确认操作，请使用原请求重试")
        error?.let { return reply(Response.Status.CONFLICT, message = it.message ?: "操作未完成") }
        return reply(Response.Status.OK, data ?: JSONObject())
    }

    /**
     * Synchronized with openPairing and revoke. The pairing token is cleared on success, so each
     * QR code pairs once.
     */
    @Synchronized private fun pair(body: JSONObject): Response {
        if (pairingToken.isEmpty() || pairingDeadline <= System.currentTimeMillis() || body.optString("pairing_token") != pairingToken) return reply(Response.Status.GONE, message = "配对码已使用或过期，请在电视重新开启配对")
        // Only the hash is stored, and the raw token is returned just this once. Replacing the
        // hash cuts off any phone paired earlier.
        val token = secret(); persist("token_hash", hash(token)); pairingToken = ""; pairingDeadline = 0
        return reply(Response.Status.OK, JSONObject().put("token", token).put("device_id", deviceId).put("device_name", Build.MODEL))
    }

    private fun submit(body: JSONObject, authenticatedTokenHash: String): Response {
        val commandId = body.getString("command_id")
        // Round-tripping through UUID accepts only the canonical lowercase form, so uppercase or
        // otherwise reformatted ids are rejected.
        require(UUID.fromString(commandId).toString() == commandId)
        val question = body.getJSONObject("question"); LocalStudy.validateQuestion(question)
        // 指纹由题目内容生成；同一命令编号重试时据此判断内容是否被修改。
        val fingerprint = hash(question.toString())
        synchronized(this) {
            val commands = JSONObject(prefs.getString("commands", "{}")!!); commands.optJSONObject(commandId)?.let {
                // A retry with the same id and content gets back the stored record in whatever
                // state it is; changed content gets 409.
                if (it.optString("fingerprint") == fingerprint) return reply(Response.Status.OK, it)
                return reply(Response.Status.CONFLICT, message = "命令编号已使用，请勿修改重试内容")
            }
            // expires_at must lie in the future and no more than 120 seconds ahead.
            val expiresAt = body.getLong("expires_at"); if (expiresAt <= System.currentTimeMillis() || expiresAt > System.currentTimeMillis() + 120_000) return reply(Response.Status.GONE, message = "命令已过期或时间不正确")
            // At 100 entries, expired entries are removed until fewer than 100 remain. The keys
            // are copied first so removal does not disturb the iteration.
            if (commands.length() >= 100) commands.keys().asSequence().toList().forEach { if (commands.getJSONObject(it).optLong("expires_at") < System.currentTimeMillis() && commands.length() >= 100) commands.remove(it) }
            if (commands.length() >= 100) return reply(Response.Status.SERVICE_UNAVAILABLE, message = "近期请求较多，请稍后重试")
            val executing = JSONObject().put("command_id", commandId).put("expires_at", expiresAt).put("status", "EXECUTING").put("fingerprint", fingerprint).put("message", "等待电视执行")
            // The command is saved as EXECUTING before it is posted, so init marks it FAILED if
            // the app exits before it finishes.
            commands.put(commandId, executing); persist("commands", commands)
        }
        val done = CountDownLatch(1); var displayed = false
        main.post {
            try {
                // 无论成功与否都要释放等待中的请求线程。
                val acceptable = !stopped && prefs.getString("token_hash", "") == authenticatedTokenHash && body.getLong("expires_at") > System.currentTimeMillis() && !StudyService.questionVisible && Settings.canDrawOverlays(context)
                // show is called only when every condition holds, because && short-circuits.
                displayed = acceptable && show(question, commandId)
                synchronized(this) {
                    // Re-read under the lock, because other submissions may have saved the map
                    // since this one was stored.
                    val latestCommands = JSONObject(prefs.getString("commands", "{}")!!)
                    latestCommands.getJSONObject(commandId).put("status", if (displayed) "SUCCESS" else "FAILED").put("message", if (displayed) "电视已创建答题窗口" else "未显示：请检查权限、当前答题状态或命令是否过期")
                    persist("commands", latestCommands)
                }
            } catch (exception: Exception) {
                Log.e(StudyService.TAG, "LAN execution result could not be saved", exception)
            } finally { done.countDown() }
        }
        // The wait result is ignored. After a timeout the reply carries the record as stored,
        // possibly still EXECUTING, and the client can poll /lan/commands/{id}.
        done.await(3, TimeUnit.SECONDS)
        return synchronized(this) { reply(Response.Status.OK, JSONObject(prefs.getString("commands", "{}")!!).getJSONObject(commandId)) }
    }

    // 保存答题记录，最多保留最近 100 条。
    @Synchronized
    fun answer(commandId: String, question: JSONObject, selected: String, seconds: Int) {
        val records = JSONArray(prefs.getString("records", "[]")!!)
        // correct is true only for exact string equality with the question's answer field; if that
        // field is missing, getString throws.
        records.put(JSONObject().put("record_id", UUID.randomUUID().toString()).put("command_id", commandId).put("question_snapshot", question).put("selected_answer", selected).put("correct", selected == question.getString("answer")).put("duration_seconds", seconds).put("answered_at", System.currentTimeMillis()))
        // Removes from the front, so the oldest records go first; with 101 records, index 0 is
        // dropped.
        while (records.length() > 100) records.remove(0)
        persist("records", records)
    }

    /**
     * Posts removed from the main handler never count down their latches, so request threads still
     * waiting fall through their 3-second timeout.
     */
    override fun stop() { stopped = true; if (current === this) current = null; main.removeCallbacksAndMessages(null); super.stop() }
}
