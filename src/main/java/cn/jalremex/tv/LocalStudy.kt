/*
 * Keeps parent-published quiz tasks in SharedPreferences and decides on the main thread when the
 * next question overlay appears. The task list sits in one preferences file with an in-memory
 * cache. Due times, progress, pause/end controls and the open round sit in a second file, keyed by
 * each task's request_id (its revision). applyTask, controlTask and applyUnlock validate a
 * request, handle a replayed request_id, reject a stale version, commit, and then re-arm. arm
 * schedules `due` for the earliest started running task; trigger shows its first pending question,
 * and onShown, recordFirstAnswer and onAnswered move the stored due time forward. Nothing is
 * scheduled until start, and stop cancels every callback.
 */
package cn.jalremex.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 守护家长定制并本地执行的答题任务引擎 */
class LocalStudy(
    private val context: Context,
    private val visible: () -> Boolean,
    private val closeRound: () -> Unit,
    storageSuffix: String = "",
    private val show: (JSONObject, String, Int) -> Boolean,
) {
    /**
     * Holds the task list, the unlock configuration and last_shown; storageSuffix gives each
     * instance its own pair of files.
     */
    private val prefs = context.getSharedPreferences("local_study$storageSuffix", Context.MODE_PRIVATE)
    /**
     * Holds task_due, task_progress, task_controls and the open round under "active". Entries are
     * keyed by task request_id, so a republished task gets a new key and starts with no due time,
     * progress or control record.
     */
    private val roundPrefs = context.getSharedPreferences("question_round$storageSuffix", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private val timer = TaskTimer()
    /**
     * Set by start and cleared by stop; while false, arm posts nothing and taskTick stops
     * reposting itself.
     */
    private var active = false
    private var heartbeatAt = 0L
    /**
     * Set when a trigger fails to show a question and cleared when onShown commits last_shown;
     * status reports a non-empty value as ERROR.
     */
    private var error = ""
    /**
     * Set by start to whether a task was already enabled at that moment; status reports it as
     * recovery_status.
     */
    private var recovered = false
    /**
     * Must be replaced after every committed change to "tasks", as applyTask does, or readers keep
     * seeing the old list.
     */
    private var taskCache: JSONArray? = null

    /**
     * Removes the schedule and task_mode keys; a failed commit throws, so construction fails
     * instead of running with those keys still present.
     */
    init {
        if ((prefs.contains("schedule") || prefs.contains("task_mode")) &&
            !prefs.edit().remove("schedule").remove("task_mode").commit()
        ) throw IllegalStateException("旧计划清理失败")
    }

    private fun savedTasks(): JSONArray = taskCache ?: JSONArray(prefs.getString("tasks", "[]")!!).also { taskCache = it }
    private fun dueTimes() = JSONObject(roundPrefs.getString("task_due", "{}")!!)
    /**
     * A stored due time for this revision wins. Otherwise the first_trigger_at saved at publish is
     * used, and only when that is absent is it computed by TaskTimer.firstTrigger, with
     * timing_version defaulting to 3.
     */
    private fun nextTrigger(task: JSONObject) = dueTimes().optJSONObject(task.getString("request_id"))
        ?.getLong("at")
        ?: task.optLong("first_trigger_at", TaskTimer.firstTrigger(
            task.getLong("starts_at"),
            task.getInt("interval_minutes"),
            task.optString("start_mode") == "IMMEDIATE",
            task.optInt("timing_version", 3),
        ))

    /**
     * Acknowledgement returned to the publisher; it echoes the stored start fields, falling back
     * to nextTrigger when first_trigger_at is missing.
     */
    private fun receipt(task: JSONObject) = JSONObject()
        .put("task_id", task.getString("task_id"))
        .put("request_id", task.getString("request_id"))
        .put("start", JSONObject()
            .put("timing_version", task.optInt("timing_version", 3))
            .put("start_mode", task.optString("start_mode", "CUSTOM"))
            .put("date", task.getString("date"))
            .put("start_time", task.getString("start_time"))
            .put("starts_at", task.getLong("starts_at"))
            .put("first_trigger_at", task.optLong("first_trigger_at", nextTrigger(task))))

    private fun progress(task: JSONObject) = TaskProgress.read(
        JSONObject(roundPrefs.getString("task_progress", "{}")!!), task.getString("request_id")
    )
    private fun controls() = JSONObject(roundPrefs.getString("task_controls", "{}")!!)
    private fun control(task: JSONObject) = controls().optJSONObject(task.getString("request_id")) ?: JSONObject()
    /**
     * True only when an open round record exists and its task_revision equals this task's current
     * request_id.
     */
    private fun hasRound(task: JSONObject) = roundPrefs.getString("active", null)
        ?.let { JSONObject(it).optString("task_revision") == task.getString("request_id") } == true
    /**
     * Combines the stored paused/ended flags with finished progress, whether the start time has
     * passed, and whether a round is open. The result strings RUNNING, PAUSING and FINISHED are
     * tested elsewhere.
     */
    private fun executionState(task: JSONObject): String {
        val stored = control(task)
        return TaskControl(stored.optBoolean("paused"), stored.optBoolean("ended")).state(
            progress(task).finished, TaskWindow.started(task.getLong("starts_at"), System.currentTimeMillis()), hasRound(task)
        )
    }

    /**
     * Linear search by task_id; returns null when no task matches.
     */
    @Synchronized fun taskForRound(id: String) = savedTasks().let { list -> (0 until list.length()).map(list::getJSONObject) }.firstOrNull { it.getString("task_id") == id }

    /**
     * Works on a parsed copy so that removing keys leaves the cached task untouched.
     * question_count is therefore read from the original task, since the copy has had its
     * questions removed.
     */
    private fun taskSummary(task: JSONObject) = JSONObject(task.toString()).apply {
        remove("questions"); remove("signature"); remove("ends_at"); remove("end_time")
        val current = progress(task)
        put("execution_state", executionState(task))
        put("control_version", control(task).optLong("version"))
        put("control_request_id", control(task).optString("request_id"))
        put("answered_count", current.answered.size)
        put("question_count", task.getJSONArray("questions").length())
    }

    /**
     * Sorts by starts_at, so when several tasks have started and are RUNNING or PAUSING, the
     * earliest start wins. For example, tasks starting at 09:00 and 10:00 that are both running at
     * 10:30 yield the 09:00 task.
     */
    private fun activeTask(): JSONObject? = savedTasks().let { list ->
        val now = System.currentTimeMillis()
        (0 until list.length()).map(list::getJSONObject).sortedBy { it.getLong("starts_at") }
            .firstOrNull { TaskWindow.started(it.getLong("starts_at"), now) && executionState(it) in listOf("RUNNING", "PAUSING") }
    }

    /**
     * Reports enabled as true whatever the task states are.
     */
    @Synchronized fun exportTasks(): JSONObject {
        val result = JSONArray(); val list = savedTasks()
        for (i in 0 until list.length()) result.put(taskSummary(list.getJSONObject(i)))
        return JSONObject().put("tasks", result).put("enabled", true)
    }

    /**
     * Validation runs in a fixed order: replay, finished state, revision, schema, then fields.
     * Only after every check passes is the list committed, the cache replaced and the schedule
     * re-armed.
     */
    @Synchronized fun applyTask(body: JSONObject): JSONObject {
        val task = body.getJSONObject("task")
        // UUID.fromString throws IllegalArgumentException on a malformed id; the parsed values are
        // discarded.
        UUID.fromString(task.getString("task_id")); UUID.fromString(body.getString("request_id"))
        // Edits a copy, so a rejected or failed publish leaves taskCache unchanged.
        val list = JSONArray(savedTasks().toString())
        val index = (0 until list.length()).firstOrNull { list.getJSONObject(it).getString("task_id") == task.getString("task_id") }
        val current = index?.let(list::getJSONObject)
        // A repeated request_id is handled before the FINISHED check. An identical body returns
        // the stored receipt again, and a different body under the same id is rejected.
        if (current?.optString("request_id") == body.getString("request_id")) {
            if (current.optString("signature") != body.toString()) throw IllegalArgumentException("请求编号已使用，请刷新后重试")
            return receipt(current)
        }
        if (current != null && executionState(current) == "FINISHED") throw IllegalArgumentException("任务已结束，不可编辑或重新发布")
        // Optimistic check: expected_revision must equal the stored request_id, or be empty when
        // publishing a new task_id.
        if (body.optString("expected_revision") != (current?.optString("request_id") ?: "")) throw IllegalArgumentException("电视任务已变化，请重新发布")
        if (body.optInt("task_schema") != 4) throw IllegalArgumentException("请更新小程序后重新发布任务")
        if (task.getString("start_mode") !in listOf("IMMEDIATE", "CUSTOM")) throw IllegalArgumentException("请选择开始方式")
        val startsAt = task.getLong("starts_at")
        if (startsAt !in -8_640_000_000_000_000..8_640_000_000_000_000) throw IllegalArgumentException("任务开始时间无效")
        // Publishing is refused while a question overlay is visible.
        if (visible()) throw IllegalArgumentException("电视正在答题，请答完本轮后再发布")
        if (task.getString("title").trim().length !in 1..80) throw IllegalArgumentException("任务标题需为 1～80 字")
        val minutes = task.getInt("interval_minutes")
        // getInt also accepts fractional or string values, so the extra checks require a raw
        // Number equal to its integer value. For example, 2.5 reads as 2, but 2.5 != 2.0, so it is
        // rejected.
        if (minutes !in 2..1440 || task.get("interval_minutes") !is Number || (task.get("interval_minutes") as Number).toDouble() != minutes.toDouble()) throw IllegalArgumentException("出题间隔须为 2～1440 的整数分钟")
        val perRound = task.getInt("questions_per_round")
        if (perRound !in 1..50) throw IllegalArgumentException("每轮题数需为 1～50")
        // The limit of 100 applies only to new task_ids; an edit replaces its entry in place.
        if (index == null && list.length() >= 100) throw IllegalArgumentException("电视最多保存 100 个任务")
        val questions = task.getJSONArray("questions")
        if (questions.length() !in 1..50) throw IllegalArgumentException("任务需包含 1～50 道题")
        // Question ids must be unique only within this task.
        val questionIds = mutableSetOf<String>()
        for (i in 0 until questions.length()) {
            val item = questions.getJSONObject(i)
            UUID.fromString(item.getString("question_id"))
            if (!questionIds.add(item.getString("question_id"))) throw IllegalArgumentException("题目编号重复")
            validateQuestion(item)
        }
        // Saves a copy with timing_version forced to 4 and the end fields dropped. The body's
        // request_id becomes the task revision, and the whole body string becomes the signature
        // compared on replay.
        val next = JSONObject(task.toString()).put("timing_version", 4).apply { remove("ends_at"); remove("end_time") }
            .put("request_id", body.getString("request_id"))
            .put("signature", body.toString())
        // For IMMEDIATE tasks the start is the receipt time, whatever the client sent. It is
        // formatted in fixed GMT+08:00, so substring(0, 10) is the yyyy-MM-dd date and
        // substring(11) is the HH:mm time.
        if (task.getString("start_mode") == "IMMEDIATE") {
            val receivedAt = System.currentTimeMillis()
            val local = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply{timeZone=TimeZone.getTimeZone("GMT+08:00")}.format(Date(receivedAt))
            next.put("starts_at", receivedAt).put("date", local.substring(0, 10)).put("start_time", local.substring(11))
        }
        // Computed once and stored, so nextTrigger uses this value until the first round records a
        // due time.
        next.put("first_trigger_at", TaskTimer.firstTrigger(
            next.getLong("starts_at"), next.getInt("interval_minutes"), next.getString("start_mode") == "IMMEDIATE", 4
        ))
        if (index == null) list.put(next) else list.put(index, next)
        // commit writes synchronously. On failure this throws before taskCache is replaced, so
        // memory and storage stay in agreement.
        if (!prefs.edit().putString("tasks", list.toString()).commit()) throw IllegalStateException("任务保存失败")
        taskCache = list
        // Re-arms only when the active revision changes. An edit to the active task always changes
        // it, because the edit carries a new request_id.
        val active = activeTask()?.optString("request_id") ?: ""
        if (selectedTask != active) {
            selectedTask = active
            arm()
        }
        Toast.makeText(context, "任务已接收：${next.getString("title")}\n${next.optString("date")} ${next.optString("start_time")} 开始 · 每轮最多 ${next.getInt("questions_per_round")} 题", Toast.LENGTH_LONG).show()
        return receipt(next)
    }

    /**
     * Applies PAUSE/RESUME/FINISH-style actions through TaskControl, with replay by request_id and
     * an optimistic version check like applyTask.
     */
    @Synchronized fun controlTask(body: JSONObject): JSONObject {
        UUID.fromString(body.getString("request_id"))
        val task = taskForRound(body.getString("task_id")) ?: throw IllegalArgumentException("任务不存在")
        // Control requests must target the task's current revision.
        if (task.getString("request_id") != body.getString("task_revision")) throw IllegalArgumentException("任务版本已变化，请刷新后重试")
        val stored = control(task)
        if (stored.optString("request_id") == body.getString("request_id")) {
            if (stored.optString("signature") != body.toString()) throw IllegalArgumentException("请求编号已使用，请刷新后重试")
            return taskSummary(task)
        }
        // version starts at 0 when no record exists and rises by one for each accepted action.
        if (body.getLong("expected_version") != stored.optLong("version")) throw IllegalArgumentException("任务状态已变化，请刷新后重试")
        val open = hasRound(task)
        val next = TaskControl(stored.optBoolean("paused"), stored.optBoolean("ended"))
            .apply(body.getString("action"), progress(task).finished, TaskWindow.started(task.getLong("starts_at"), System.currentTimeMillis()), open)
        // The new flags, version, request_id and signature are stored together under the task
        // revision.
        val updated = controls().put(task.getString("request_id"), JSONObject()
            .put("paused", next.paused).put("ended", next.ended)
            .put("version", stored.optLong("version") + 1).put("request_id", body.getString("request_id"))
            .put("signature", body.toString()))
        val editor = roundPrefs.edit().putString("task_controls", updated.toString())
        // Finishing while a round is open also deletes the open round in the same commit.
        if (body.getString("action") == "FINISH" && open) editor.remove("active")
        // Resuming with no open round restarts the interval from now. For example, with 10 minutes
        // the due time becomes now + 600000 ms; any existing round_id in the record is kept.
        if (body.getString("action") == "RESUME" && !open) {
            val times = dueTimes()
            times.put(task.getString("request_id"), (times.optJSONObject(task.getString("request_id")) ?: JSONObject())
                .put("at", System.currentTimeMillis() + task.getInt("interval_minutes") * 60_000L))
            editor.putString("task_due", times.toString())
        }
        if (!editor.commit()) throw IllegalStateException("任务状态保存失败")
        // Runs only after the commit succeeds. closeRound dismisses the round, and onAnswered then
        // re-arms for whichever task is now active; other actions reselect and re-arm directly.
        if (body.getString("action") == "FINISH" && open) {
            closeRound()
            onAnswered()
        } else {
            selectedTask = activeTask()?.optString("request_id") ?: ""
            arm()
        }
        return taskSummary(task)
    }

    /**
     * A missing configuration reads as version 0 with no request_id.
     */
    private fun unlockConfig() = JSONObject(prefs.getString("unlock", """{"version":0}""")!!)
    private var unlockNotice = ""
    /**
     * At construction, a stored pending unlock sets the notice shown in status, and the unlock
     * state is rebuilt from both the elapsed-realtime clock and the wall clock.
     */
    private var unlock = unlockConfig().let {
        if (it.optBoolean("pending")) unlockNotice = "答题期间服务中断，尚未生效的解锁已取消，请家长重新设置"
        TemporaryUnlock.restore(it.optInt("minutes"), it.optBoolean("pending"),
            it.optLong("started_at"), it.optLong("expires_at"), SystemClock.elapsedRealtime(), System.currentTimeMillis())
    }
    /**
     * Revision that arm last scheduled for; empty when no task is active.
     */
    private var selectedTask = ""

    /**
     * Checks every second whether the active revision has changed, for example because a start
     * time has passed. When it has, the schedule is re-armed.
     */
    private val taskTick = object : Runnable {
        override fun run() {
            synchronized(this@LocalStudy) {
                val current = activeTask()?.optString("request_id") ?: ""
                if (current != selectedTask) {
                    selectedTask = current
                    arm()
                }
            }
            // Reposted outside the lock, and only while active.
            if (active) handler.postDelayed(this, 1000)
        }
    }

    /**
     * Resolves the task_id from the session, then from its nested question, then by searching for
     * the question_id. Because question ids are unique only per task, the first matching task
     * wins, and a blank result becomes null.
     */
    @Synchronized
    fun taskIdForRound(session: JSONObject) = session.optString("task_id").ifBlank { session.optJSONObject("question")?.optString("task_id").orEmpty() }
        .ifBlank {
            val questionId = session.optJSONObject("question")?.optString("question_id")
            val list = savedTasks()
            (0 until list.length()).map(list::getJSONObject).firstOrNull { task ->
                val questions = task.getJSONArray("questions")
                (0 until questions.length()).any { questions.getJSONObject(it).optString("question_id") == questionId }
            }?.getString("task_id")
        }.takeIf { !it.isNullOrBlank() }
    /**
     * Snapshot of the active task; interval and per-round count are JSON null when nothing is
     * active, and per-round defaults to 5.
     */
    private fun execution() = activeTask().let { JSONObject()
        .put("enabled", it != null).put("task_id", it?.optString("task_id") ?: "")
        .put("interval_minutes", if (it == null) JSONObject.NULL else it.optInt("interval_minutes"))
        .put("questions_per_round", if (it == null) JSONObject.NULL else it.optInt("questions_per_round", 5)) }

    @Synchronized
    fun status(): JSONObject {
        val local = execution().apply { remove("signature") }
        // Order sets precedence: no task → STOPPED, not started → UNKNOWN, then heartbeat age,
        // then error, unlock and visible overlay.
        val health = when {
            !local.getBoolean("enabled") -> "STOPPED"
            !active -> "UNKNOWN"
            // The heartbeat runs every 30 s, so 90 s of silence means about three missed beats.
            System.currentTimeMillis() - heartbeatAt > 90_000 -> "HEARTBEAT_TIMEOUT"
            error.isNotEmpty() -> "ERROR"
            unlock.state(SystemClock.elapsedRealtime()) == "ACTIVE" -> "UNLOCKED"
            visible() -> "PAUSED"
            else -> "HEALTHY"
        }
        val result = JSONObject().put("task_protocol_version", 4).put("task_control_version", 1)
            .put("task_execution", local)
        val list = savedTasks()
        val summaries = JSONArray()
        for (i in 0 until list.length()) summaries.put(taskSummary(list.getJSONObject(i)))
        return result.put("tasks", summaries)
            .put("active_task_id", activeTask()?.optString("task_id") ?: "")
            .put("questions_count", activeTask()?.getJSONArray("questions")?.length() ?: 0)
            .put("health", health)
            .put("task_heartbeat_at", if (active) heartbeatAt else JSONObject.NULL)
            .put("next_expected_question_at", if (timer.expectedAt > 0) timer.expectedAt else JSONObject.NULL)
            .put("remaining_seconds", timer.remainingSeconds(SystemClock.elapsedRealtime()) ?: JSONObject.NULL)
            .put("last_successful_question_at", prefs.getLong("last_shown", 0).takeIf { it > 0 } ?: JSONObject.NULL)
            .put("unlock", unlockStatus())
            .put("error_message", error)
            .put("recovery_status", if (recovered) "RECOVERED_SCHEDULE" else "NOT_REQUIRED")
    }

    /**
     * Remaining milliseconds are rounded up to whole seconds. For example, 1001 ms gives 2 and 0
     * ms gives 0.
     */
    private fun unlockStatus(): JSONObject {
        val config = unlockConfig()
        return JSONObject().put("version", config.optLong("version"))
            .put("request_id", config.optString("request_id"))
            .put("state", unlock.state(SystemClock.elapsedRealtime()))
            .put("minutes", unlock.minutes)
            .put("remaining_seconds", (unlock.remaining(SystemClock.elapsedRealtime()) + 999) / 1000)
            .put("expires_at", if (unlock.expiresAt > 0) unlock.expiresAt else JSONObject.NULL)
            .put("notice", unlockNotice)
    }

    /**
     * Commits before assigning the field, so a failed write throws and leaves the in-memory unlock
     * unchanged.
     */
    private fun saveUnlock(next: TemporaryUnlock, config: JSONObject = unlockConfig()) {
        val value = config.put("minutes", next.minutes).put("pending", next.pending)
            .put("started_at", next.startedAt).put("expires_at", next.expiresAt)
        if (!prefs.edit().putString("unlock", value.toString()).commit()) throw IllegalStateException("无法保存解锁状态")
        unlock = next
    }

    /**
     * Uses the same replay and version rules as controlTask. UNLOCK takes whole minutes, LOCK
     * resets to the default state, and any other action is rejected.
     */
    @Synchronized
    fun applyUnlock(body: JSONObject): JSONObject {
        UUID.fromString(body.getString("request_id"))
        val config = unlockConfig()
        if (config.optString("request_id") == body.getString("request_id")) {
            if (config.optString("signature") != body.toString()) {
                throw IllegalArgumentException("解锁请求编号已使用，请刷新后重试")
            }
            return status()
        }
        if (body.getLong("expected_version") != config.optLong("version")) {
            throw IllegalArgumentException("解锁状态已更新，请刷新后重试")
        }
        val next = when (body.getString("action")) {
            "UNLOCK" -> {
                val minutes = body.getInt("minutes")
                // A string or fractional value fails here: as? Number yields null for a string,
                // and 2.5 != 2.0 for a fraction.
                if ((body.get("minutes") as? Number)?.toDouble() != minutes.toDouble()) {
                    throw IllegalArgumentException("解锁时长类型不正确")
                }
                TemporaryUnlock.request(
                    minutes, visible(), SystemClock.elapsedRealtime(), System.currentTimeMillis()
                )
            }
            "LOCK" -> TemporaryUnlock()
            else -> throw IllegalArgumentException("不支持的解锁操作")
        }
        // The version bump, request_id and signature are saved in the same commit as the new
        // unlock state.
        saveUnlock(next, config.put("version", config.optLong("version") + 1)
            .put("request_id", body.getString("request_id"))
            .put("signature", body.toString()))
        unlockNotice = ""
        // Re-arms because any unlock state other than NONE blocks scheduling.
        arm()
        return status()
    }

    /**
     * Schedules unlockExpiry for the remaining time, at least 1 ms, and only while active with an
     * expiry set.
     */
    private fun refreshUnlockTimer() {
        handler.removeCallbacks(unlockExpiry)
        if (active && unlock.expiresAt > 0) handler.postDelayed(unlockExpiry,
            unlock.remaining(SystemClock.elapsedRealtime()).coerceAtLeast(1))
    }

    private val unlockExpiry = Runnable {
        synchronized(this) {
            if (unlock.state(SystemClock.elapsedRealtime()) == "NONE") {
                saveUnlock(TemporaryUnlock())
                arm()
            } else refreshUnlockTimer()
        }
    }

    /**
     * Returns unanswered questions in stored order, capped at questions_per_round and tagged with
     * task id, revision and title. For example, 10 questions with 3 answered and 5 per round gives
     * the first 5 of the 7 left.
     */
    @Synchronized
    fun questionPool(): JSONArray {
        val current = activeTask() ?: return JSONArray()
        val list = JSONArray()
        val questions = current.getJSONArray("questions")
        val answered = progress(current).answered
        val source = (0 until questions.length()).map(questions::getJSONObject)
            .filter { it.getString("question_id") !in answered }
        source.take(current.getInt("questions_per_round")).forEach {
            list.put(JSONObject(it.toString()).put("task_id", current.getString("task_id"))
                .put("task_revision", current.getString("request_id")).put("task_title", current.getString("title")))
        }
        return list
    }

    /**
     * Every 30 s it stamps heartbeatAt and clears an unlock whose remaining time has reached 0, in
     * case unlockExpiry did not run.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            synchronized(this@LocalStudy) {
                heartbeatAt = System.currentTimeMillis()
                val remaining = unlock.expiresAt.takeIf { it > 0 }?.let {
                    unlock.remaining(SystemClock.elapsedRealtime())
                }
                if (remaining == 0L) {
                    saveUnlock(TemporaryUnlock())
                    arm()
                }
            }
            // Reposts without checking active; only stop removes it.
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * Does nothing when already started. It re-saves the restored unlock and starts the heartbeat
     * and the per-second task check before arming.
     */
    @Synchronized
    fun start() {
        if (active) return
        active = true
        heartbeatAt = System.currentTimeMillis()
        recovered = execution().getBoolean("enabled")
        saveUnlock(unlock)
        selectedTask = activeTask()?.optString("request_id") ?: ""
        handler.post(heartbeat)
        handler.post(taskTick)
        arm()
    }

    @Synchronized
    private fun arm(retryDelay: Long = 0) {
        handler.removeCallbacks(due)
        timer.clear()
        refreshUnlockTimer()
        if (!active || !execution().getBoolean("enabled") || visible() ||
            unlock.state(SystemClock.elapsedRealtime()) != "NONE"
        ) return
        val now = System.currentTimeMillis()
        // execution reports enabled only when activeTask returned a task.
        val current = activeTask()!!
        // The later of the stored trigger and now + retryDelay. For example, a trigger 5 minutes
        // in the past with a 30000 ms retry fires 30 s from now.
        timer.armAt(maxOf(nextTrigger(current), retryDelay + now),
            SystemClock.elapsedRealtime(), now)
        handler.postDelayed(due, (timer.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
    }

    private val due = Runnable { trigger() }

    @Synchronized
    private fun trigger() {
        if (!active || !execution().getBoolean("enabled")) return
        if (unlock.state(SystemClock.elapsedRealtime()) != "NONE") {
            arm()
            return
        }
        if (visible()) {
            timer.clear()
            return
        }
        if (!timer.isDue(SystemClock.elapsedRealtime())) {
            handler.postDelayed(due, (timer.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
            return
        }
        val pool = questionPool()
        // Needs a non-empty pool and overlay permission; show receives the first question, a fresh
        // random round id and the pool size.
        if (pool.length() > 0 && Settings.canDrawOverlays(context)) {
            val shown = show(pool.getJSONObject(0), UUID.randomUUID().toString(), pool.length())
            if (shown) return
        }
        // On failure, records the error and retries no sooner than 30 s later.
        error = "定时弹题未成功，请检查悬浮窗权限及电视运行状态"
        arm(30_000)
    }

    @Synchronized
    fun onShown(revision: String = "", roundId: String = "", triggeredAt: Long = 0) {
        if (revision.isNotBlank()) {
            val times = dueTimes()
            if (times.optJSONObject(revision)?.optString("round_id") != roundId) {
                val task = savedTasks().let{ list ->(0 until list.length()).map(list::getJSONObject)}.firstOrNull { it.getString("request_id") == revision }
                if (task != null) {
                    times.put(revision, JSONObject()
                        .put("round_id", roundId)
                        .put("at", triggeredAt + task.getInt("interval_minutes") * 60_000L))
                    if (!roundPrefs.edit().putString("task_due", times.toString()).commit()) {
                        throw IllegalStateException("下次出题时间保存失败")
                    }
                }
            }
        }
        error = if (prefs.edit().putLong("last_shown", System.currentTimeMillis()).commit()) ""
        else "弹题时间记录保存失败"
        handler.removeCallbacks(due)
        timer.clear()
    }

    @Synchronized
    fun recordFirstAnswer(
        editor: SharedPreferences.Editor, task: JSONObject,
        roundId: String, answeredAt: Long
    ) {
        val times = dueTimes()
        val item = times.optJSONObject(task.getString("request_id")) ?: return
        if (item.optString("round_id") != roundId) return
        val shown = item.getLong("at")
        val next = TaskTimer.nextAfterFirstAnswer(shown, task.getInt("interval_minutes"), answeredAt)
        if (next != shown) {
            item.put("at", next)
            editor.putString("task_due", times.toString())
        }
    }

    @Synchronized
    fun onAnswered() {
        if (unlock.pending) {
            saveUnlock(unlock.afterAnswer(SystemClock.elapsedRealtime(), System.currentTimeMillis()))
        }
        selectedTask = activeTask()?.optString("request_id") ?: ""
        arm()
    }

    @Synchronized
    fun stop() {
        active = false
        handler.removeCallbacksAndMessages(null)
        timer.clear()
    }

    companion object {
        /**
         * Content must be 1–2000 trimmed characters and there must be 2–4 options keyed A, B, C, D
         * in order. For example, three options must be A, B, C, and an answer of "D" is then
         * rejected.
         */
        fun validateQuestion(question: JSONObject) {
            if (question.getString("content").trim().length !in 1..2000) throw IllegalArgumentException("题目正文需为 1–2000 字符")
            val options = question.getJSONArray("options")
            if (options.length() !in 2..4) throw IllegalArgumentException("每题需有 2–4 个选项")
            for (index in 0 until options.length()) {
                val option = options.getJSONObject(index)
                // index is below 4 because the option count was checked first.
                val key = "ABCD"[index].toString()
                if (option.getString("key") != key || option.getString("text").trim().length !in 1..500) throw IllegalArgumentException("选项格式或长度不正确")
            }
            val answer = question.getString("answer")
            if ((0 until options.length()).none { options.getJSONObject(it).getString("key") == answer }) {
                throw IllegalArgumentException("正确答案必须对应一个选项")
            }
        }
    }
}
