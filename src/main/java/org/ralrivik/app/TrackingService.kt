/*
 * Foreground service that shares the device's location while tracking is on, in drive or game
 * mode. Each fix goes to the stored connect URL (the portal's plats endpoint) with lat, lon and
 * mode added. The notification's Stop action ends it, and the widgets are redrawn at start and end
 * so the rpg widget shows the mode.
 */
package org.ralrivik.app

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL

class TrackingService : Service(), LocationListener {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        val m = i?.getStringExtra("mode")
        if (i?.action == ACTION_STOP || m == null) { stopSelf(); return START_NOT_STICKY }
        Notifier.channels(this)
        val stop = PendingIntent.getService(this, 0, Intent(this, TrackingService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, Notifier.CH_TRACK)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(if (m == "drive") R.string.track_drive else R.string.track_game))
            .setOngoing(true)
            .setContentIntent(Notifier.openIntent(this, "/", NOTIFICATION_ID))
            .addAction(0, getString(R.string.stop), stop)
            .build()
        startForeground(NOTIFICATION_ID, n)
        mode = m
        // Asking again with the same listener replaces its earlier request.
        getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, i.getIntExtra("interval", 60) * 1000L, 0f, this)
        WidgetData.render(this)
        return START_NOT_STICKY
    }

    override fun onLocationChanged(l: Location) {
        val url = Store.connectUrl(this)
        val m = mode
        if (url.isEmpty() || m == null) return
        Thread {
            try {
                val c = URL("$url&lat=${l.latitude}&lon=${l.longitude}&mode=$m").openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 15_000
                c.responseCode; c.disconnect()
            } catch (_: Exception) {}
        }.start()
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        mode = null
        WidgetData.render(this)
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "org.ralrivik.app.STOP_TRACKING"
        private const val NOTIFICATION_ID = 7000

        /** "drive" or "game" while tracking, null otherwise. */
        @Volatile var mode: String? = null

        fun start(c: Context, mode: String, intervalSec: Int) {
            c.startForegroundService(Intent(c, TrackingService::class.java).putExtra("mode", mode).putExtra("interval", intervalSec))
        }

        fun stop(c: Context) { c.stopService(Intent(c, TrackingService::class.java)) }
    }
}
