/*
 * Builds notifications that share one channel id. On Android O and later,
 * createNotificationChannel must run before posting, otherwise the notification has no channel.
 * The builder comes preset with the app name, widget text and a tap action that opens
 * MainActivity.
 */
package sk.talberel.babygames.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import sk.talberel.babygames.R
import sk.talberel.babygames.ui.MainActivity

object NotificationUtils {
    private const val CHANNEL_ID = "sk.talberel.kidsgame.service"

    fun createNotificationChannel(context: Context, channelName: String) {
        // Notification channels exist only from Android O, and older versions ignore the channel
        // id on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // Low importance shows the notification without a sound.
        val channel = NotificationChannel(CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_LOW)

        val service = context.getSystemService(NotificationManager::class.java)
        // If the system service lookup returns null, the safe call skips channel creation.
        service?.createNotificationChannel(channel)
    }

    fun getNotificationBuilder(context: Context): NotificationCompat.Builder {
        val intent = Intent(context, MainActivity::class.java)
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each
        // time and updates its extras.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent)
                .apply {
                    setContentTitle(context.getString(R.string.app_name))
                    setContentText(context.getString(R.string.widget_text))
                    setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    // Not ongoing, so the user can swipe the notification away.
                    setOngoing(false)
                }
    }
}
