/*
 * Builds the TV pairing screen in code and starts the connection service. It then repaints the
 * status, buttons and QR image once per second from CloudLink state while the activity is resumed.
 * onCreate creates the views that the refresh runnable fills in, so refresh must not run before
 * they exist. connect checks the server address and sets connectionError, which refresh reads to
 * replace the countdown and hide the code. onResume and onPause start and stop the one-second
 * loop.
 */
package cn.jalremex.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * 电视连接页：显示配对二维码、连接状态与悬浮窗权限入口。
 */
class LinkActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * connect clears this whole preferences file when the address changes, so any device_token is
     * removed along with the old address.
     */
    private val prefs by lazy { getSharedPreferences("cloud_link", MODE_PRIVATE) }
    /**
     * Falls back to the build default when base_url is missing or blank; being lazy, it is read
     * once on first access.
     */
    private val configured by lazy {
        (prefs.getString("base_url", null).orEmpty().ifBlank { BuildConfig.DEFAULT_CLOUD_API_URL }).trim()
    }
    private lateinit var headline: TextView
    private lateinit var detail: TextView
    private lateinit var status: TextView
    private lateinit var permission: Button
    private lateinit var address: Button
    private lateinit var image: ImageView
    private lateinit var placeholder: TextView
    /**
     * A non-empty value replaces the countdown in the status line and suppresses the QR code; only
     * connect sets it.
     */
    private var connectionError = ""
    /**
     * Holds the last payload drawn, so the 400x400 bitmap is rebuilt only when the content
     * changes, including a change to empty, which clears the image.
     */
    private var shown = ""
    /**
     * Counts Menu presses that each follow the previous one, whose time menuAt holds in
     * milliseconds, by at most 2000 ms.
     */
    private var menuTaps = 0
    private var menuAt = 0L

    private val refresh = object : Runnable {
        override fun run() {
            // The EDIT_SERVER extra forces the unbound layout regardless of CloudLink.bound.
            val bound = !intent.getBooleanExtra(EDIT_SERVER, false) && CloudLink.bound
            // Whole seconds left before the pairing deadline, never negative; a deadline 125400 ms
            // away gives 125.
            val remaining = ((CloudLink.pairingDeadline - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            // An empty payload means no code is shown: when bound, when the deadline has passed,
            // or after a connection error.
            val qr = if (bound || remaining <= 0 || connectionError.isNotEmpty()) "" else CloudLink.qrContent
            headline.text = if (bound) "" else "用手机连接电视"
            detail.text = if (bound) BindingPolicy.boundDetail(CloudLink.live) else "手机和电视各自联网。打开小程序「我的 → 电视设备」，扫描右侧配对码。"
            // The pairing text is a format string that takes minutes and seconds, so 125 s
            // remaining passes 2 and 5; notice wins over message when it is non-empty.
            status.text = when {
                connectionError.isNotEmpty() -> connectionError
                bound -> ""
                else -> String.format(CloudLink.notice.ifEmpty { CloudLink.message }, remaining / 60, remaining % 60)
            }
            status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
            // Offered only while unbound and the overlay permission is missing.
            permission.visibility = if (!bound && !overlayAllowed()) View.VISIBLE else View.GONE
            // Shown only while unbound and the configured address fails validAddress.
            address.visibility = if (bound || validAddress(configured)) View.GONE else View.VISIBLE
            placeholder.visibility = if (qr.isEmpty()) View.VISIBLE else View.GONE
            placeholder.text = when {
                bound -> ""
                connectionError.isNotEmpty() -> ""
                else -> "正在准备配对码…"
            }
            if (qr != shown) {
                shown = qr
                if (qr.isEmpty()) {
                    image.setImageDrawable(null)
                } else {
                    val size = 400
                    val matrix = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, size, size)
                    // The BitMatrix is indexed [x, y] and the pixel array is row-major, so index
                    // 1203 maps to x = 1203 % 400 = 3, y = 1203 / 400 = 3.
                    val pixels = IntArray(size * size) { index ->
                        if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE
                    }
                    image.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888))
                }
            }
            // Reschedules itself every second until onPause removes the pending posts.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen()
        root.addView(brand(""))
        val body = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val copy = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(18), dp(32), dp(12))
            clipChildren = false
        }
        headline = label("用手机连接电视", 34f)
        copy.addView(headline)
        detail = label("", 18f).apply { setTextColor(TvColors.muted) }
        copy.addView(detail)
        status = label("", 17f).apply {
            setTextColor(TvColors.orange)
            setPadding(0, dp(14), 0, dp(6))
        }
        copy.addView(status)
        permission = action("开启悬浮窗权限（出题需要）") { openOverlayPermission() }
        copy.addView(permission)
        address = action("服务地址设置") {
            // Relaunches this activity with EDIT_SERVER set and closes the current instance.
            startActivity(Intent(this, LinkActivity::class.java).putExtra(EDIT_SERVER, true))
            finish()
        }
        copy.addView(address)
        val later = action("稍后再说") { finish() }
        copy.addView(later)
        body.addView(ScrollView(this).apply { addView(copy) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

        val qrFrame = FrameLayout(this).apply {
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = surface()
        }
        image = ImageView(this).apply {
            contentDescription = "扫描电视配对码"
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        placeholder = label("", 18f).apply {
            gravity = Gravity.CENTER
            setTextColor(TvColors.muted)
        }
        qrFrame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the image, so the placeholder text draws on top of it inside the frame.
        qrFrame.addView(placeholder, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        body.addView(qrFrame, LinearLayout.LayoutParams(dp(270), dp(270)))
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Initial D-pad focus goes to the dismiss button.
        later.requestFocus()
        // The connection starts with the build default address, not the stored one.
        connect(BuildConfig.DEFAULT_CLOUD_API_URL)
    }

    private fun overlayAllowed(): Boolean = Settings.canDrawOverlays(this)

    /**
     * If no activity can handle the intent, the exception is caught and a long toast points the
     * user to the system app permissions.
     */
    private fun openOverlayPermission() {
        try {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: Exception) {
            Toast.makeText(this, "电视未提供授权页面，请在系统应用权限中查找", Toast.LENGTH_LONG).show()
        }
    }

    private fun validAddress(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "https" &&
            !uri.host.isNullOrBlank() &&
            uri.path.isNullOrEmpty() &&
            uri.query == null &&
            uri.fragment == null &&
            uri.userInfo == null
    }

    private fun connect(url: String) {
        // Any stored base_url that differs from url, including none stored, counts as a server
        // change.
        val changingServer = prefs.getString("base_url", "") != url
        connectionError = when {
            !validAddress(url) -> "请填写有效的 HTTPS 服务根地址"
            // A server change is blocked only while a device_token is stored; the same address, or
            // no token, proceeds.
            !changingServer || !prefs.contains("device_token") -> ""
            else -> "更换服务地址前，请先在小程序解绑并清除本机配对"
        }
        // On error the refresh runnable is posted so the message shows at once, and no service is
        // started.
        if (connectionError.isNotEmpty()) { handler.post(refresh); return }
        try {
            if (changingServer) {
                // Wipes every key before saving the new address; commit is synchronous, and check
                // throws IllegalStateException on failure, which the catch below turns into a
                // retry message.
                check(prefs.edit().clear().putString("base_url", url).commit()) { "无法保存服务地址" }
                StudyService.requestStop(this)
            }
            val intent = Intent(this, StudyService::class.java)
                .setAction(StudyService.CONNECT)
            // Uses startForegroundService on API 26 and later, plain startService before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (_: Exception) {
            // No refresh is posted here, so this message appears on the next tick of the loop.
            connectionError = "未能启动连接，请稍后重试"
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped once finish() has been called, so no repaint is scheduled for a closing screen.
        if (!isFinishing) handler.post(refresh)
    }

    override fun onPause() {
        // Removes every pending post of refresh, so no UI work runs while paused.
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    // 两秒内连按三次菜单键打开设置页
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            val now = System.currentTimeMillis()
            // A gap over 2000 ms restarts the count at 1; presses at 0, 900 and 1800 ms reach 3.
            menuTaps = if (now - menuAt > 2_000) 1 else menuTaps + 1
            menuAt = now
            if (menuTaps >= 3) {
                menuTaps = 0
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            // Every Menu press is consumed, whether or not it opens settings.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Boolean extra key read by refresh to force the unbound layout.
     */
    companion object { const val EDIT_SERVER = "edit_server" }
}
