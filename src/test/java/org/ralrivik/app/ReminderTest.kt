/*
 * Checks reminders set through the Bridge and their re-arming at boot, reading trigger times from
 * AlarmManager's shadow and kept ids from Store.
 */
package org.ralrivik.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReminderTest : AppTest() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun stored() = Store.reminders(app).keys().asSequence().sorted().toList()
    private val day = 86_400_000L

    /**
     * Reminder 3 is cancelled, so two alarms remain, both already due. Firing them posts the
     * one-shot's notification and deletes that reminder, while the daily one is re-armed one day
     * after its time.
     */
    @Test fun alarmPostsReminderThenRearmsDailyAndDeletesOneShot() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val b = bridge(launch().get())
        val due = System.currentTimeMillis() - 1000
        b.schedule(1, due, "Vattna", "Blommorna", "/laget", true)
        b.schedule(2, due, "Möte", "Kl 10", "/trafik", false)
        b.schedule(3, due + day, "Bort", "", "/", false)
        b.cancel(3)
        assertEquals(listOf(due, due), alarms.scheduledAlarms.map { it.triggerAtTime })
        // Copied first, because firing can arm new alarms in the list being walked.
        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(5002)
        assertEquals(Notifier.CH_REMIND, n.channelId)
        assertEquals("/trafik", shadowOf(n.contentIntent).savedIntent.getStringExtra("url"))
        assertEquals(listOf("1"), stored())
        assertEquals(listOf(due + day), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    /**
     * At boot, the past daily reminder is armed one day after its stored time, the past one-shot
     * is deleted, and the future one is armed unchanged.
     */
    @Test fun bootRearmsDailyAndDropsPastOneShot() {
        val now = System.currentTimeMillis()
        Store.saveReminders(app, JSONObject().put("1", JSONObject().put("t", now - 3_600_000).put("daily", true))
            .put("2", JSONObject().put("t", now - 1000)).put("3", JSONObject().put("t", now + 60_000)))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1", "3"), stored())
        assertEquals(listOf(now + 60_000, now - 3_600_000 + day), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
    }
}
