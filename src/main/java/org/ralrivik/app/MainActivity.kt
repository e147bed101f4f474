/*
 * The app's start: the portal page in a WebView, inside a pull-to-refresh layout, with Bridge as
 * its JavaScript interface. A start or new intent's url extra picks the page's path. With the app
 * lock on, the device's screen-lock credential is asked for before the page shows.
 */
package org.ralrivik.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private var files: ValueCallback<Array<Uri>>? = null
    // The tracking start that waits for the location permission.
    private var pending: Pair<String, Int>? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String?) { swipe.isRefreshing = false }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                files?.onReceiveValue(null); files = cb
                startActivityForResult(Intent.createChooser(p.createIntent(), getString(R.string.chooser)), REQ_FILE)
                return true
            }
        }
        web.addJavascriptInterface(Bridge(this), "Ralrivik")
        swipe = SwipeRefreshLayout(this)
        swipe.addView(web)
        swipe.setOnRefreshListener { web.reload() }
        setContentView(swipe)
        if (Store.lock(this) && canLock())
            startActivityForResult(getSystemService(KeyguardManager::class.java).createConfirmDeviceCredentialIntent(null, null), REQ_LOCK)
        else open(intent)
    }

    override fun onNewIntent(i: Intent) { super.onNewIntent(i); setIntent(i); open(i) }

    private fun open(i: Intent) { web.loadUrl("https://portal.example" + (i.getStringExtra("url") ?: "/")) }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        if (req == REQ_LOCK) { if (res == RESULT_OK) open(intent) else finish() }
        // FileChooserParams.parseResult needs the device's WebView, so the picked file is read
        // from the result's data.
        if (req == REQ_FILE) { files?.onReceiveValue(if (res == RESULT_OK) data?.data?.let { arrayOf(it) } else null); files = null }
    }

    fun versionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    fun canLock(): Boolean = getSystemService(KeyguardManager::class.java).isDeviceSecure

    fun needNotifications() {
        // canPost is always true before API 33, so only newer versions ask.
        if (!Notifier.canPost(this)) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
    }

    fun startTracking(mode: String, intervalSec: Int) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            TrackingService.start(this, mode, intervalSec)
        else {
            pending = mode to intervalSec
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQ_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, results: IntArray) {
        if (req != REQ_LOCATION) return
        val p = pending; pending = null
        if (p != null && results.firstOrNull() == PackageManager.PERMISSION_GRANTED) TrackingService.start(this, p.first, p.second)
    }

    fun setPtr(on: Boolean) { swipe.isEnabled = on }

    private companion object {
        const val REQ_LOCK = 1
        const val REQ_FILE = 2
        const val REQ_NOTIFY = 3
        const val REQ_LOCATION = 4
    }
}
