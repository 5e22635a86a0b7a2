/*
 * Robolectric tests of the home screen, the settings actions and the arithmetic of QuestionRound.
 * Tests press views by their text through Host, hand the intents the app started to StudyService
 * with Host.deliver, and then check SharedPreferences, StudyService's static flags, the overlay
 * window or the LAN server's HTTP answers. Host.stop after each test destroys the service and any
 * LAN server, so that no state carries over.
 */
package cn.jalremex.tv

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The start, the run settings and the round rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @After fun stop() = Host.stop()

    /**
     * setup runs create, start and resume, so the screen's once-a-second refresh loop is already
     * posted.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Each tap records one started activity and nextStartedActivity removes it, so each check sees
     * the activity its own tap started.
     */
    @Test fun launcherOpensHomeAndItsThreeScreens() {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val home = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(ComponentName(Host.app, MainActivity::class.java), launch.component)
        val root = home.window.decorView
        listOf("家庭 Wi-Fi 连接（手机和电视在同一网络）" to LanActivity::class.java,
            "云端连接（手机和电视各自联网）" to LinkActivity::class.java, "运行设置" to SettingsActivity::class.java).forEach { (text, screen) ->
            Host.tap(root, text)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    /**
     * Both flags start true and the default passed to getBoolean is also true, so the test passes
     * only if the service writes false to both keys.
     */
    @Test fun stopClearsTheWantedModes() {
        Host.prefs("service_runtime").edit().putBoolean("lan_wanted", true).putBoolean("cloud_wanted", true).commit()
        Host.tap(settings().window.decorView, "停止服务")
        Host.deliver()
        assertFalse(Host.prefs("service_runtime").getBoolean("lan_wanted", true))
        assertFalse(Host.prefs("service_runtime").getBoolean("cloud_wanted", true))
    }

    /**
     * The first SHOW is delivered without overlay permission, and the service must not be left
     * running. Once permission is granted, a wrong option keeps the question up with a retry note
     * and the right option closes it.
     */
    @Test fun sampleQuestionNeedsOverlayPermissionAndClosesOnTheRightAnswer() {
        val screen = settings()
        Host.tap(screen.window.decorView, "显示示例题")
        Host.deliver()
        assertFalse(StudyService.running)
        ShadowSettings.setCanDrawOverlays(true)
        Host.tap(screen.window.decorView, "显示示例题")
        Host.deliver()
        assertTrue(StudyService.questionVisible)
        assertTrue("12 × 8 = ?" in Host.texts(Host.overlay()!!))
        Host.tap(Host.overlay()!!, "A    86")
        assertTrue("答案不对，再试一次。" in Host.texts(Host.overlay()!!))
        Host.tap(Host.overlay()!!, "B    96")
        assertFalse(StudyService.questionVisible)
        // A third sample question, dismissed with the remote's Back key, must end with the service
        // stopping itself.
        Host.tap(screen.window.decorView, "显示示例题")
        val service = Host.deliver()
        Host.back()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun audioTestShowsTheSampleAfterFiveSeconds() {
        ShadowSettings.setCanDrawOverlays(true)
        val screen = settings().window.decorView
        Host.tap(screen, "5 秒音频验证")
        Host.deliver()
        // Right after delivery the countdown reads the full 5 s. After 1 s of looper time the
        // status line shows the running state and a countdown, and after the other 4 s the
        // question is visible.
        assertEquals(5L, StudyService.remainingSeconds())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Host.texts(screen).toString(), Host.texts(screen).any { it.startsWith("服务运行中 · 5 秒音频验证") && it.endsWith("秒后出题") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(StudyService.questionVisible)
    }

    /**
     * Pairs through the server's serve method and proves that the token works over real HTTP, then
     * checks that the same token gets 401 after the revoke tap.
     */
    @Test fun revokeRefusesThePhonesOldToken() {
        Host.wifi("192.168.31.20/24")
        Host.deliver(Intent(Host.app, StudyService::class.java).setAction(StudyService.LAN))
        val qr = org.json.JSONObject(LanServer.current!!.qr("http://192.168.31.20:18765"))
        val token = Host.pair(qr.getString("pairing_token")).getJSONObject("data").getString("token")
        assertEquals(200, Host.call("GET", "/lan/status", token).getInt("status"))
        Host.tap(settings().window.decorView, "撤销手机配对（局域网）")
        assertEquals(401, Host.call("GET", "/lan/status", token).getInt("status"))
    }

    @Test fun threeMenuPressesOnTheCloudScreenOpenSettings() {
        val screen = Robolectric.buildActivity(LinkActivity::class.java).setup().get()
        // Three MENU key-downs on the cloud screen must start the settings screen.
        repeat(3) { screen.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)) }
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    /**
     * Clearing must remove device_token but keep base_url, which the activity writes back after
     * its clear.
     */
    @Test fun clearingTheCloudPairingDropsTheDeviceToken() {
        Host.prefs("cloud_link").edit().putString("base_url", BuildConfig.DEFAULT_CLOUD_API_URL).putString("device_token", "t").commit()
        Host.tap(settings().window.decorView, "清除本机云端配对")
        assertNull(Host.prefs("cloud_link").getString("device_token", null))
        assertEquals(BuildConfig.DEFAULT_CLOUD_API_URL, Host.prefs("cloud_link").getString("base_url", null))
    }

    /**
     * Traced: QuestionRound(2), then a right answer gives (2,1,0), then a wrong answer gives
     * (2,1,1), with total 3 and current question 2. Two more right answers make completed 3 ≥
     * total 3, and coerceAtMost keeps currentNumber at 3 instead of 4.
     */
    @Test fun aWrongAnswerAddsAQuestionAndRightAnswersFinishTheRound() {
        val wrong = QuestionRound(2).afterAnswer(true).afterAnswer(false)
        assertEquals(QuestionRound(2, 1, 1), wrong)
        assertEquals(3, wrong.total); assertEquals(2, wrong.currentNumber); assertFalse(wrong.finished)
        val done = wrong.afterAnswer(true).afterAnswer(true)
        assertTrue(done.finished); assertEquals(3, done.currentNumber)
    }
}
