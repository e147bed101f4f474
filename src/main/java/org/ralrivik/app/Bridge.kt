/*
 * Methods the WebView page can call from JavaScript. Each one checks or normalises its input and
 * then hands it to Store, Poller, ReminderReceiver, TrackingService or the activity. The WebView
 * calls these off the main thread, so any work on the UI, the permission prompt or the tracking
 * service is posted with runOnUiThread.
 */
package org.ralrivik.app

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

/** The JavaScript API the site can call. */
class Bridge(private val activity: MainActivity) {

    @JavascriptInterface fun version(): String = activity.versionName()

    @JavascriptInterface fun connect(url: String): Boolean {
        // Only URLs under the portal's app API prefix are accepted. Anything else returns false
        // and changes nothing.
        if (!url.startsWith("https://portal.example/api/app/")) return false
        // first is true only when the URL differs from the stored one, so sending the same URL
        // again does not restart polling, the widget refresh or the prompt.
        val first = Store.connectUrl(activity) != url
        Store.setConnectUrl(activity, url)
        if (first) { Poller.ensure(activity); WidgetData.refreshAsync(activity); activity.runOnUiThread { activity.needNotifications() } }
        return true
    }

    @JavascriptInterface fun lockAvailable(): Boolean = activity.canLock()
    @JavascriptInterface fun lockOn(): Boolean = Store.lock(activity)
    /**
     * true is stored only when canLock is also true.
     */
    @JavascriptInterface fun setLock(on: Boolean) { Store.setLock(activity, on && activity.canLock()) }
    @JavascriptInterface fun connected(): Boolean = Store.connectUrl(activity).isNotEmpty()
    @JavascriptInterface fun disconnect() {
        // Resetting the last id to -1 makes the next connection's first poll ask for notices since
        // -1.
        Store.setConnectUrl(activity, ""); Store.setLastId(activity, -1); Poller.cancel(activity); activity.runOnUiThread { TrackingService.stop(activity) }
    }

    @JavascriptInterface fun startTracking(mode: String, intervalSec: Int) {
        activity.runOnUiThread { activity.startTracking(if (mode == "drive") "drive" else "game", intervalSec) }
    }
    @JavascriptInterface fun stopTracking() { activity.runOnUiThread { TrackingService.stop(activity) } }
    @JavascriptInterface fun trackingMode(): String = TrackingService.mode ?: ""
    @JavascriptInterface fun setPullToRefresh(on: Boolean) { activity.runOnUiThread { activity.setPtr(on) } }

    @JavascriptInterface fun schedule(id: Int, timeMs: Long, title: String, text: String, url: String, daily: Boolean) {
        activity.runOnUiThread {
            activity.needNotifications()
            // Link targets that do not start with a slash are replaced by the root path.
            ReminderReceiver.schedule(activity, id, timeMs, title, text, if (url.startsWith("/")) url else "/", daily)
        }
    }
    @JavascriptInterface fun cancel(id: Int) = ReminderReceiver.cancel(activity, id)

    @JavascriptInterface fun notificationsOn(): Boolean = Notifier.canPost(activity)
    @JavascriptInterface fun requestNotifications() { activity.runOnUiThread { activity.needNotifications() } }

    @JavascriptInterface fun openExternal(url: String) {
        if (!url.startsWith("https://")) return
        activity.runOnUiThread { try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {} }
    }
}
