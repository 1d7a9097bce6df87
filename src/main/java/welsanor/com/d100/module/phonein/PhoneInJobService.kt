/*
 * Runs phone-in work as a scheduled job by starting PhoneInService and keeping the job open until
 * a local broadcast with finishedAction arrives. onStartJob saves the job parameters and registers
 * finishedReceiver. When that receiver fires, it unregisters itself and calls jobFinished with the
 * saved parameters.
 */
package welsanor.com.d100.module.phonein

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PhoneInJobService : JobService() {

    /**
     * Set in onStartJob and read by finishedReceiver when it calls jobFinished, so it stays null
     * until a job starts.
     */
    var jobParameters: JobParameters? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        jobParameters = params
        Log.d(PhoneInJobService.tag, "phone in job started!")

        try {
            this@PhoneInJobService.startService(Intent(this, PhoneInService::class.java))
            // Registered only if startService did not throw. After a caught exception, the job
            // ends at once.
            LocalBroadcastManager.getInstance(this).registerReceiver(finishedReceiver, IntentFilter(finishedAction))
        } catch (e: IllegalStateException) {
            Log.d(tag, "phone in experienced crash but just ignore this")
            return false
        }

        // Returning true keeps the job running until finishedReceiver calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(PhoneInJobService.tag, "phone in job finished!")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishedReceiver)
        // Returning true asks the system to reschedule a job stopped before the finished broadcast
        // arrived.
        return true
    }

    /* BROADCAST RECEIVER */
    private val finishedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(tag, "phonein job received broadcast finished")
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            // Passing false means the job is not rescheduled, because the work reported
            // completion.
            jobFinished(jobParameters, false)
        }
    }

    companion object {
        val tag: String = PhoneInJobService::class.java.simpleName

        /**
         * This is the intent action that finishedReceiver filters on, so the finished broadcast
         * must use exactly this string through LocalBroadcastManager.
         */
        val finishedAction = "${PhoneInJobService::class.java.simpleName}.PHONE_IN_JOB_SERVICE_FINISHED"
    }

}
