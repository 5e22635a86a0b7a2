package cn.jalremex.tv

import android.content.Intent
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import java.util.UUID
import org.json.JSONArray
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

/** LAN mode as the phone and the TV's user drive it: pairing, calls, pushed questions, tasks, unlock, boot. */
@RunWith(RobolectricTestRunner::class)
class LanTest {
    @Before fun link() { Host.wifi("192.168.31.20/24"); ShadowSettings.setCanDrawOverlays(true) }
    @After fun stop() = Host.stop()

    private fun start() = Host.deliver(Intent(Host.app, StudyService::class.java).setAction(StudyService.LAN))
    private fun pairingToken() = JSONObject(LanServer.current!!.qr("http://192.168.31.20:18765")).getString("pairing_token")
    private fun paired(): String { start(); return Host.pair(pairingToken()).getJSONObject("data").getString("token") }
    /**
     * Moves the main looper's clock forward and runs whatever falls due, such as the next task
     * round.
     */
    private fun later(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
    /**
     * Empty when no overlay is up, so checks with "in" fail instead of throwing.
     */
    private fun onScreen() = Host.overlay()?.let(Host::texts).orEmpty()

    /**
     * One id per test instance, so publish and control in the same test address the same task.
     */
    private val taskId = UUID.randomUUID().toString()

    /** Publishes an IMMEDIATE task of two questions, one a round, every 30 minutes. */
    private fun publish(token: String, request: String = UUID.randomUUID().toString(), title: String = "口算") =
        Host.call("POST", "/lan/tasks", token, Host.task(taskId, request, title))

    /**
     * task_revision carries the request_id the task was published with. expected_version must
     * match the task's current control version.
     */
    private fun control(token: String, task: JSONObject, action: String, version: Int) = Host.call("POST", "/lan/tasks/control", token,
        JSONObject().put("request_id", UUID.randomUUID().toString()).put("task_id", task.getString("task_id"))
            .put("task_revision", task.getString("request_id")).put("expected_version", version).put("action", action))

    /**
     * minutes defaults to 30. The request_id is new on every call.
     */
    private fun unlock(token: String, action: String, version: Int, minutes: Int = 30) = Host.call("POST", "/lan/unlock", token,
        JSONObject().put("request_id", UUID.randomUUID().toString()).put("expected_version", version).put("action", action).put("minutes", minutes))

    private fun study(token: String) = Host.call("GET", "/lan/status", token).getJSONObject("data").getJSONObject("study")

    @Test fun lanScreenStartsReceivingAndShowsTheAddressCountdownAndCode() {
        // With two addresses, the first one is shown first and the switch button moves to the
        // second.
        Host.wifi("192.168.31.20/24", "10.0.0.5/8")
        val screen = Robolectric.buildActivity(LanActivity::class.java).setup().get()
        Host.deliver()
        later(0); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = screen.window.decorView
        assertTrue("连接地址：http://192.168.31.20:18765" in Host.texts(root))
        // One second after start, the pairing code's countdown reads 29.
        assertTrue(Host.texts(root).any { it.startsWith("接收已开启 · 配对码剩余 29") })
        assertEquals(LanServer.current!!.qr("http://192.168.31.20:18765"), Host.qr(root, "手机扫描电视配对码"))
        Host.tap(root, "切换网络地址")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("连接地址：http://10.0.0.5:18765" in Host.texts(root))
    }

    @Test fun pairingCodeIsSingleUseAndOnlyForTheTvsSubnet() {
        start()
        val code = pairingToken()
        assertEquals(403, Host.pair(code, from = "192.168.32.77").getInt("status"))
        val first = Host.pair(code)
        assertEquals(200, first.getInt("status"))
        assertTrue(first.getJSONObject("data").getString("token").isNotEmpty())
        assertEquals(410, Host.pair(code).getInt("status"))
    }

    @Test fun statusUnpairAndRetiredCallsAnswerThePairedPhone() {
        val token = paired()
        // Without a token the status call gets 401, and the /lan/schedule call gets 410 even with
        // a valid token. Unpair makes the same token return 401 afterwards.
        assertEquals(BuildConfig.VERSION_NAME, Host.call("GET", "/lan/status", token).getJSONObject("data").getString("app_version"))
        assertEquals(401, Host.call("GET", "/lan/status").getInt("status"))
        assertEquals(410, Host.call("GET", "/lan/schedule", token).getInt("status"))
        assertEquals(200, Host.call("POST", "/lan/unpair", token, "{}").getInt("status"))
        assertEquals(401, Host.call("GET", "/lan/status", token).getInt("status"))
    }

    @Test fun pushedQuestionShowsAndItsAnswersAreRecorded() {
        val token = paired()
        val id = UUID.randomUUID().toString()
        val command = JSONObject().put("command_id", id).put("question", Host.question("地球是圆的吗？")).put("expires_at", System.currentTimeMillis() + 60_000)
        assertEquals("SUCCESS", Host.call("POST", "/lan/commands", token, command).getJSONObject("data").getString("status"))
        assertTrue("地球是圆的吗？" in onScreen())
        val second = JSONObject(command.toString()).put("command_id", UUID.randomUUID().toString())
        // A second command, sent while the first question is on screen, is answered FAILED.
        assertEquals("FAILED", Host.call("POST", "/lan/commands", token, second).getJSONObject("data").getString("status"))
        Host.tap(Host.overlay()!!, "B    错")
        // Traced like QuestionRound(1): the wrong B gives (1,0,1) with total 2. The right A gives
        // (1,1,1), so "第 2 / 2 题". A second right answer finishes the round and closes the
        // overlay. The records list false, true, true.
        assertTrue("答案不对，本轮增加 1 题。请继续完成当前题。" in onScreen())
        Host.tap(Host.overlay()!!, "A    对")
        assertTrue("第 2 / 2 题  ·  错答已追加 1 题" in onScreen())
        Host.tap(Host.overlay()!!, "A    对")
        assertNull(Host.overlay())
        assertEquals("SUCCESS", Host.call("GET", "/lan/commands/$id", token).getJSONObject("data").getString("status"))
        val records = Host.call("GET", "/lan/records", token).getJSONArray("data")
        assertEquals(listOf(false, true, true), (0 until records.length()).map { records.getJSONObject(it).getBoolean("correct") })
        // The same command_id with a different question gets 409. command.put changes command
        // itself, so the last call sends a new id whose expiry has already passed, and it gets
        // 410.
        assertEquals(409, Host.call("POST", "/lan/commands", token, JSONObject(command.toString()).put("question", Host.question("改过的题"))).getInt("status"))
        assertEquals(410, Host.call("POST", "/lan/commands", token, command.put("command_id", UUID.randomUUID().toString())
            .put("expires_at", System.currentTimeMillis() - 1)).getInt("status"))
    }

    @Test fun taskRoundShowsAtOnceAndTheNextFollowsOneIntervalLater() {
        val token = paired()
        val request = UUID.randomUUID().toString()
        assertEquals(200, publish(token, request).getInt("status"))
        // An IMMEDIATE task shows its first round at once: one question, numbered 1 of 1.
        assertTrue("第一题" in onScreen())
        assertTrue("第 1 / 1 题" in onScreen())
        // Back cannot close an unfinished round and only shows the reminder.
        Host.back()
        assertTrue("请完成本轮全部题目，再返回视频。" in onScreen())
        Host.tap(Host.overlay()!!, "A    对")
        assertNull(Host.overlay())
        // 1800 s is the 30-minute interval, counted from the answered round.
        assertEquals(1800L, study(token).getLong("remaining_seconds"))
        val tasks = Host.call("GET", "/lan/tasks", token).getJSONObject("data").getJSONArray("tasks")
        assertEquals(1, tasks.getJSONObject(0).getInt("answered_count"))
        // The same request_id with a different title gets 409.
        assertEquals(409, publish(token, request, title = "另一个标题").getInt("status"))
        // Nothing appears at 29 minutes, and the second question appears at 30.
        later(29)
        assertNull(Host.overlay())
        later(1)
        assertTrue("第二题" in onScreen())
    }

    @Test fun taskControlPausesResumesAndFinishes() {
        val token = paired()
        val task = publish(token).getJSONObject("data")
        // Each accepted control raises the version by one, so the calls pass 0, 1 and 2 in turn.
        // After FINISH, a RESUME is refused with 409.
        assertEquals("PAUSING", control(token, task, "PAUSE", 0).getJSONObject("data").getString("execution_state"))
        assertEquals("RUNNING", control(token, task, "RESUME", 1).getJSONObject("data").getString("execution_state"))
        assertEquals("FINISHED", control(token, task, "FINISH", 2).getJSONObject("data").getString("execution_state"))
        assertNull(Host.overlay())
        assertEquals(409, control(token, task, "RESUME", 3).getInt("status"))
    }

    @Test fun unlockHoldsBackRoundsAndWaitsForTheRoundOnScreen() {
        val token = paired()
        // While unlocked, a published round is held back and the status health reads UNLOCKED.
        // LOCK brings the round on screen.
        assertEquals("ACTIVE", unlock(token, "UNLOCK", 0).getJSONObject("data").getJSONObject("unlock").getString("state"))
        publish(token)
        assertNull(Host.overlay())
        assertEquals("UNLOCKED", study(token).getString("health"))
        assertEquals("NONE", unlock(token, "LOCK", 1).getJSONObject("data").getJSONObject("unlock").getString("state"))
        assertTrue("第一题" in onScreen())
        // An unlock sent while a round is on screen stays PENDING and becomes ACTIVE only after
        // the round is answered.
        assertEquals("PENDING", unlock(token, "UNLOCK", 2).getJSONObject("data").getJSONObject("unlock").getString("state"))
        Host.tap(Host.overlay()!!, "A    对")
        assertEquals("ACTIVE", study(token).getJSONObject("unlock").getString("state"))
        // A further UNLOCK for 45 minutes is refused with 409.
        assertEquals(409, unlock(token, "UNLOCK", 3, minutes = 45).getInt("status"))
    }

    @Test fun bootRestoresTheWantedLanModeAndItsUnfinishedRound() {
        // Before any LAN mode is wanted, boot starts no service.
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.app.packageName))
        Host.idle()
        assertNull(shadowOf(Host.app).nextStartedService)
        publish(paired())
        assertTrue("第一题" in onScreen())
        // Stopping the service takes the overlay down. The next boot starts the service again, and
        // delivering that intent brings back the unanswered first question.
        Host.stop()
        assertFalse(StudyService.questionVisible)
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.app.packageName))
        Host.idle()
        Host.deliver()
        Host.idle()
        assertTrue("第一题" in onScreen())
    }

    @Test fun bodyLimitsAre256KbForTasksAnd16KbElsewhere() {
        start()
        // The fixed part {"p":""} is 8 characters, so json(n) is exactly n bytes long.
        fun json(length: Int) = "{\"p\":\"" + "x".repeat(length - 8) + "\"}"
        // Exactly 256 KiB passes the size check and then fails authentication with 401, while one
        // byte more gets 400. This shows the size check comes before the token check. The command
        // endpoint does the same at 16 KiB.
        assertEquals(401, Host.serve("/lan/tasks", json(256 * 1024)).getInt("status"))
        assertEquals(400, Host.serve("/lan/tasks", json(256 * 1024 + 1)).getInt("status"))
        assertEquals(401, Host.serve("/lan/commands", json(16 * 1024)).getInt("status"))
        assertEquals(400, Host.serve("/lan/commands", json(16 * 1024 + 1)).getInt("status"))
    }

    @Test fun rulesTheTasksRestOn() {
        // TaskControl.state is checked with four combinations of its three flags. apply must
        // refuse PAUSE, RESUME, FINISH or an unknown action in the cases listed, and must refuse
        // PAUSE when its first flag is true.
        assertEquals("FINISHED", TaskControl(paused = true).state(true, true, true))
        assertEquals("PAUSING", TaskControl(paused = true).state(false, true, true))
        assertEquals("PAUSED", TaskControl(paused = true).state(false, true, false))
        assertEquals("WAITING", TaskControl().state(false, false, false))
        for ((action, started) in listOf("PAUSE" to false, "RESUME" to true, "FINISH" to false, "JUMP" to true))
            assertTrue(action, runCatching { TaskControl().apply(action, false, started, false) }.isFailure)
        assertTrue(runCatching { TaskControl().apply("PAUSE", true, true, false) }.isFailure)

        // firstTrigger(0, 2, false) gives 120 000 ms, two minutes. With timingVersion 4 it gives
        // 0. A trigger at 1 001 ms shows 2 s remaining at 0, which means part of a second is
        // rounded up. The timer is not due at 1 000 ms and is due from 1 001 ms. An unarmed timer
        // has no remaining time.
        assertEquals(120_000L, TaskTimer.firstTrigger(0, 2, false))
        assertEquals(0L, TaskTimer.firstTrigger(0, 2, false, timingVersion = 4))
        assertTrue(runCatching { TaskTimer.firstTrigger(0, 1, true) }.isFailure)
        TaskTimer().apply { armAt(1_001, 0, 0); assertEquals(2L, remainingSeconds(0)); assertFalse(isDue(1_000)); assertTrue(isDue(1_001)) }
        assertNull(TaskTimer().remainingSeconds(0))

        // Restoring a 30-minute unlock leaves 1 800 000 ms. Setting the second argument to true,
        // or using 45 minutes, restores to NONE.
        assertEquals(1_800_000L, TemporaryUnlock.restore(30, false, 0, 36_000_000, 0, 1).remaining(0))
        assertEquals("NONE", TemporaryUnlock.restore(30, true, 0, 36_000_000, 0, 1).state(0))
        assertEquals("NONE", TemporaryUnlock.restore(45, false, 0, 36_000_000, 0, 1).state(0))

        val ids = setOf("a", "b")
        // TaskProgress is finished only when every id in the set has been answered correctly.
        // Reading a missing key gives an empty progress.
        assertFalse(TaskProgress().correct("a", ids, true).correct("b", ids, false).finished)
        assertTrue(TaskProgress().correct("a", ids, true).correct("b", ids, true).finished)
        assertEquals(TaskProgress(), TaskProgress.read(JSONObject(), "missing"))
    }

    @Test fun questionsAndSubnetsAreChecked() {
        val good = Host.question("1 + 1 = ?")
        LocalStudy.validateQuestion(good)
        // validateQuestion rejects an answer key that is not among the options, options listed as
        // B before A, and blank content.
        assertTrue(runCatching { LocalStudy.validateQuestion(JSONObject(good.toString()).put("answer", "C")) }.isFailure)
        assertTrue(runCatching { LocalStudy.validateQuestion(JSONObject(good.toString()).put("options", JSONArray()
            .put(JSONObject().put("key", "B").put("text", "1")).put(JSONObject().put("key", "A").put("text", "2")))) }.isFailure)
        assertTrue(runCatching { LocalStudy.validateQuestion(JSONObject(good.toString()).put("content", " ")) }.isFailure)
        val tv = InetAddress.getByName("192.168.31.20")
        // The source must share the TV's prefix, so 192.168.32.x fails at /24 but passes at /16.
        // Public addresses and a prefix of 0 never count as the same LAN.
        assertTrue(LanServer.sameLanSubnet(InetAddress.getByName("192.168.31.77"), tv, 24))
        assertFalse(LanServer.sameLanSubnet(InetAddress.getByName("192.168.32.77"), tv, 24))
        assertTrue(LanServer.sameLanSubnet(InetAddress.getByName("192.168.32.77"), tv, 16))
        assertFalse(LanServer.sameLanSubnet(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("8.8.8.9"), 24))
        assertFalse(LanServer.sameLanSubnet(InetAddress.getByName("192.168.31.77"), tv, 0))
    }
}
