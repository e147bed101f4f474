/*
 * Reads and writes the app's settings in one private SharedPreferences file. Reminders and widget
 * data are kept as JSON text, and every write is applied asynchronously.
 */
package org.ralrivik.app

import android.content.Context

import org.json.JSONObject

/** Small persistent key-values: connection key, reminders, last seen notification. */
object Store {
    private fun prefs(c: Context) = c.getSharedPreferences("nb", Context.MODE_PRIVATE)

    fun connectUrl(c: Context): String = prefs(c).getString("connect", "") ?: ""
    fun setConnectUrl(c: Context, u: String) { prefs(c).edit().putString("connect", u).apply() }

    /**
     * Unreadable stored JSON gives an empty object, so the next save replaces all reminders with
     * whatever the caller adds.
     */
    fun reminders(c: Context): JSONObject =
        try { JSONObject(prefs(c).getString("rem", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
    fun saveReminders(c: Context, o: JSONObject) { prefs(c).edit().putString("rem", o.toString()).apply() }

    /**
     * -1 means no notice has been seen yet, and it is sent to the server as since=-1.
     */
    fun lastId(c: Context): Int = prefs(c).getInt("lastid", -1)
    fun setLastId(c: Context, n: Int) { prefs(c).edit().putInt("lastid", n).apply() }

    // widget data, kept as a JSON string
    fun widget(c: Context): String = prefs(c).getString("widget", "{}") ?: "{}"
    fun setWidget(c: Context, t: String) { prefs(c).edit().putString("widget", t).apply() }

    fun lock(c: Context): Boolean = prefs(c).getBoolean("lock", false)
    fun setLock(c: Context, on: Boolean) { prefs(c).edit().putBoolean("lock", on).apply() }
}
