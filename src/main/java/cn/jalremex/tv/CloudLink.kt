/*
 * Keeps the device paired with a cloud service over HTTPS polling plus a WebSocket, reporting
 * status, relaying commands and uploading answer records. start schedules tick every 10 seconds on
 * one worker thread. tick creates a pairing token when none is stored and sends a heartbeat; once
 * bound, it opens the socket, polls commands, and uploads pending command results and records.
 * Commands from either channel reach the command callback on the main thread, while result
 * persists outcomes before they are uploaded. A 401 response, or socket close code 4001, starts a
 * revocation check that may wipe the binding and post onUnbound.
 */
package cn.jalremex.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * roundPrefs supplies a second record store under "cloud_attempts". studyStatus is sampled into
 * every heartbeat, and command and onUnbound are always invoked through the main Handler.
 */
class CloudLink(
    private val context: Context,
    private val roundPrefs: SharedPreferences,
    private val studyStatus: () -> JSONObject,
    private val command: (JSONObject) -> Unit,
    private val onUnbound: () -> Unit
) {
    /**
     * Process-wide status written by this class, mostly from the worker thread, and readable
     * elsewhere; the setters are private, so only CloudLink changes it.
     */
    companion object {
        @Volatile var bound = false; private set
        @Volatile var live = false; private set
        @Volatile var pairingDeadline = 0L; private set
        @Volatile var message = "尚未连接云端"; private set
        @Volatile var qrContent = ""; private set
        @Volatile var notice = ""; private set
    }

    private val prefs = context.getSharedPreferences("cloud_link", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs tick, socket events (via enqueue) and flushes, so token, socket, socketOpen
     * and tickCount are used without locks.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * callTimeout caps a whole call at 20 s; with fixed-delay scheduling a slow tick postpones the
     * next one instead of overlapping it. A redirect is not a success, so request fails on it.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    private val base = prefs.getString("base_url", "")!!.trimEnd('/')
    private var token = prefs.getString("device_token", "")!!
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private var socket: WebSocket? = null
    private var socketOpen = false
    private var tickCount = 0
    @Volatile private var closed = false
    /**
     * Once set, every later scheduled tick is skipped for the life of this instance.
     */
    @Volatile private var unauthorized = false

    /**
     * Commands still marked EXECUTING belong to a process that died mid-run; rewriting them as
     * FAILED (with no uploaded flag) makes flushResults report them.
     */
    init {
        val handled = JSONObject(prefs.getString("handled", "{}")!!)
        for (commandId in handled.keys().asSequence().toList()) {
            if (handled.optJSONObject(commandId)?.optString("status") == "EXECUTING") {
                handled.put(commandId, JSONObject().put("status", "FAILED").put("message", "执行期间应用中断，请重新投放"))
            }
        }
        prefs.edit().putString("handled", handled.toString()).commit()
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; the output is UTC with
     * a literal Z, e.g. 2020-01-02T03:04:05.678Z.
     */
    private fun nowIso(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /**
     * Both checks leave only a status message and schedule nothing. The catch blocks keep the
     * schedule alive, because an exception escaping a scheduled task suppresses its later runs; a
     * generic failure marks the link not live and the next run retries.
     */
    fun start() {
        if (!base.startsWith("https://")) { message = "请先配置 HTTPS 云端地址"; return }
        if (base != BuildConfig.DEFAULT_CLOUD_API_URL) { message = "请使用正式版服务地址"; return }
        worker.scheduleWithFixedDelay({ if (!closed && !unauthorized) try { tick() }
        catch (_: DeviceRevoked) { confirmRevocation() }
        catch (error: Exception) { if (!closed && !unauthorized) { Log.w("ScreenLearnCloud", "Cloud request failed: ${error.javaClass.simpleName}"); live = false; message = "云端连接中断，稍后自动重试" } } }, 0, 10, TimeUnit.SECONDS)
    }

    /**
     * Returns the envelope's "data" member, a JSONObject or JSONArray that callers cast. A missing
     * body becomes "{}", whose absent code reads as -1, so the check throws; a missing data member
     * throws JSONException.
     */
    private fun request(path: String, method: String = "GET", body: JSONObject = JSONObject()): Any {
        val request = Request.Builder().url(base + path)
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        if (method == "GET") request.get() else request.method(method, body.toString().toRequestBody(jsonType))
        http.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) Log.w("ScreenLearnCloud", "Cloud request returned HTTP ${response.code}")
            // Checked before the generic failure so that an expired credential goes to
            // confirmRevocation instead of a plain retry.
            if (response.code == 401) throw DeviceRevoked()
            if (!response.isSuccessful) error("Cloud request failed")
            val parsed = JSONObject(response.body?.string() ?: "{}")
            check(parsed.optInt("code", -1) == 0)
            return parsed["data"]
        }
    }

    /**
     * Skipped when closed or when the token is already gone. RESET_AND_REPAIR wipes local pairing
     * and notifies the owner, LOCAL_CLEAR_REQUIRED halts ticking through unauthorized, and
     * RETRY_LATER keeps the token, so the next tick's 401 repeats this check.
     */
    private fun confirmRevocation() {
        if (closed || token.isEmpty()) return
        val recovery = BindingPolicy.recovery(revocationState())
        message = BindingPolicy.message(recovery)
        Log.i("ScreenLearnCloud", "Revocation check result=$recovery")
        when (recovery) {
            BindingRecovery.RESET_AND_REPAIR -> {
                dropBinding()
                main.post { if (!closed) onUnbound() }
            }
            BindingRecovery.LOCAL_CLEAR_REQUIRED -> { unauthorized = true; bound = false; live = false }
            BindingRecovery.RETRY_LATER -> Unit
        }
    }

    /**
     * Yields "ANOMALY" when local ids are missing or the check itself gets 401, and "OFFLINE" on
     * network errors, non-2xx replies or a missing data object; a data object without a state
     * gives an empty string.
     */
    private fun revocationState(): String {
        val deviceId = prefs.getString("device_id", "").orEmpty()
        if (deviceId.isBlank() || token.isBlank()) return "ANOMALY"
        return try {
            val request = Request.Builder().url(base + "/api/device/revoked")
                .header("Authorization", "Bearer $token")
                .post(JSONObject().put("device_id", deviceId).toString().toRequestBody(jsonType))
                .build()
            http.newCall(request).execute().use { response ->
                when {
                    response.code == 401 -> "ANOMALY"
                    response.isSuccessful -> JSONObject(response.body?.string() ?: "{}")
                        .optJSONObject("data")?.optString("state") ?: "OFFLINE"
                    else -> "OFFLINE"
                }
            }
        } catch (error: Exception) {
            Log.w("ScreenLearnCloud", "Revocation check failed: ${error.javaClass.simpleName}")
            "OFFLINE"
        }
    }

    /**
     * The count only feeds the log line. Kotlin's infix and does not short-circuit, so the second
     * store is cleared even if the first commit fails. The new random task_profile replaces the
     * previous value.
     */
    private fun dropBinding() {
        val discarded = JSONObject(prefs.getString("records", "{}")!!).length() +
            JSONObject(roundPrefs.getString("cloud_attempts", "{}")!!).length()
        token = ""
        // Both stores are committed; a failure to clear is only logged.
        val cleared = prefs.edit()
            .remove("device_token").remove("device_id").remove("records").remove("handled")
            .remove("last_question").putString("task_profile", UUID.randomUUID().toString())
            .commit() and roundPrefs.edit().remove("cloud_attempts").commit()
        if (!cleared) {
            Log.w("ScreenLearnCloud", "Local pairing state could not be fully cleared")
        }
        bound = false; live = false; qrContent = ""; pairingDeadline = 0L
        notice = "家长已解除绑定，请用手机重新扫码"
        // Cancelling fires onFailure, but socket is already null by the time that event runs, so
        // it changes nothing.
        socket?.cancel()
        socket = null
        socketOpen = false
        Log.i("ScreenLearnCloud", "Owner unbind confirmed; discarded $discarded unsent local records")
    }

    /**
     * Pairing runs only without a token; the device token and device_id are committed before the
     * QR data is published.
     */
    private fun tick() {
        if (token.isEmpty()) {
            val created = request("/api/devices/pairing", "POST", JSONObject()
                .put("model", Build.MODEL)
                .put("system_version", Build.VERSION.RELEASE)
                .put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName))
                as JSONObject
            token = created.getString("device_token")
            prefs.edit().putString("device_token", token).putString("device_id", created.getString("device_id")).commit()
            updatePairing(created)
        }
        val heartbeat = request("/api/device/heartbeat", "POST", JSONObject()
            .put("question_visible", StudyService.questionVisible)
            .put("overlay_allowed", Settings.canDrawOverlays(context))
            .put("study", studyStatus())
            .put("last_successful_question_at", prefs.getString("last_question", null))) as JSONObject
        bound = heartbeat.getBoolean("bound")
        live = true
        if (!bound) {
            live = false
            // A new pairing code is fetched only after the current one's deadline passes, so the
            // same QR stays shown across ticks.
            if (pairingDeadline <= System.currentTimeMillis()) updatePairing(request("/api/device/pairing", "POST") as JSONObject)
            message = "请用小程序扫码绑定；二维码 %d:%02d 后失效"
            return
        }
        qrContent = ""
        notice = ""
        message = if (socketOpen) "已绑定 · 实时连接正常" else "已绑定 · 云端连接正常"
        // A null socket means none was opened yet or the last one disconnected, so each bound tick
        // reconnects as needed.
        if (socket == null) connectSocket()
        // The counter increments first, so bound ticks 1, 4, 7… poll commands, roughly every 30 s
        // as a backstop to the socket.
        if (++tickCount % 3 == 1) {
            val commands = request("/api/device/commands") as JSONArray
            for (index in 0 until commands.length()) deliver(commands.getJSONObject(index))
        }
        flushResults()
        flushRecords()
    }

    private fun updatePairing(data: JSONObject) {
        qrContent = data.getString("qr_content")
        // expires_in is in seconds; 300 sets the deadline 300000 ms ahead.
        pairingDeadline = System.currentTimeMillis() + data.getLong("expires_in") * 1000
    }

    private fun connectSocket() {
        val wss = "wss://" + base.removePrefix("https://") + "/ws/device"
        socket = http.newWebSocket(Request.Builder().url(wss)
            .header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
            // OkHttp calls listeners on its own threads; enqueue moves the work onto the worker,
            // and the identity check ignores events from a socket that was already replaced.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                enqueue { if (socket === webSocket) socketOpen = true }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                enqueue {
                    try {
                        val event = JSONObject(text)
                        if (socket === webSocket && event.optString("type") == "COMMAND")
                            deliver(event.getJSONObject("command"))
                    } catch (_: Exception) { message = "收到无效命令，已忽略" }
                }
            }

            // Clearing socket lets the next bound tick reconnect. onFailure passes code 0, so only
            // a clean close with 4001 triggers the revocation check.
            private fun disconnected(webSocket: WebSocket, code: Int = 0) { enqueue {
                if (socket === webSocket) { socketOpen = false; socket = null }
                if (code == 4001) confirmRevocation()
            } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = disconnected(webSocket)
            // Answering the peer's close completes the handshake so that onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason); disconnected(webSocket) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = disconnected(webSocket, code)
        })
    }

    /**
     * After close, shutdownNow makes execute throw RejectedExecutionException, which is dropped
     * along with the work.
     */
    private fun enqueue(run: () -> Unit) {
        if (closed) return
        try { worker.execute(run) } catch (_: RejectedExecutionException) {}
    }

    /**
     * closed is checked again when the post runs, since it may have been set after posting.
     */
    private fun deliver(data: JSONObject) = main.post { if (!closed) command(data) }

    fun previous(id: String): JSONObject? =
        JSONObject(prefs.getString("handled", "{}")!!).optJSONObject(id)

    /**
     * A new entry replaces any older one for the id, dropping its uploaded flag. Past 250 entries,
     * keys are evicted from the front of the iteration order. A failed commit throws before any
     * upload is queued.
     */
    fun result(id: String, status: String, detail: String, receipt: JSONObject? = null, executedAt: Long? = null) {
        val handled = JSONObject(prefs.getString("handled", "{}")!!)
        val data = JSONObject().put("status", status).put("message", detail).put("receipt", receipt)
        if (executedAt != null) data.put("executed_at", executedAt)
        handled.put(id, data)
        while (handled.length() > 250) handled.remove(handled.keys().next())
        // Results are committed synchronously before they are uploaded.
        check(prefs.edit().putString("handled", handled.toString()).commit()) { "云端操作回执保存失败" }
        enqueue { try { flushResults() } catch (_: Exception) {} }
    }

    /**
     * Any failed request throws and leaves the remaining results for the next flush. Marking
     * rereads the stored map on the main thread, so a newer result for the same id with a
     * different status stays unmarked and is sent again.
     */
    private fun flushResults() {
        val handled = JSONObject(prefs.getString("handled", "{}")!!)
        for (id in handled.keys()) {
            val data = handled.getJSONObject(id)
            if (!data.optBoolean("uploaded")) {
                request("/api/device/commands/$id/result", "POST", data)
                // Mark as uploaded only if the stored result still has the
                // status that was just sent.
                main.post {
                    val latest = JSONObject(prefs.getString("handled", "{}")!!)
                    val current = latest.optJSONObject(id)
                    if (current != null && current.optString("status") == data.optString("status")) {
                        current.put("uploaded", true)
                        prefs.edit().putString("handled", latest.toString()).commit()
                    }
                }
            }
        }
    }

    /**
     * Stored for the last_successful_question_at field of the heartbeat.
     */
    fun shown() {
        prefs.edit().putString("last_question", nowIso()).commit()
    }

    /**
     * Only builds the record; nothing is stored or sent here.
     */
    fun taskAnswer(revision: String, round: String, question: String, selected: String, seconds: Int): JSONObject =
        JSONObject().put("record_id", UUID.randomUUID().toString()).put("command_id", revision)
            .put("round_id", round).put("question_id", question).put("selected_answer", selected)
            .put("duration_seconds", seconds).put("answered_at", nowIso())

    /**
     * Errors are swallowed; the next bound tick flushes again.
     */
    fun sync() = enqueue {
        if (bound) try { flushResults(); flushRecords() } catch (_: Exception) {}
    }

    /**
     * The record is committed before upload, so a failed send leaves it for a later flush.
     */
    fun answer(commandId: String, selected: String, seconds: Int) {
        val records = JSONObject(prefs.getString("records", "{}")!!)
        val id = UUID.randomUUID().toString()
        records.put(id, JSONObject().put("record_id", id).put("command_id", commandId)
            .put("selected_answer", selected).put("duration_seconds", seconds).put("answered_at", nowIso()))
        prefs.edit().putString("records", records.toString()).commit()
        enqueue { try { flushRecords() } catch (_: Exception) {} }
    }

    /**
     * Each sent record is removed on the main thread from a fresh read of the store, so records
     * added in the meantime survive. A failure stops the loop, and the rest wait for a later
     * flush.
     */
    private fun flushRecords() {
        for ((preferences, key) in listOf(prefs to "records", roundPrefs to "cloud_attempts")) {
            val records = JSONObject(preferences.getString(key, "{}")!!)
            for (id in records.keys()) {
                request("/api/records", "POST", records.getJSONObject(id))
                main.post {
                    val latest = JSONObject(preferences.getString(key, "{}")!!)
                    latest.remove(id)
                    preferences.edit().putString(key, latest.toString()).commit()
                }
            }
        }
    }

    /**
     * closed is set first so that enqueue and pending posts stop. After that, the socket,
     * in-flight calls and worker are halted, OkHttp's threads and connections are released, and
     * queued main-thread posts, including commands and onUnbound, are discarded.
     */
    fun close() {
        closed = true
        bound = false; live = false; qrContent = ""; pairingDeadline = 0L
        socket?.cancel()
        http.dispatcher.cancelAll()
        worker.shutdownNow()
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
        main.removeCallbacksAndMessages(null)
        message = "云端连接已停止"
    }
}
