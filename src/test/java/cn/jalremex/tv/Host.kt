package cn.jalremex.tv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** The host's part in tests: the TV's network link, started services, the screen and the phone. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<StudyService>? = null

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Hands an intent that the app started to the one StudyService, as Android would. */
    fun deliver(intent: Intent = shadowOf(app).nextStartedService): StudyService {
        val controller = service ?: Robolectric.buildService(StudyService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, 1)
        return controller.get()
    }

    fun stop() { service?.destroy(); service = null; LanServer.current?.stop() }

    /** A Wi-Fi link with the given private addresses, such as "192.168.31.20/24". */
    fun wifi(vararg addresses: String) {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(7)
        connectivity.clearAllNetworks()
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        })
        connectivity.setLinkProperties(network, LinkProperties().apply { addresses.forEach { addLinkAddress(LinkAddress(it)) } })
    }

    fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    fun find(view: View, text: String): View? = if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else view.takeIf { (it as? TextView)?.text?.toString() == text }

    /** The text of the QR code that the screen shows in the image with this description. */
    fun qr(view: View, description: String): String {
        fun images(view: View): List<ImageView> = if (view is ViewGroup) (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
            else listOfNotNull(view as? ImageView)
        val bitmap = (images(view).single { it.contentDescription == description }.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The screens draw clean codes; without this hint ZXing's finder misses about one in fifty.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    fun tap(view: View, text: String) = check(find(view, text)!!.performClick())

    /** The question overlay that StudyService put on screen, or null. */
    fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.lastOrNull()

    /** A question as the phone sends it: A is right, B is wrong. */
    fun question(content: String) = JSONObject().put("question_id", UUID.randomUUID().toString()).put("content", content)
        .put("options", JSONArray().put(JSONObject().put("key", "A").put("text", "对")).put(JSONObject().put("key", "B").put("text", "错")))
        .put("answer", "A")

    /** A task as the phone publishes it: IMMEDIATE, two questions, one a round, every 30 minutes. */
    fun task(taskId: String, request: String, title: String = "口算") = JSONObject().put("request_id", request)
        .put("expected_revision", "").put("task_schema", 4)
        .put("task", JSONObject().put("task_id", taskId).put("title", title).put("start_mode", "IMMEDIATE")
            .put("starts_at", 0).put("interval_minutes", 30).put("questions_per_round", 1)
            .put("questions", JSONArray().put(question("第一题")).put(question("第二题"))))

    /** The remote's Back key, as the overlay's panel receives it. */
    fun back() = (overlay() as ViewGroup).getChildAt(0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A request handed to the server as it arrives from a source on the TV's subnet. */
    fun serve(uri: String, body: String, from: String = "192.168.31.77"): JSONObject {
        val bytes = body.toByteArray()
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHTTPSession::class.java)) { _, method, _ ->
            when (method.name) {
                "getRemoteIpAddress" -> from; "getUri" -> uri; "getMethod" -> Method.POST
                "getHeaders" -> mapOf("content-length" to "${bytes.size}"); "getInputStream" -> ByteArrayInputStream(bytes)
                else -> null
            }
        } as IHTTPSession
        val response = LanServer.current!!.serve(session)
        return JSONObject(response.data.reader().readText()).put("status", response.status.requestStatus)
    }

    /** The phone's pairing call: only a source on the TV's subnet may pair. */
    fun pair(token: String, from: String = "192.168.31.77") = serve("/lan/pair", JSONObject().put("pairing_token", token).toString(), from)

    /** The phone's call over HTTP to the TV, with the main looper run while it is in flight. */
    fun call(method: String, path: String, token: String? = null, body: Any? = null): JSONObject {
        val request = Executors.newSingleThreadExecutor().submit<JSONObject> {
            val connection = URL("http://127.0.0.1:${LanServer.PORT}$path").openConnection() as HttpURLConnection
            connection.requestMethod = method
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream).reader().readText()
            JSONObject(text).put("status", status)
        }
        while (!request.isDone) { idle(); Thread.sleep(5) }
        return request.get()
    }
}
