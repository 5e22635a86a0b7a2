/*
 * Runs cloud mode end to end against a cloud server started inside the test JVM, with overlay
 * permission granted before each test. Helpers seed a TV that is already bound into cloud_link,
 * queue commands on the server with an ISO-8601 UTC expiry, and read back the results and records
 * the TV reported. CloudLink works on its own threads, so the tests poll with until, which also
 * runs the main looper, instead of idling once. After each test both the service and the server
 * are stopped.
 */
package cn.jalremex.tv

import android.content.Intent
import android.os.Looper
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn

/** Cloud mode against the stand-in of the cloud service, started in this JVM. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own freshly
     * started server.
     */
    private val cloud = CloudStandIn().begin()
    @Before fun grant() = ShadowSettings.setCanDrawOverlays(true)
    @After fun stop() { Host.stop(); cloud.stop() }

    /** Runs the main looper until the condition holds; CloudLink ticks every 10 s on its own thread. */
    private fun until(seconds: Int = 25, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Host.idle(); Thread.sleep(20) }
    }

    /**
     * Starts the cloud link by delivering a CONNECT intent straight to StudyService.
     */
    private fun connect() = Host.deliver(Intent(Host.app, StudyService::class.java).setAction(StudyService.CONNECT))

    /** A TV that registered and was bound before this start. */
    private fun boundTv(): String {
        val created = cloud.register()
        val id = cloud.bind(created.getString("qr_content"))
        Host.prefs("cloud_link").edit().putString("base_url", BuildConfig.DEFAULT_CLOUD_API_URL)
            .putString("device_token", created.getString("device_token")).putString("device_id", id).commit()
        return id
    }

    /**
     * Returns the TV id unchanged, after connecting and waiting until the server reports that TV
     * online.
     */
    private fun online(tv: String) = tv.also { connect(); until { cloud.online(tv) } }

    /**
     * expires_at is expiresIn milliseconds from now, formatted in UTC with milliseconds and a
     * literal Z. A negative expiresIn makes the command expired before it is sent.
     */
    private fun command(type: String, payload: JSONObject, expiresIn: Long = 60_000) = JSONObject()
        .put("command_id", UUID.randomUUID().toString()).put("command_type", type).put("payload", payload)
        .put("expires_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + expiresIn)))

    /**
     * Null until the TV has reported a result for that command_id.
     */
    private fun result(command: JSONObject) = cloud.received().getJSONObject("results").optJSONObject(command.getString("command_id"))

    @Test fun linkScreenShowsTheCloudsCodeThenTheBoundState() {
        // checkActivities(true) makes Robolectric throw when no activity can handle an intent, so
        // the permission button must fall back to its toast.
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(Host.app).checkActivities(true)
        val screen = Robolectric.buildActivity(LinkActivity::class.java).setup().get()
        // A TV without the overlay permission page says so, and its pairing code stays on screen.
        Host.tap(screen.window.decorView, "开启悬浮窗权限（出题需要）")
        assertEquals("电视未提供授权页面，请在系统应用权限中查找", ShadowToast.getTextOfLatestToast())
        Host.deliver()
        // The pairing code exists once CloudLink's message asks for a scan. One more second of
        // looper time lets the screen show it.
        until { CloudLink.message.startsWith("请用小程序扫码绑定") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = screen.window.decorView
        assertTrue(Host.texts(root).toString(), Host.texts(root).any { it.startsWith("请用小程序扫码绑定；二维码 4:5") })
        // The QR bitmap on screen, decoded, must carry exactly CloudLink.qrContent.
        assertEquals(CloudLink.qrContent, Host.qr(root, "扫描电视配对码"))
        cloud.bind(CloudLink.qrContent)
        until { CloudLink.bound }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(BindingPolicy.boundDetail(true) in Host.texts(root))
    }

    @Test fun commandsRunOnTheTvAndTheirResultsAndRecordsReachTheCloud() {
        // This GET_STATUS is queued before the TV connects and must still be picked up once it is
        // online.
        val tv = boundTv()
        val polled = command("GET_STATUS", JSONObject())
        cloud.command(tv, polled)
        online(tv)
        until { result(polled)?.optString("status") == "SUCCESS" }
        val show = command("SHOW_QUESTION", Host.question("水是湿的吗？"))
        cloud.command(tv, show)
        until { Host.overlay() != null }
        Host.tap(Host.overlay()!!, "A    对")
        // The overlay must be gone immediately after the right answer. The result and the single
        // record reach the server later.
        assertNull(Host.overlay())
        until { result(show)?.optString("status") == "SUCCESS" && cloud.received().getJSONObject("records").length() == 1 }
        val record = cloud.received().getJSONObject("records").let { it.getJSONObject(it.keys().next()) }
        assertEquals(show.getString("command_id"), record.getString("command_id"))
        assertEquals("A", record.getString("selected_answer"))
        val status = command("GET_STATUS", JSONObject())
        // The answered SHOW_QUESTION is sent again with its old command_id. The test waits for the
        // GET_STATUS queued after it and then checks that no overlay came back.
        cloud.command(tv, show)
        cloud.command(tv, status)
        until { result(status) != null }
        assertNull(Host.overlay())

        // Already expired when queued.
        val expired = command("SHOW_QUESTION", Host.question("过期了"), expiresIn = -1_000)
        val unknown = command("REBOOT", JSONObject())
        val taskId = UUID.randomUUID().toString()
        val publish = command("TASK_PUBLISH", Host.task(taskId, UUID.randomUUID().toString()))
        listOf(expired, unknown, publish).forEach { cloud.command(tv, it) }
        // Waits until all three have a final status, since the TV handles them in its own time.
        until { listOf(expired, unknown, publish).all { result(it)?.optString("status") in listOf("SUCCESS", "FAILED") } }
        assertEquals("FAILED", result(expired)!!.getString("status"))
        assertEquals("FAILED", result(unknown)!!.getString("status"))
        val receipt = result(publish)!!.getJSONObject("receipt")
        assertEquals(taskId, receipt.getString("task_id"))
        // task_revision takes the publish's request_id, and expected_version 0 is the version of a
        // task that has never been controlled.
        val pause = command("TASK_CONTROL", JSONObject().put("request_id", UUID.randomUUID().toString()).put("task_id", taskId)
            .put("task_revision", receipt.getString("request_id")).put("expected_version", 0).put("action", "PAUSE"))
        cloud.command(tv, pause)
        until { result(pause)?.optString("status") == "SUCCESS" }
        assertEquals("PAUSING", result(pause)!!.getJSONObject("receipt").getString("execution_state"))
    }

    @Test fun unbindingResetsTheBindingAndShowsANewCode() {
        // Unbound while the TV was off: its first heartbeat gets HTTP 401.
        val tv = boundTv()
        cloud.unbind(tv)
        connect()
        // A new pairing code appears, with a notice about the unbinding. The server then holds two
        // devices, the old one marked UNBOUND and the one registered anew.
        until { CloudLink.qrContent.isNotEmpty() }
        assertEquals("家长已解除绑定，请用手机重新扫码", CloudLink.notice)
        assertEquals("UNBOUND", cloud.received().getJSONObject("devices").getJSONObject(tv).getString("state"))
        assertEquals(2, cloud.received().getJSONObject("devices").length())
        cloud.bind(CloudLink.qrContent)
        // Binding the new code must also clear the notice.
        until { CloudLink.bound && CloudLink.notice.isEmpty() }
    }

    @Test fun anAnomalousCredentialStopsTheLinkUntilClearedOnTheTv() {
        val tv = boundTv()
        val root = Robolectric.buildActivity(LinkActivity::class.java).setup().get().window.decorView
        Host.deliver()
        until { cloud.online(tv) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(BindingPolicy.boundDetail(true) in Host.texts(root))
        // An ANOMALY unbind must show the local-clear message in place of the bound detail.
        cloud.unbind(tv, BindingPolicy.ANOMALY)
        val clear = BindingPolicy.message(BindingRecovery.LOCAL_CLEAR_REQUIRED)
        until { CloudLink.message == clear }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Host.texts(root).toString(), clear in Host.texts(root))
        assertFalse(BindingPolicy.boundDetail(true) in Host.texts(root))
        // The socket's 4001 close and a refused tick request may each have asked once.
        Thread.sleep(1_000)
        val requests = cloud.requests
        Thread.sleep(11_000)
        Host.idle()
        assertEquals(requests, cloud.requests)
    }

    @Test fun bindingStatesAndHandledCommands() {
        assertEquals(BindingRecovery.RESET_AND_REPAIR, BindingPolicy.recovery("UNBOUND"))
        assertEquals(BindingRecovery.LOCAL_CLEAR_REQUIRED, BindingPolicy.recovery("ANOMALY"))
        // Only exact uppercase states map to a specific recovery. Anything else, including
        // lowercase, empty or null, means retry later.
        listOf("OFFLINE", "unbound", "", null).forEach { assertEquals(BindingRecovery.RETRY_LATER, BindingPolicy.recovery(it)) }
        // A handled command stored as EXECUTING must be reported by previous as FAILED, while a
        // stored SUCCESS stays SUCCESS.
        Host.prefs("cloud_link").edit().putString("handled", JSONObject().put("cut", JSONObject().put("status", "EXECUTING"))
            .put("done", JSONObject().put("status", "SUCCESS")).toString()).commit()
        val link = CloudLink(Host.app, Host.prefs("question_round"), { JSONObject() }, {}, {})
        assertEquals("FAILED", link.previous("cut")!!.getString("status"))
        assertEquals("SUCCESS", link.previous("done")!!.getString("status"))
        link.close()
    }
}
