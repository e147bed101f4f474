/*
 * Background job queued by WidgetData.refreshAsync.
 */
package org.ralrivik.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Hämtar widget-datan i bakgrunden och ritar om alla widgets. */
class WidgetWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    /**
     * Always reports success, so a failed fetch still redraws the old cache.
     */
    override fun doWork(): Result {
        WidgetData.fetch(applicationContext) // behåll cachen vid fel
        WidgetData.render(applicationContext)
        return Result.success()
    }
}
