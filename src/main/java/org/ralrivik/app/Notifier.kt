/*
 * Builds and posts the app's notifications. show checks the permission, makes sure the four
 * channels exist and attaches a tap action that reopens MainActivity at a given URL.
 */
package org.ralrivik.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object Notifier {
    const val CH_ALERT = "alert"
    const val CH_REMIND = "remind"
    const val CH_TRACK = "track"
    const val CH_FIND = "find"

    fun channels(c: Context) {
        val m = c.getSystemService(NotificationManager::class.java)
        m.createNotificationChannel(NotificationChannel(CH_TRACK, c.getString(R.string.ch_track), NotificationManager.IMPORTANCE_LOW))
        m.createNotificationChannel(NotificationChannel(CH_REMIND, c.getString(R.string.ch_remind), NotificationManager.IMPORTANCE_DEFAULT))
        m.createNotificationChannel(NotificationChannel(CH_ALERT, c.getString(R.string.ch_alert), NotificationManager.IMPORTANCE_HIGH))
        m.createNotificationChannel(NotificationChannel(CH_FIND, c.getString(R.string.ch_find), NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Before API 33, posting needs no runtime permission, so only newer versions check
     * POST_NOTIFICATIONS.
     */
    fun canPost(c: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun openIntent(c: Context, url: String, req: Int): PendingIntent {
        val i = Intent(c, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one. The page to open travels in the url extra.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("url", url)
        }
        // The request code keeps PendingIntents for different ids apart. With FLAG_UPDATE_CURRENT,
        // a shared code would overwrite the earlier intent's url extra.
        return PendingIntent.getActivity(c, req, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun show(c: Context, channel: String, id: Int, title: String, text: String, url: String) {
        if (!canPost(c)) return
        // Channels are created on every show. Creating a channel that already exists leaves its
        // importance as it was.
        channels(c)
        val n = NotificationCompat.Builder(c, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openIntent(c, url, id))
            .build()
        // If the permission is withdrawn after the canPost check, notify throws here and the
        // notification is dropped.
        try { NotificationManagerCompat.from(c).notify(id, n) } catch (_: SecurityException) {}
    }
}
