/*
 * Keeps reminders in Store under their id and sets a wakeup alarm for each. When an alarm fires,
 * it posts the reminder and then either moves it a day on or deletes it. schedule, arm and cancel
 * share one PendingIntent per id.
 */
package org.ralrivik.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONObject

/** Fires a reminder as a notification when its alarm is due. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getIntExtra("id", 0)
        val rem = Store.reminders(c)
        // A reminder cancelled since it was armed has no stored entry, so nothing is shown.
        val obj = rem.optJSONObject(id.toString()) ?: return
        Notifier.show(c, Notifier.CH_REMIND, 5000 + id, obj.optString("title"), obj.optString("text"), obj.optString("url", "/"))
        if (obj.optBoolean("daily")) {
            var t = obj.optLong("t"); val now = System.currentTimeMillis()
            // Steps forward in whole days until the time is past now, so a late alarm skips missed
            // days instead of firing once for each.
            while (t <= now) t += AlarmManager.INTERVAL_DAY
            obj.put("t", t); rem.put(id.toString(), obj); Store.saveReminders(c, rem)
            arm(c, id, t)
        } else { rem.remove(id.toString()); Store.saveReminders(c, rem) }
    }

    companion object {
        private fun pi(c: Context, id: Int, flag: Int): PendingIntent? =
            PendingIntent.getBroadcast(
                c, 9000 + id,
                Intent(c, ReminderReceiver::class.java).putExtra("id", id),
                flag or PendingIntent.FLAG_IMMUTABLE
            )

        fun arm(c: Context, id: Int, at: Long) {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c, id, PendingIntent.FLAG_UPDATE_CURRENT)!!)
        }

        fun schedule(c: Context, id: Int, at: Long, title: String, text: String, url: String, daily: Boolean) {
            val rem = Store.reminders(c)
            rem.put(id.toString(), JSONObject().put("t", at).put("title", title).put("text", text).put("url", url).put("daily", daily))
            Store.saveReminders(c, rem); arm(c, id, at)
        }

        fun cancel(c: Context, id: Int) {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_NO_CREATE yields null when no alarm exists for the id. The stored entry is
            // removed either way.
            pi(c, id, PendingIntent.FLAG_NO_CREATE)?.let { am.cancel(it); it.cancel() }
            val rem = Store.reminders(c); rem.remove(id.toString()); Store.saveReminders(c, rem)
        }
    }
}
