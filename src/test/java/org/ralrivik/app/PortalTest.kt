/* The jobs that talk to the portal, run against its stand-in in stubs/: tracking, polling, widgets. */
package org.ralrivik.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.ralrivik.stubs.PortalStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a new stub that accepts only key k and is closed afterwards; with plats("other"),
 * every request gets 403.
 */
class PortalTest : AppTest() {
    private val stub = PortalStub("k")
    @After fun stopStub() = stub.close()

    private fun notification(id: Int): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    /**
     * Runs a PollWorker at once, outside WorkManager's schedule, so a second poll doesn't have to
     * wait for nb-poll's next period.
     */
    private fun pollAgain() = TestWorkerBuilder.from(app, PollWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    /**
     * Without location permission, startTracking only asks for it; the service starts once the
     * grant arrives. The service is then built by hand from the recorded intent, because
     * Robolectric only records started services.
     */
    @Test fun tracksThroughBridgeUntilStopped() {
        Store.setConnectUrl(app, stub.plats("k"))
        val a = launch().get(); val b = bridge(a)
        b.startTracking("drive", 30)
        assertNull(shadowOf(app).peekNextStartedService())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The request code comes from the recorded request so that it matches REQ_LOCATION; the
        // activity looks only at the first result.
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val s = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val n = shadowOf(s.get()).lastForegroundNotification
        assertEquals(Notifier.CH_TRACK, n.channelId)
        assertEquals(app.getString(R.string.track_drive), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("drive", b.trackingMode())
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 65.58; longitude = 22.15 })
        // Idling the main looper delivers the fix to onLocationChanged, which sends it on a thread
        // of its own. The loop below waits up to about 5 s (250 × 20 ms) for that request.
        shadowOf(Looper.getMainLooper()).idle()
        for (i in 1..250) if (stub.requests.isEmpty()) Thread.sleep(20)
        val q = stub.requests.single().second
        assertEquals(listOf("65.58", "22.15", "drive"), listOf(q["lat"], q["lon"], q["mode"]))
        // stopTracking only asks for the stop, so destroy runs onDestroy by hand and clears mode;
        // trackingMode then reads as an empty string.
        b.stopTracking()
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        s.destroy()
        assertEquals("", b.trackingMode())

        b.startTracking("game", 30)
        val g = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("game", b.trackingMode())
        // Delivers the Stop action's intent, which carries ACTION_STOP, so onStartCommand calls
        // stopSelf.
        g.withIntent(shadowOf(shadowOf(g.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(g.get()).isStoppedBySelf)
    }

    /**
     * The stub holds notices 1 and 2. Meeting nb-poll's constraints and period delay runs the job
     * on this thread. The alert must show the newer notice with its path as the url extra and
     * store 2 as the last id, and the next poll must send since 2 after the first sent -1.
     */
    @Test fun pollTurnsNoticesIntoAlerts() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        stub.notice("Halka", "E4 är hal", "/trafik"); stub.notice("Norrsken", "Nu syns det", "/norrsken")
        Store.setConnectUrl(app, stub.plats("k"))
        Poller.ensure(app)
        val id = work("nb-poll").single().id
        driver.setAllConstraintsMet(id); driver.setPeriodDelayMet(id)
        val n = notification(8002)
        assertEquals(Notifier.CH_ALERT, n.channelId)
        assertEquals("Norrsken", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("/norrsken", shadowOf(n.contentIntent).savedIntent.getStringExtra("url"))
        assertEquals(2, Store.lastId(app))
        pollAgain()
        assertEquals(listOf("-1", "2"), stub.requests.map { it.second["since"] })
    }

    @Test fun forbiddenPollDisconnects() {
        Store.setConnectUrl(app, stub.plats("other"))
        // Enqueued first so that the cancel shows up in its work list.
        Poller.ensure(app)
        pollAgain()
        assertEquals("", Store.connectUrl(app))
        assertEquals(WorkInfo.State.CANCELLED, work("nb-poll").single().state)
    }

    /**
     * The snapshot feeds four small widgets and one larger one. Releasing the enqueued nb-widget
     * job fetches and draws it, and a click on each widget opens MainActivity at its path; the
     * power and laget widgets both open /laget.
     */
    @Test fun widgetsDrawFetchedSnapshotAndOpenTheirRoutes() {
        stub.widget = JSONObject("""{"route":{"word":"Halt","why":"Is på E4","level":2},"aur":{"pct":60,"now":true},
            "el":{"now":20,"min":15,"minh":7,"max":90},"temp":-5,"feels":-9}""")
        Store.setConnectUrl(app, stub.plats("k"))
        val m = shadowOf(AppWidgetManager.getInstance(app))
        val ids = listOf(RouteWidget::class.java, AuroraWidget::class.java, PowerWidget::class.java, RpgWidget::class.java)
            .map { m.createWidget(it, R.layout.widget_small) } + m.createWidget(LagetWidget::class.java, R.layout.widget_laget)
        // The filter allows other nb-widget entries, as long as exactly one is enqueued.
        driver.setAllConstraintsMet(work("nb-widget").single { it.state == WorkInfo.State.ENQUEUED }.id)
        fun text(w: Int, v: Int) = m.getViewFor(w).findViewById<TextView>(v)
        assertEquals(listOf("Halt", "60 %", "20 öre", "Spela"), ids.take(4).map { text(it, R.id.w_value).text.toString() })
        assertEquals("Billigast kl 07 (15 öre)", text(ids[2], R.id.w_sub).text.toString())
        // Colors are compared as Int, the type of currentTextColor; only the first three widgets
        // are checked.
        assertEquals(listOf(0xFFFFB300, 0xFF3DDC84, 0xFF3DDC84).map { it.toInt() }, ids.take(3).map { text(it, R.id.w_value).currentTextColor })
        assertEquals("−5°", text(ids[4], R.id.c1_v).text.toString())
        val opened = ids.map { m.getViewFor(it).performClick(); shadowOf(app).nextStartedActivity }
        assertTrue(opened.all { it.component!!.className == MainActivity::class.java.name })
        assertEquals(listOf("/trafik", "/norrsken", "/laget", "/spel/lager", "/laget"), opened.map { it.getStringExtra("url") })
    }

    /**
     * Without a connect URL, the route widget asks to sign in. A snapshot whose ok is false makes
     * fetch return false and leaves the cached snapshot as it was.
     */
    @Test fun signedOutPromptAndRefusedSnapshotKeepsCache() {
        val m = shadowOf(AppWidgetManager.getInstance(app))
        val w = m.createWidget(RouteWidget::class.java, R.layout.widget_small)
        assertEquals("Logga in", m.getViewFor(w).findViewById<TextView>(R.id.w_value).text.toString())
        Store.setConnectUrl(app, stub.plats("k")); Store.setWidget(app, """{"ok":true}""")
        stub.widget = JSONObject("""{"ok":false,"temp":3}""")
        assertFalse(WidgetData.fetch(app))
        assertEquals("""{"ok":true}""", Store.widget(app))
    }

    /**
     * No connect URL is stored here, yet enabling a widget must enqueue nb-poll.
     */
    @Test fun enablingAWidgetStartsPolling() {
        RouteWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertEquals(WorkInfo.State.ENQUEUED, work("nb-poll").single().state)
    }
}
