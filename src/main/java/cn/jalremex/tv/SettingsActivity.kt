/*
 * Shows the run settings screen: a status line rebuilt every second from StudyService's shared
 * state, and actions that revoke the LAN pairing, clear the stored cloud pairing, stop the
 * service, or send it a sample-question or audio-test command. The refresh loop is posted to the
 * main looper in onResume and removed in onPause, so it runs only while the screen is in front.
 */
package cn.jalremex.tv

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** 运行设置：服务状态、撤销或清除配对、停止服务、示例题与音频验证。 */
class SettingsActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the label is built on first use, in onCreate or by refresh, rather than when the
     * activity object is constructed.
     */
    private val status by lazy { label("", 18f).apply { setTextColor(TvColors.orange) } }

    /**
     * Joins the running flag, StudyService.message and the countdown, e.g. "服务运行中 · <message> · 5
     * 秒后出题". The countdown part is dropped when remainingSeconds is null, and the runnable reposts
     * itself after 1 s.
     */
    private val refresh = object : Runnable {
        override fun run() {
            status.text = (if (StudyService.running) "服务运行中 · " else "服务未运行 · ") + StudyService.message +
                (StudyService.remainingSeconds()?.let { " · $it 秒后出题" } ?: "")
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val back = action("返回") { finish() }
        setContentView(screen().apply {
            addView(brand("运行设置"))
            addView(status)
            addView(action("撤销手机配对（局域网）") {
                val server = LanServer.current
                server?.revoke()
                notify(if (server != null) "已撤销，手机需重新扫码配对" else "局域网接收未开启")
            })
            addView(action("清除本机云端配对") {
                StudyService.requestStop(this@SettingsActivity)
                // Nothing changes until commit, so getString still reads the old base_url. The
                // edit wipes every key but writes base_url back, which removes only the pairing
                // data. commit is synchronous, so the toast can report whether it succeeded.
                val store = getSharedPreferences("cloud_link", MODE_PRIVATE)
                val cleared = store.edit().clear().putString("base_url", store.getString("base_url", null)).commit()
                notify(if (cleared) "已清除，重新连接云端时将生成新的配对码" else "清除失败，请重试")
            })
            addView(action("停止服务") {
                startService(Intent(this@SettingsActivity, StudyService::class.java).setAction(StudyService.STOP))
            })
            addView(action("显示示例题") { send(StudyService.SHOW) })
            addView(action("5 秒音频验证") { send(StudyService.AUDIO_TEST) })
            addView(back)
        })
        back.requestFocus()
    }

    private fun send(action: String) {
        val intent = Intent(this, StudyService::class.java).setAction(action)
        // From Android O a service started from the app must be started as a foreground service;
        // older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    }

    private fun notify(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Posting on resume runs the first refresh at once. Removing it on pause ends the loop, which
     * would otherwise repost itself indefinitely.
     */
    override fun onResume() { super.onResume(); handler.post(refresh) }
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }
}
