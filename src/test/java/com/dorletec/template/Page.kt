/*
 * Tests and the start command reach the plugin only through call, which posts a message and then
 * has run pump the bridge's thread and the main looper until the reply appears in received. run
 * also answers each permission prompt as it appears, so calls must go through call to see their
 * replies.
 */
package com.dorletec.template

import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.google.android.gms.common.GoogleApiAvailabilityLight
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The web page's side, for the tests and the start command: starts MainActivity under Robolectric
 * on a phone with a WebView and, if [playServices], Play services; posts calls to the androidBridge
 * interface as the page's script does; answers Android's permission prompt with [allow]; and keeps
 * each message that window.Capacitor.fromNative hands the page in [received].
 */
class Page(playServices: Boolean = true, private val allow: Boolean = true) {
    /**
     * Holds every fromNative message in arrival order; messages for calls kept open, such as
     * listeners, carry save true, and one-off replies do not.
     */
    val received = mutableListOf<JSONObject>()
    val prompted = mutableListOf<String>()
    val activity: MainActivity
    private var script: String? = null
    /**
     * The permission request answered last, so each request is answered only once.
     */
    private var request: Any? = null
    private var calls = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130" })
        val gms = PackageInfo().apply {
            packageName = "com.google.android.gms"
            // Equal to the version that the check requires, which passes its >= test.
            longVersionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE.toLong()
        }
        if (playServices) shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(gms)
        // setup() runs onCreate, so the WebView package and Play services must be in place before
        // it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(null)
    }

    /** Posts one call and returns its reply; a listener's call is not waited for. */
    fun call(method: String, options: String = "{}") = call(method, JSONObject(options))

    fun call(method: String, options: JSONObject): JSONObject? {
        // Ids count from 1 for each Page, so a test's first two calls are 1 and 2.
        val id = "${++calls}"
        val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "BarcodeScanner")
        message.put("methodName", method).put("options", options)
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage("$message")
        // A listener's call stays open and gets no single reply, so run only drains until idle.
        return run(id.takeIf { method != "addListener" })
    }

    /** Runs the plugin's thread and the main thread until [id]'s reply arrives, or with no [id] until they are idle. */
    private fun run(id: String?): JSONObject? {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(2000) {
            // Waiting until a no-op runs on the bridge's thread makes sure the plugin work posted
            // before it has run.
            val idle = CountDownLatch(1)
            activity.bridge.execute { idle.countDown() }
            idle.await(10, TimeUnit.SECONDS)
            answerPrompt()
            if (id == null && looper.isIdle) return null
            while (!looper.isIdle) {
                looper.runOneTask()
                val last = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
                // Comparing by identity, not equality, spots a new evaluation even when it repeats
                // the last script's text; the call wrapper is cut off to leave the message's JSON.
                if (last !== script && last.startsWith(REPLY)) received += JSONObject(last.removePrefix(REPLY).removeSuffix(")"))
                script = last
            }
            // A reply is the newest message for the id that is not saved; while there is none the
            // loop retries, up to 2000 rounds, and then gives up with null.
            received.lastOrNull { it.optString("callbackId") == id && !it.optBoolean("save") }?.let { return it }
            Thread.sleep(5)
        }
        return null
    }

    private fun answerPrompt() {
        // Robolectric keeps the last request, so a request that was already answered is skipped.
        val asked = shadowOf(activity).lastRequestedPermission?.takeIf { it !== request } ?: return
        request = asked
        prompted += asked.requestedPermissions
        // Grants or denies in the application first, so later permission checks agree with the
        // result delivered next.
        shadowOf(activity.application).run { if (allow) grantPermissions(*asked.requestedPermissions) else denyPermissions(*asked.requestedPermissions) }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { if (allow) PERMISSION_GRANTED else PERMISSION_DENIED })
    }

    companion object {
        private const val REPLY = "window.Capacitor.fromNative("
    }
}
