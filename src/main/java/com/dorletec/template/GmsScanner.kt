/*
 * Starts one Play services code scan per scan call, through a fresh client built from the activity
 * and the options, and hands the finished task to the scan's callback as an Outcome; nothing is
 * kept between scans.
 */
package com.dorletec.template

import android.app.Activity
import app.core.fp0
import app.core.jh6
import app.core.xg
import com.google.android.gms.tasks.TaskExecutors
import java.util.concurrent.CancellationException

/**
 * Runs full-screen scans through Play services' code scanner. Each scan's outcome
 * goes to that scan's callback, or to [onResult] (the barcode, or null and the outcome's code)
 * when the scan passes none.
 */
class GmsScanner(private val activity: Activity, private val onResult: (xg?, String) -> Unit) {

    /** A barcode, or the code ("cancelled" when the person backed out) and message of why there is none. */
    class Outcome(val barcode: xg?, val code: String = "", val message: String = "")

    /**
     * Callers that pass no callback get onResult with only the barcode and the code, so the
     * message is dropped for them.
     */
    fun scan(options: fp0, callback: (Outcome) -> Unit = { onResult(it.barcode, it.code) }) {
        val task = jh6(activity, options).k()
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { callback(Outcome(it)) }
        // This listener names no executor, so the Tasks API runs it on the main thread as well; a
        // failure whose exception has no message reports "scan failed".
        task.addOnFailureListener { e ->
            callback(
                if (e is CancellationException) Outcome(null, "cancelled", "scan canceled.")
                else Outcome(null, "failed", e.message ?: "scan failed"),
            )
        }
    }
}
