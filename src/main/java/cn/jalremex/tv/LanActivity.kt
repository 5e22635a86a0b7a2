/*
 * Runs the LAN pairing screen: onResume calls preparePairing, which starts StudyService when
 * LanServer.current is null. A refresh loop then redraws the address line, status text and QR code
 * from LanServer.current once a second until onPause. Buttons only change fields such as
 * selectedAddress or call preparePairing, and refresh turns that state into views.
 */
package cn.jalremex.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** LAN pairing screen showing a QR code for the phone to scan. */
class LanActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var address: TextView
    private lateinit var placeholder: TextView
    private lateinit var image: ImageView
    private lateinit var start: Button
    /**
     * Last QR payload rendered; the bitmap is rebuilt only when the payload differs, which avoids
     * re-encoding every second, and the empty string means no code is shown.
     */
    private var shown = ""
    /**
     * Grows on each address-switch press and is taken modulo the address count in refresh, so it
     * cycles through the list.
     */
    private var selectedAddress = 0
    /**
     * Elapsed-realtime moment the service was last asked to start, giving refresh a five-second
     * grace period for the server to appear.
     */
    private var openingAt = 0L
    /**
     * Set when starting the service throws; while non-empty it overrides every other status, and
     * each preparePairing call clears it.
     */
    private var openingError = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen().apply {
            addView(brand("手机连接"))
            addView(LinearLayout(this@LanActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ScrollView(this@LanActivity).apply {
                    isFillViewport = true
                    addView(LinearLayout(this@LanActivity).apply {
                        setPadding(0, dp(18), dp(32), dp(12)); orientation = LinearLayout.VERTICAL
                        addView(label("用手机连接电视", 34f).apply {
                            typeface = Typeface.DEFAULT_BOLD
                        })
                        addView(label("①  手机和电视连接同一家庭 Wi-Fi", 20f)
                            .apply { setPadding(0, dp(22), 0, dp(8)) })
                        addView(label("②  微信打开电视出题助手，在「电视」页扫码", 20f))
                        addView(label("连接成功后，在手机上管理题库、计划与暂停出题。", 15f).apply {
                            setTextColor(TvColors.muted)
                        })
                        status = label("", 16f).apply {
                            setTextColor(TvColors.orange)
                            setPadding(0, dp(18), 0, dp(8))
                        }
                        addView(status)
                        // Forces a new pairing code even if the current one is still valid; when
                        // no server exists it retries starting the service.
                        start = action("重新生成配对码") { preparePairing(force = true) }
                        addView(start)
                        addView(action("返回首页") { finish() })
                    })
                }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
                addView(LinearLayout(this@LanActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    setPadding(dp(18), dp(18), dp(18), dp(12)); background = surface()
                    addView(FrameLayout(this@LanActivity).apply {
                        image = ImageView(this@LanActivity).apply {
                            contentDescription = "手机扫描电视配对码"
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                        placeholder = label("", 18f).apply {
                            gravity = Gravity.CENTER; setTextColor(TvColors.muted)
                        }
                        addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        addView(placeholder, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }, LinearLayout.LayoutParams(dp(235), dp(235)))
                    address = label("", 12f).apply { gravity = Gravity.CENTER; setTextColor(TvColors.muted) }
                    addView(address)
                    // Only bumps the index; the next refresh tick, up to a second later, shows the
                    // new address and its QR code.
                    addView(action("切换网络地址") { selectedAddress++ }.apply {
                        textSize = 14f; minHeight = dp(40); setPadding(dp(10), dp(6), dp(10), dp(6))
                    })
                }, LinearLayout.LayoutParams(dp(280), WRAP_CONTENT))
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(label("已有手机无需反复扫码；撤销配对和停止服务请到「运行设置」。", 13f)
                .apply { setTextColor(TvColors.muted) })
        }
        setContentView(root)
        start.requestFocus()
    }

    private val refresh = object : Runnable {
        override fun run() {
            val server = LanServer.current
            val addresses = LanServer.addresses(this@LanActivity)
            // Example: with three addresses and selectedAddress 4, 4 % 3 = 1 picks the second;
            // with none, coerceAtLeast(1) avoids division by zero and getOrNull(0) gives null, so
            // selected is empty.
            val selected = addresses.getOrNull(selectedAddress % addresses.size.coerceAtLeast(1)).orEmpty()
            address.text = if (selected.isEmpty()) "未发现家庭网络，请检查电视连接" else "连接地址：$selected"
            // Seconds left, truncated: a deadline 30,500 ms away shows 30, while one under a
            // second away shows 0 and reads as used or expired; a missing server counts as
            // deadline 0.
            val remaining = ((server?.pairingDeadline ?: 0L) - System.currentTimeMillis()).coerceAtLeast(0) / 1000
            status.text = when {
                openingError.isNotEmpty() -> openingError
                server == null && SystemClock.elapsedRealtime() - openingAt < 5_000 ->
                    "正在开启接收并生成配对码…"
                server == null -> "接收未开启，请重试或检查运行设置"
                remaining > 0 -> "接收已开启 · 配对码剩余 $remaining 秒"
                else -> "接收已开启 · 配对码已使用或过期"
            }
            start.text = if (server == null) "重试开启接收" else "重新生成配对码"
            // The QR payload needs both a chosen address and a running server; otherwise it is
            // empty and the placeholder covers the image.
            val data = (if (selected.isNotEmpty() && server != null) server.qr(selected) else null).orEmpty()
            placeholder.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
            placeholder.text = if (server == null) {
                "正在准备配对码\n请稍候或点击重试"
            } else "配对码已使用或过期\n请重新生成"
            if (data != shown) {
                shown = data
                if (data.isEmpty()) image.setImageDrawable(null) else {
                    val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 600, 600)
                    // Row-major fill: index 601 is column 1, row 1, matching the 600-pixel stride
                    // createBitmap expects.
                    val pixels = IntArray(600 * 600) { index ->
                        if (matrix.get(index % 600, index / 600)) Color.BLACK else Color.WHITE
                    }
                    image.setImageBitmap(Bitmap.createBitmap(pixels, 600, 600, Bitmap.Config.ARGB_8888))
                }
            }
            // Re-posts itself, so the loop continues until onPause removes the pending callback.
            handler.postDelayed(this, 1_000)
        }
    }

    /**
     * Starts StudyService with the LAN action when no server is running; otherwise reopens pairing
     * if forced or if the deadline has passed.
     */
    private fun preparePairing(force: Boolean = false) {
        openingError = ""
        val server = LanServer.current
        if (server == null) {
            openingAt = SystemClock.elapsedRealtime()
            try {
                val intent = Intent(this, StudyService::class.java)
                    .setAction(StudyService.LAN)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            } catch (exception: Exception) {
                openingError = "未能开启接收，请重试或检查运行设置"
            }
        } else if (force || server.pairingDeadline <= System.currentTimeMillis()) {
            server.openPairing()
        }
    }

    override fun onResume() {
        super.onResume(); if (!isFinishing) { preparePairing(); handler.post(refresh) }
    }
    /**
     * Removing the callback stops the refresh loop so it does not update views while paused.
     */
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }
}
