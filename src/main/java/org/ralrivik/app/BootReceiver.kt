/*
 * After boot, re-arms every stored reminder alarm, dropping one-shot reminders whose time has
 * passed and moving overdue daily ones forward to their next future time.
 */
package org.ralrivik.app

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val r = Store.reminders(c)
        val now = System.currentTimeMillis()
        // Keys are copied into a list first because r.remove runs inside the loop.
        for (k in r.keys().asSequence().toList()) {
            val o = r.optJSONObject(k) ?: continue
            var t = o.optLong("t")
            if (t <= now) {
                if (!o.optBoolean("daily")) { r.remove(k); continue }
                // Example: t one hour ago becomes t plus 24 hours, which is 23 hours from now.
                while (t <= now) t += AlarmManager.INTERVAL_DAY
                o.put("t", t); r.put(k, o)
            }
            ReminderReceiver.arm(c, k.toInt(), t)
        }
        Store.saveReminders(c, r)
    }
}
