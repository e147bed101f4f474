/*
 * Fetches a widget snapshot from the server, caches it through Store, and redraws every
 * home-screen widget type from that cache. refreshAsync queues WidgetWorker, which runs fetch and
 * then render. render reads only the cached JSON, so it still works offline and draws the last
 * good snapshot. The kinds list drives both hasWidgets and render, pairing each provider class
 * with the key that picks its layout and fields.
 */
package org.ralrivik.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Hämtar widget-datan (/api/app/widget) och ritar om alla widgettyper. */
object WidgetData {
    private val GREEN = Color.parseColor("#3DDC84")
    private val AMBER = Color.parseColor("#FFB300")
    private val RED = Color.parseColor("#FF5252")
    private val WHITE = Color.WHITE

    /**
     * Render updates providers in this order, and a new widget type needs an entry here to be
     * detected and drawn.
     */
    private val kinds = listOf(
        RouteWidget::class.java to "route",
        AuroraWidget::class.java to "aurora",
        PowerWidget::class.java to "power",
        RpgWidget::class.java to "rpg",
        LagetWidget::class.java to "laget",
    )

    /**
     * Returns true as soon as any provider has at least one placed instance.
     */
    fun hasWidgets(c: Context): Boolean {
        val mgr = AppWidgetManager.getInstance(c)
        return kinds.any { mgr.getAppWidgetIds(ComponentName(c, it.first)).isNotEmpty() }
    }

    /** Hämta en färsk widget-bild från servern. true om det gick (annars behålls det gamla). */
    fun fetch(c: Context): Boolean {
        val url = Store.connectUrl(c)
        // Without a stored connect URL containing the plats endpoint there is nothing to rewrite,
        // so no request is made.
        if (url.isEmpty() || !url.contains("/api/app/plats?")) return false
        return try {
            // Only the path is swapped, and the connect URL's query string is kept.
            val conn = URL(url.replace("/api/app/plats?", "/api/app/widget?")).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 15000
            val code = conn.responseCode
            // A 403 clears the stored connect URL, so later fetches return early and render shows
            // the login prompt.
            if (code == 403) { Store.setConnectUrl(c, ""); conn.disconnect(); return false }
            if (code !in 200..299) { conn.disconnect(); return false }
            val body = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
            // The cache is overwritten only by a body whose ok flag is true. An error, timeout or
            // parse failure returns false and leaves the previous snapshot in place.
            if (!JSONObject(body).optBoolean("ok")) return false
            Store.setWidget(c, body)
            true
        } catch (e: Exception) { false }
    }

    /**
     * The work runs only on a connected network. REPLACE cancels any unfinished "nb-widget" work
     * in favour of this request, so rapid calls collapse into one.
     */
    fun refreshAsync(c: Context) {
        val req = OneTimeWorkRequest.Builder(WidgetWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(c).enqueueUniqueWork("nb-widget", ExistingWorkPolicy.REPLACE, req)
    }

    private fun open(ctx: Context, v: RemoteViews, id: Int, route: String, req: Int) {
        v.setOnClickPendingIntent(id, Notifier.openIntent(ctx, route, req))
    }

    /**
     * Level 3 or higher is red and exactly 2 is amber. Anything lower is green, including a
     * missing level, which reads as 0.
     */
    private fun lvl(l: Int) = if (l >= 3) RED else if (l == 2) AMBER else GREEN

    /** Rita om alla widgets från cachad data. */
    fun render(c: Context) {
        val mgr = AppWidgetManager.getInstance(c)
        // A missing or unparsable cache becomes an empty object, so each widget shows its fallback
        // text instead of failing.
        val d = try { JSONObject(Store.widget(c)) } catch (e: Exception) { JSONObject() }
        // Connected status depends only on whether a connect URL is stored.
        val connected = Store.connectUrl(c).isNotEmpty()
        for ((cls, kind) in kinds) {
            val ids = mgr.getAppWidgetIds(ComponentName(c, cls))
            if (ids.isEmpty()) continue
            val views = if (kind == "laget") laget(c, d, connected) else small(c, kind, d, connected)
            mgr.updateAppWidget(ids, views)
        }
    }

    private fun small(ctx: Context, kind: String, d: JSONObject, connected: Boolean): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_small)
        // These defaults (a dash in white that opens /laget) are what the power widget keeps when
        // "el" is absent.
        var label = ""; var value = "–"; var sub = ""; var color = WHITE; var route = "/laget"
        // The signed-out prompt replaces every kind except rpg, which reads only the local
        // tracking mode.
        if (!connected && kind != "rpg") {
            label = "Ralrivik"; value = "Logga in"; sub = "Öppna appen och logga in"; route = "/"
        } else when (kind) {
            "route" -> {
                label = "Min rutt"
                val r = d.optJSONObject("route")
                if (r == null) { value = "Ingen rutt"; sub = "Lägg till under Bevakningar"; route = "/bevakningar" }
                else { value = r.optString("word"); sub = r.optString("why"); color = lvl(r.optInt("level")); route = "/trafik" }
            }
            "aurora" -> {
                label = "Norrsken"
                val a = d.optJSONObject("aur")
                if (a == null) { value = "Låg chans"; sub = "Inget väntas just nu" }
                else {
                    value = "${a.optInt("pct")} %"
                    sub = if (a.optBoolean("now")) "just nu" else a.optString("when")
                    // Only 50 percent or more turns green; lower values stay white.
                    if (a.optInt("pct") >= 50) color = GREEN
                }
                route = "/norrsken"
            }
            "power" -> {
                label = "Elpris nu"; route = "/laget"
                val e = d.optJSONObject("el")
                if (e != null) {
                    value = if (e.isNull("now")) "–" else "${e.optInt("now")} öre"
                    // minh is zero-padded, so 7 becomes "07".
                    sub = "Billigast kl ${e.optInt("minh").toString().padStart(2,'0')} (${e.optInt("min")} öre)"
                    if (!e.isNull("now")) {
                        // With min 15 and max 90, a current price of 23 or less is green and 82 or
                        // more is red. Prices in between stay white.
                        if (e.optInt("now") <= e.optInt("min") + 8) color = GREEN
                        else if (e.optInt("now") >= e.optInt("max") - 8) color = RED
                    }
                }
            }
            "rpg" -> {
                label = "Norr RPG"; value = "Spela"; route = "/spel/lager"
                sub = when (TrackingService.mode) {
                    "drive" -> "Körläge är på"; "game" -> "Körs i bakgrunden"; else -> "Tryck för att öppna"
                }
            }
        }
        v.setTextViewText(R.id.w_label, label)
        v.setTextViewText(R.id.w_value, value)
        v.setTextViewText(R.id.w_sub, sub)
        v.setTextColor(R.id.w_value, color)
        // Each kind's place in kinds gives it a request code of its own, 100 to 103 (laget uses 90
        // and 91).
        open(ctx, v, R.id.w_root, route, 100 + kinds.indexOfFirst { it.second == kind })
        return v
    }

    private fun laget(ctx: Context, d: JSONObject, connected: Boolean): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_laget)
        if (!connected) {
            cell(v, 1, "Ralrivik", "Logga in", "Öppna appen", WHITE)
            // The other three cells are set to empty strings in white, leaving only the login
            // prompt.
            cell(v, 2, "", "", "", WHITE); cell(v, 3, "", "", "", WHITE); cell(v, 4, "", "", "", WHITE)
            open(ctx, v, R.id.w_root, "/", 90)
            return v
        }
        // has() only checks presence before optInt reads the value. A hyphen is swapped for a
        // minus sign, so -5 shows as "−5°".
        val temp = if (d.has("temp")) "${d.optInt("temp").toString().replace("-", "−")}°" else "–"
        val feels = if (d.has("feels")) "känns som ${d.optInt("feels").toString().replace("-", "−")}°" else ""
        cell(v, 1, "Luleå", temp, feels, WHITE)
        val e = d.optJSONObject("el")
        cell(v, 2, "Elpris nu",
            if (e != null && !e.isNull("now")) "${e.optInt("now")} öre" else "–",
            if (e != null) "billigast kl ${e.optInt("minh").toString().padStart(2,'0')}" else "", WHITE)
        val r = d.optJSONObject("route")
        // A missing route shows "Ingen rutt" with an empty reason in white. Otherwise the word,
        // the reason and a level colour come from the route.
        cell(v, 3, "Min rutt", r?.optString("word") ?: "Ingen rutt", r?.optString("why") ?: "",
            if (r != null) lvl(r.optInt("level")) else WHITE)
        val a = d.optJSONObject("aur")
        // Missing aurora data reads "Låg" over "chans". With data, the sub line is "just nu" when
        // now is true, else the when text.
        cell(v, 4, "Norrsken", if (a != null) "${a.optInt("pct")} %" else "Låg",
            if (a == null) "chans" else if (a.optBoolean("now")) "just nu" else a.optString("when"),
            if (a != null && a.optInt("pct") >= 50) GREEN else WHITE)
        open(ctx, v, R.id.w_root, "/laget", 91)
        return v
    }

    private fun cell(v: RemoteViews, i: Int, label: String, value: String, sub: String, color: Int) {
        // Any index other than 1 to 3 writes into cell 4.
        val ids = when (i) {
            1 -> intArrayOf(R.id.c1_l, R.id.c1_v, R.id.c1_s)
            2 -> intArrayOf(R.id.c2_l, R.id.c2_v, R.id.c2_s)
            3 -> intArrayOf(R.id.c3_l, R.id.c3_v, R.id.c3_s)
            else -> intArrayOf(R.id.c4_l, R.id.c4_v, R.id.c4_s)
        }
        v.setTextViewText(ids[0], label); v.setTextViewText(ids[1], value); v.setTextViewText(ids[2], sub)
        v.setTextColor(ids[1], color)
    }
}
