/*
 * Stand-ins for Play services on the phone, a device service: its version check and module
 * installer, answering from the phone's packages and from what this process installed.
 */
package app.core

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult.*
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Play services' availability checker; [d] is the shared one. */
class mp0 {
    /** Whether Play services is on the phone at [minVersion] or newer: success, missing or too old. */
    fun c(context: Context, minVersion: Int): Int = try {
        // Only the installed version counts here; Play services' own check also reports a disabled
        // app.
        if (context.packageManager.getPackageInfo("com.google.android.gms", 0).longVersionCode >= minVersion) SUCCESS
        else SERVICE_VERSION_UPDATE_REQUIRED
    } catch (e: PackageManager.NameNotFoundException) { SERVICE_MISSING }

    /** Throws unless Play services is usable. */
    fun a(context: Context) = check(c(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == SUCCESS) {
        "Google Play services is missing or out of date."
    }

    companion object { val d = mp0() }
}

/** An api whose code is an optional Play services module, named by [w]. */
interface ji1 { fun w(): String }

/** Whether every module asked about is installed. */
class wi1(val x_3: Boolean)

/** An install's outcome: 0 when every module was installed already, else the id of the install. */
class xi1(val x_3: Int)

/** An install request: the apis whose modules to install, and who hears of its progress. */
class rf3(val a: List<ji1>, val b: h41?)

/** Hears of an install's progress. */
fun interface h41 { fun a(update: ke1) }

/** An install's state ([y]: 2 downloading, 4 completed) and, while downloading, its bytes. */
class ke1(val y: Int, val C: Bytes?) { class Bytes(val a: Long, val b: Long) }

/** The module install client. Installed modules stay installed for the life of the process. */
class bc private constructor(private val context: Context) {
    fun f(vararg apis: ji1) = Tasks.call { mp0.d.a(context); wi1(apis.all { it.w() in installed }) }

    fun g(request: rf3) = Tasks.call {
        mp0.d.a(context)
        val missing = request.a.map { it.w() }.filterNot { it in installed }
        if (missing.isEmpty()) return@call xi1(0)
        val size = missing.size * (1L shl 20)
        // Nothing downloads here, unlike Play services: progress goes from 0 straight to all of 1
        // MiB per module, and modules count as installed only in this process's memory.
        listOf(0L, size).forEach { request.b?.a(ke1(2, ke1.Bytes(it, size))) }
        installed += missing
        request.b?.a(ke1(4, null))
        xi1(installs.incrementAndGet())
    }

    companion object {
        private val installed = ConcurrentHashMap.newKeySet<String>()
        private val installs = AtomicInteger()

        fun v(context: Context) = bc(context)
    }
}
