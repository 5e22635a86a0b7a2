/*
 * Restarts the study service after boot or an app update, only when stored flags show LAN or cloud
 * service was wanted; restore can also be called directly.
 */
package cn.jalremex.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action !in listOf(
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        restore(context)
    }

    companion object {
        fun restore(context: Context) {
            val prefs = context.getSharedPreferences("service_runtime", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("lan_wanted", false) &&
                !prefs.getBoolean("cloud_wanted", false)) return
            try {
                val service = Intent(context, StudyService::class.java)
                    .setAction(StudyService.RESTORE)
                // From API 26 a background start must use startForegroundService; older releases
                // use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service)
                } else {
                    context.startService(service)
                }
            } catch (exception: Exception) {
                Log.e(StudyService.TAG, "Unable to restore TV study service", exception)
            }
        }
    }
}
