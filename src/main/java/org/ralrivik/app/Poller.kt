/*
 * Schedules and cancels the single named PollWorker job. It runs every 15 minutes while a network
 * is connected.
 */
package org.ralrivik.app

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object Poller {
    private const val NAME = "nb-poll"
    fun ensure(c: Context) {
        val req = PeriodicWorkRequest.Builder(PollWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves a job that is already scheduled untouched, so repeated ensure calls from
        // widgets and connect do not reset its timing.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
    }
    fun cancel(c: Context) { WorkManager.getInstance(c).cancelUniqueWork(NAME) }
}
