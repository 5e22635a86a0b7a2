/*
 * Builds the home screen in code: a heading, three actions that each start another activity
 * through open, and a fixed-size illustration beside them. The LAN action is created before the
 * layout so it can be given focus once the layout is set.
 */
package cn.jalremex.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** 首页：选择手机连接电视的方式，或进入运行设置。 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept in a variable, rather than built inline like the other two, so that focus can be
        // requested on it at the end of onCreate.
        val lan = action("家庭 Wi-Fi 连接（手机和电视在同一网络）") { open(LanActivity::class.java) }
        setContentView(screen().apply {
            addView(brand("首页"))
            addView(LinearLayout(this@MainActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                // This column gets zero width and weight 1, so it fills whatever width the 240 ×
                // 240 dp illustration leaves.
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(0, dp(18), dp(32), dp(12))
                    addView(label("选择手机连接电视的方式", 34f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(22)) })
                    addView(lan)
                    addView(action("云端连接（手机和电视各自联网）") { open(LinkActivity::class.java) })
                    addView(action("运行设置") { open(SettingsActivity::class.java) })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.home_illustration) },
                    LinearLayout.LayoutParams(dp(240), dp(240)))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // This runs after setContentView so the view is already in the window's hierarchy when it
        // takes focus.
        lan.requestFocus()
    }

    /**
     * Starts the chosen screen with an explicit intent and leaves this activity on the back stack.
     */
    private fun open(screen: Class<out Activity>) = startActivity(Intent(this, screen))
}
