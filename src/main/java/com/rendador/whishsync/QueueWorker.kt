/*
 * Sends the events that PaymentListener queued to businesses/{business}/events. An event leaves
 * the queue only once its write is confirmed; a failed write keeps it and the rest for a retry.
 */
package com.rendador.whishsync

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class QueueWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val c = applicationContext
        Cloud.init(c)
        // Nothing can be sent yet: the queue waits, and Cloud enqueues again once it can.
        if (!Cloud.ready || Cloud.auth.currentUser == null || Cloud.syncFailed) return Result.success()
        val queue = queue(c)
        val events = Cloud.db.getReference("businesses/${Cloud.prefs(c).getString("business", "")}/events")
        // KEEP leaves out requests made while this runs, so alerts captured meanwhile are sent
        // by another pass of this same run.
        while (queue.all.isNotEmpty()) for ((key, value) in queue.all) try {
            val event = JSONObject(value as String)
            val write = events.push().setValue(mapOf("title" to event.optString("title"), "text" to event.optString("text"), "time" to event.getLong("time")))
            Tasks.await(write, 30, TimeUnit.SECONDS)
            queue.edit().remove(key).commit()
        } catch (_: Exception) {
            return Result.retry()
        }
        return Result.success()
    }

    companion object {
        fun queue(c: Context): SharedPreferences = c.getSharedPreferences("queue", 0)

        fun enqueue(c: Context): Operation = WorkManager.getInstance(c).enqueueUniqueWork("forward", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(QueueWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }
}
