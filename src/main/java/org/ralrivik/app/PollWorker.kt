/*
 * Periodic job that fetches new server notices since the last seen id and posts each one as an
 * alert notification. It then records the newest id and refreshes any widgets.
 */
package org.ralrivik.app

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** Every ~15 min: ask the server for new notifications. */
class PollWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        val plats = Store.connectUrl(applicationContext)
        // Without a stored URL that contains the plats path there is nothing to poll, and
        // returning success avoids a retry.
        if (plats.isEmpty() || "/api/app/plats?" !in plats) return Result.success()
        // Example: a stored URL ending in plats?x, with last id 41, becomes notiser?x&since=41.
        val url = plats.replace("/api/app/plats?", "/api/app/notiser?") + "&since=" + Store.lastId(applicationContext)
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            // A 403 clears the connection and stops polling. The job still ends as success, so no
            // retry follows.
            if (c.responseCode == 403) { Store.setConnectUrl(applicationContext, ""); Poller.cancel(applicationContext); c.disconnect() }
            else if (c.responseCode in 200..299) {
                val body = try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
                val json = JSONObject(body)
                val items = json.optJSONArray("items")
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val o = items.getJSONObject(i)
                        // The notification id is 8000 plus the item id mod 1000. Item 12345 gives
                        // 8345, so item ids 1000 apart share one notification slot.
                        Notifier.show(applicationContext, Notifier.CH_ALERT,
                            8000 + (o.optInt("id") % 1000), o.optString("t"), o.optString("b"), o.optString("u", "/"))
                    }
                }
                // If the reply has no max field, the stored id stays unchanged.
                Store.setLastId(applicationContext, json.optInt("max", Store.lastId(applicationContext)))
                if (WidgetData.hasWidgets(applicationContext)) { WidgetData.fetch(applicationContext); WidgetData.render(applicationContext) }
            } else { c.disconnect(); return Result.retry() }
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }
}
