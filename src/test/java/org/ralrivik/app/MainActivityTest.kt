/*
 * Drives MainActivity and the Bridge its page calls, and judges each step from outside: the URL
 * the WebView last loaded, the intents and permission requests Robolectric recorded, the unique
 * WorkManager jobs, and values in Store. Results of for-result requests are fed back with
 * receiveResult, so the credential and file chooser paths run through onActivityResult.
 */
package org.ralrivik.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import androidx.work.WorkInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

class MainActivityTest : AppTest() {
    /**
     * The launcher intent has no url extra, so the root path loads. A url extra is appended to the
     * host, and a notification intent given to newIntent reloads the running activity. Back steps
     * through WebView history while it can go back, and only then finishes the activity.
     */
    @Test fun opensPortalAtStartAtUrlExtraAndOnNewIntentAndBackStepsBack() {
        val start = launch().get()
        assertEquals("https://portal.example/", page(start))
        val c = launch(Intent(app, MainActivity::class.java).putExtra("url", "/laget"))
        assertEquals("https://portal.example/laget", page(c.get()))
        // savedIntent is the intent inside the PendingIntent from Notifier.openIntent; the next
        // assertion needs it to carry /trafik as its url extra.
        c.newIntent(shadowOf(Notifier.openIntent(app, "/trafik", 1)).savedIntent)
        assertEquals("https://portal.example/trafik", page(c.get()))
        val history = shadowOf(web(start))
        history.setCanGoBack(true); start.onBackPressed()
        assertEquals(1, history.goBackInvocations); assertFalse(start.isFinishing)
        history.setCanGoBack(false); start.onBackPressed()
        assertTrue(start.isFinishing)
    }

    @Test fun versionIsManifestVersionName() = assertEquals("1.0", bridge(launch().get()).version())

    /**
     * A URL on another host is refused. A second connect with the same URL must keep the same
     * nb-widget work id and must not ask for the permission again; the identity check on
     * lastRequestedPermission shows that no newer request was made.
     */
    @Test fun connectPairsOnceAndDisconnectClears() {
        val a = launch().get(); val b = bridge(a)
        val url = "https://portal.example/api/app/plats?k=abc"
        assertFalse(b.connect("https://other.example/api/app/plats?k=abc"))
        assertFalse(b.connected())
        assertTrue(b.connect(url))
        assertEquals(url, Store.connectUrl(app)); assertTrue(b.connected())
        assertEquals(WorkInfo.State.ENQUEUED, work("nb-poll").single().state)
        val widget = work("nb-widget").single().id
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        assertTrue(b.connect(url))
        assertEquals(widget, work("nb-widget").single().id)
        assertTrue(asked === shadowOf(a).lastRequestedPermission)

        // Set away from -1 so the test can see disconnect reset it.
        Store.setLastId(app, 7)
        b.disconnect()
        assertEquals("", Store.connectUrl(app)); assertEquals(-1, Store.lastId(app)); assertFalse(b.connected())
        assertEquals(WorkInfo.State.CANCELLED, work("nb-poll").single().state)
    }

    /**
     * setLock(true) has no effect until the device reports a screen lock. After that, each launch
     * starts the credential intent and loads nothing. A cancelled result then finishes the
     * activity with no page, and an OK result loads the root page.
     */
    @Test fun lockAsksForCredentialAndCancelCloses() {
        val b = bridge(launch().get())
        b.setLock(true)
        assertFalse(b.lockAvailable()); assertFalse(b.lockOn())
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        b.setLock(true)
        assertTrue(b.lockOn())
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            val a = launch().get()
            val ask = shadowOf(a).nextStartedActivityForResult
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.intent.action)
            assertNull(page(a))
            // receiveResult reaches onActivityResult with the request code the activity used.
            shadowOf(a).receiveResult(ask.intent, result, null)
            assertEquals(result == Activity.RESULT_CANCELED, a.isFinishing)
            assertEquals(if (result == Activity.RESULT_OK) "https://portal.example/" else null, page(a))
        }
    }

    @Test fun pullToRefreshSwitches() {
        val a = launch().get()
        bridge(a).setPullToRefresh(false); assertFalse(swipe(a).isEnabled)
        bridge(a).setPullToRefresh(true); assertTrue(swipe(a).isEnabled)
    }

    @Test fun notificationsFollowTheGrant() {
        val a = launch().get(); val b = bridge(a)
        assertFalse(b.notificationsOn())
        b.requestNotifications()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(b.notificationsOn())
    }

    @Test fun openExternalOnlyForHttps() {
        val a = launch().get()
        bridge(a).openExternal("http://example.com/")
        assertNull(shadowOf(a).nextStartedActivity)
        bridge(a).openExternal("https://example.com/a")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://example.com/a", i.dataString)
    }

    @Test fun shortcutsOpenTheirPaths() {
        val p = app.resources.getXml(R.xml.shortcuts); val pages = mutableListOf<String?>()
        while (p.next() != XmlPullParser.END_DOCUMENT)
            // parseIntent reads the intent element at the parser's position, extras included, so
            // the pages come out in the order of the shortcuts in the XML.
            if (p.eventType == XmlPullParser.START_TAG && p.name == "intent") pages += page(launch(Intent.parseIntent(app.resources, p, p)).get())
        assertEquals(listOf("/laget", "/norrsken", "/trafik", "/spel/lager").map { "https://portal.example$it" }, pages)
    }

    /**
     * FileChooserParams is abstract, so a minimal one is built here; the activity wraps its intent
     * in a chooser titled with R.string.chooser. An OK result hands over the picked URI as a
     * one-element array. A cancel hands over null, even though the result still carries the URI.
     */
    @Test fun chosenFileReachesThePage() {
        val a = launch().get()
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val file = Uri.parse("content://files/1")
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            shadowOf(web(a)).webChromeClient.onShowFileChooser(web(a), { picked += it }, params)
            val ask = shadowOf(a).nextStartedActivityForResult
            assertEquals(app.getString(R.string.chooser), ask.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
            shadowOf(a).receiveResult(ask.intent, result, Intent().setData(file))
        }
        // There are exactly two entries because each result clears the stored callback, so the
        // second chooser sends no extra null for the first.
        assertArrayEquals(arrayOf(file), picked[0]); assertNull(picked[1])
    }
}
