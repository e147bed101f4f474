/*
 * What the tests share: WorkManager set up as the manifest's InitializationProvider would set it
 * up (with work run on the calling thread), and MainActivity started with the Bridge its page calls.
 */
package org.ralrivik.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestDriver
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var driver: TestDriver

    @Before fun initWork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    }

    @After fun closeWork() = WorkManagerTestInitHelper.closeWorkDatabase()

    fun work(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Starts MainActivity as the launcher does, or with the given intent. */
    fun launch(i: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, i).setup()

    fun swipe(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SwipeRefreshLayout
    fun web(a: Activity) = swipe(a).let { s -> (0 until s.childCount).map(s::getChildAt).filterIsInstance<WebView>().single() }
    fun bridge(a: Activity) = shadowOf(web(a)).getJavascriptInterface("Ralrivik") as Bridge
    fun page(a: Activity): String? = shadowOf(web(a)).lastLoadedUrl
}
