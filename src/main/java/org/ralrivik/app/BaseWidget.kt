/*
 * Shared base for the app widgets: an update redraws from stored data at once and then starts a
 * background refresh, and enabling a widget starts polling.
 */
package org.ralrivik.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

abstract class BaseWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        WidgetData.render(c)
        WidgetData.refreshAsync(c)
    }
    override fun onEnabled(c: Context) { Poller.ensure(c) }
}
