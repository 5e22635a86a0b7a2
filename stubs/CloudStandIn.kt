/*
 * Stand-in for the cloud service that commands TVs; it is not that service. One HTTPS and WebSocket
 * port serves the TV's calls as CloudLink makes them, and a few admin calls play the parent's side:
 * bind the TV whose code was scanned, send it commands, unbind it, list what it sent back.
 * Start it alone with `mvn -q test-compile exec:java` (see README); tests start it in their JVM.
 */
package stubs

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocketFrame
import java.io.FileInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class CloudStandIn(port: Int = 443, keystore: String = "target/cloud.p12", password: String = "changeit") : NanoWSD(port) {
    /** State is PAIRING until the parent binds it, then BOUND, then UNBOUND or ANOMALY. */
    private class Device(val id: String, val token: String) {
        var state = "PAIRING"; var qr = ""; var qrExpiresAt = 0L
        var heartbeat = JSONObject(); val queue = JSONArray(); var socket: WebSocket? = null
    }

    private val devices = mutableMapOf<String, Device>()
    private val results = JSONObject()
    private val records = JSONObject()
    /** Requests that reached the service from TVs, the admin calls aside. */
    @Volatile var requests = 0; private set

    init {
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, password.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
        makeSecure(makeSSLSocketFactory(store, keys), null)
    }

    /** Without a read timeout, so that an idle device socket stays open. */
    fun begin() = apply { start(0, true) }

    private fun secret() = ByteArray(24).also { SecureRandom().nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun newCode(device: Device): JSONObject {
        device.qr = "tvlink:pair:" + secret(); device.qrExpiresAt = System.currentTimeMillis() + 300_000
        return JSONObject().put("qr_content", device.qr).put("expires_in", 300)
    }

    @Synchronized fun register(): JSONObject {
        val device = Device(UUID.randomUUID().toString(), secret()).also { devices[it.token] = it }
        return newCode(device).put("device_token", device.token).put("device_id", device.id)
    }

    private fun device(id: String) = devices.values.first { it.id == id }

    /** The parent scanned this code: binds the TV that shows it while the code is valid. */
    @Synchronized fun bind(qr: String): String = devices.values.first {
        it.state == "PAIRING" && it.qr == qr && it.qrExpiresAt > System.currentTimeMillis()
    }.also { it.state = "BOUND"; it.qr = "" }.id

    /** Pushes the command on the TV's socket when it is open, else queues it for the TV's poll. */
    @Synchronized fun command(deviceId: String, command: JSONObject) {
        val device = device(deviceId)
        device.socket?.takeIf { it.isOpen }?.send(JSONObject().put("type", "COMMAND").put("command", command).toString())
            ?: device.queue.put(command)
    }

    /** UNBOUND when the owner unbinds, ANOMALY for a credential gone bad; an open socket closes with 4001. */
    @Synchronized fun unbind(deviceId: String, state: String = "UNBOUND") {
        val device = device(deviceId)
        device.state = state
        val reason = "unbound".toByteArray()
        device.socket?.takeIf { it.isOpen }?.sendFrame(WebSocketFrame(WebSocketFrame.OpCode.Close, true,
            byteArrayOf((4001 shr 8).toByte(), (4001 and 0xff).toByte()) + reason))
    }

    @Synchronized fun online(deviceId: String) = device(deviceId).socket?.isOpen == true

    /** Command results by command id, answer records by record id, and each TV's last heartbeat. */
    @Synchronized fun received(): JSONObject = JSONObject().put("results", JSONObject(results.toString()))
        .put("records", JSONObject(records.toString()))
        .put("devices", JSONObject().apply { devices.values.forEach { put(it.id, JSONObject().put("state", it.state).put("heartbeat", it.heartbeat)) } })

    private fun reply(data: Any, status: Response.Status = Response.Status.OK) = newFixedLengthResponse(status, "application/json; charset=utf-8",
        JSONObject().put("code", if (status == Response.Status.OK) 0 else status.requestStatus).put("data", data).toString())

    private fun caller(session: IHTTPSession) = devices[session.headers["authorization"].orEmpty().removePrefix("Bearer ")]

    override fun serve(session: IHTTPSession): Response = synchronized(this) {
        if (isWebsocketRequested(session) && (session.uri != "/ws/device" || caller(session)?.state != "BOUND"))
            reply(JSONObject.NULL, Response.Status.UNAUTHORIZED) else super.serve(session)
    }

    override fun serveHttp(session: IHTTPSession): Response = synchronized(this) {
        try {
            val post = session.method == Method.POST
            val length = session.headers["content-length"]?.toInt() ?: 0
            val body = if (post && length > 0) JSONObject(String(session.inputStream.readNBytes(length))) else JSONObject()
            val path = session.uri
            if (path.startsWith("/admin/")) return admin(path, body)
            requests++
            if (post && path == "/api/devices/pairing") return reply(register())
            val device = caller(session)
            if (post && path == "/api/device/revoked") return device?.let { reply(JSONObject().put("state", it.state)) }
                ?: reply(JSONObject.NULL, Response.Status.UNAUTHORIZED)
            if (device == null || device.state !in listOf("PAIRING", "BOUND")) return reply(JSONObject.NULL, Response.Status.UNAUTHORIZED)
            when {
                post && path == "/api/device/pairing" -> reply(newCode(device))
                post && path == "/api/device/heartbeat" -> { device.heartbeat = body; reply(JSONObject().put("bound", device.state == "BOUND")) }
                !post && path == "/api/device/commands" -> reply(JSONArray(device.queue.toString())).also { while (device.queue.length() > 0) device.queue.remove(0) }
                post && path.matches(Regex("/api/device/commands/[^/]+/result")) -> { results.put(path.split("/")[4], body); reply(JSONObject()) }
                post && path == "/api/records" -> { records.put(body.getString("record_id"), body); reply(JSONObject()) }
                else -> reply(JSONObject.NULL, Response.Status.NOT_FOUND)
            }
        } catch (error: Exception) { reply(error.toString(), Response.Status.BAD_REQUEST) }
    }

    private fun admin(path: String, body: JSONObject): Response = when (path) {
        "/admin/bind" -> reply(JSONObject().put("device_id", bind(body.getString("qr_content"))))
        "/admin/command" -> reply(JSONObject()).also { command(body.getString("device_id"), body.getJSONObject("command")) }
        "/admin/unbind" -> reply(JSONObject()).also { unbind(body.getString("device_id"), body.optString("state", "UNBOUND")) }
        "/admin/received" -> reply(received())
        else -> reply(JSONObject.NULL, Response.Status.NOT_FOUND)
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = object : WebSocket(handshake) {
        override fun onOpen() { synchronized(this@CloudStandIn) { caller(handshake)?.socket = this } }
        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {}
        override fun onMessage(message: WebSocketFrame) {}
        override fun onPong(pong: WebSocketFrame) {}
        override fun onException(exception: IOException) {}
    }
}

fun main(args: Array<String>) {
    CloudStandIn(args.getOrNull(0)?.toInt() ?: 443).begin()
    println("cloud stand-in listening on port ${args.getOrNull(0) ?: 443}; admin: /admin/bind, /admin/command, /admin/unbind, /admin/received")
    Thread.sleep(Long.MAX_VALUE)
}
