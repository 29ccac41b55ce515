/*
 * Exposes camera-permission queries, live scanning and still-image barcode reading to the page as
 * Capacitor plugin methods, backed by Google Play services tasks. Every method settles its
 * PluginCall with resolve or reject, and the asynchronous ones do so inside task listeners. Live
 * scans go through the lazily built GmsScanner. Image reads build a recognizer, check whether its
 * module is available, install it if needed, and then detect. The FORMATS table is shared by
 * formatsOf, gmsOptions and formatName, and barcodeToJson gives the same result shape to scan,
 * startScan and readBarcodes.
 */
package com.dorletec.template.plugins

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.dorletec.template.GmsScanner
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.TaskExecutors
import java.io.File
import java.util.Locale
import java.util.concurrent.Executor
import org.json.JSONArray
import app.core.bc
import app.core.fp0
import app.core.fz9
import app.core.h41
import app.core.jc4
import app.core.jh6
import app.core.li1
import app.core.mp0
import app.core.pkb
import app.core.qc8
import app.core.rf3
import app.core.so7
import app.core.u31
import app.core.xg
import app.core.yg
import app.core.zg

/**
 * The alias "camera" declared here is the string that every permission helper below looks up.
 */
@CapacitorPlugin(
    name = "BarcodeScanner",
    permissions = [Permission(strings = [Manifest.permission.CAMERA], alias = "camera")],
)
class BarcodeScannerPlugin : Plugin() {

    /**
     * Built on the first scan rather than at plugin load. Both constructor callback arguments are
     * ignored, because each scan passes its own outcome lambda.
     */
    private val scanner: GmsScanner by lazy {
        GmsScanner(activity) { _, _ -> }
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // When the manifest does not declare the camera permission, the call resolves as granted
        // without prompting, so the page still gets the usual result shape.
        if (!cameraDeclared()) { call.resolve(JSObject().put("camera", "granted")); return }
        // The permission result is routed to cameraPermsCallback by its method name, so renaming
        // that method breaks the routing.
        requestPermissionForAlias("camera", call, "cameraPermsCallback")
    }

    @PermissionCallback
    private fun cameraPermsCallback(call: PluginCall) {
        // The same callback serves requestPermissions and checkPermission. The method name decides
        // the reply: checkPermission gets the flag object, and anything else gets the base class's
        // per-alias state map.
        if (call.methodName == "checkPermission") communityPermission(call)
        else super.checkPermissions(call)
    }

    @PluginMethod
    override fun checkPermissions(call: PluginCall) {
        if (!cameraDeclared()) { call.resolve(JSObject().put("camera", "granted")); return }
        super.checkPermissions(call)
    }

    private fun cameraDeclared(): Boolean = isPermissionDeclared("camera")

    @PluginMethod
    fun checkPermission(call: PluginCall) {
        if (!cameraDeclared()) {
            // No camera permission declared: report granted.
            call.resolve(JSObject().put("granted", true))
            return
        }
        // With force set, the prompt only appears when the permission is not yet granted;
        // force=true with the permission already granted just reports flags. Comparing to true
        // treats a null Boolean as false.
        val alreadyGranted = getPermissionState("camera") == PermissionState.GRANTED
        val force = call.getBoolean("force", false) == true
        if (!alreadyGranted && force) {
            requestPermissionForAlias("camera", call, "cameraPermsCallback")
            return
        }
        communityPermission(call)
    }

    private fun communityPermission(call: PluginCall) {
        // The granted flag comes from the OS check, while denied and asked come from Capacitor's
        // alias state, so the two are computed independently.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        val state = getPermissionState("camera")
        call.resolve(
            JSObject()
                .put("granted", granted)
                .put("denied", state == PermissionState.DENIED)
                .put("asked", state != PermissionState.PROMPT)
                .put("neverAsked", state == PermissionState.PROMPT)
                .put("restricted", false)
                .put("unknown", false),
        )
    }

    @PluginMethod fun isSupported(call: PluginCall) {
        // The result is true only when the availability check returns SUCCESS; any other result
        // code gives false.
        val ok = mp0.d.c(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS
        call.resolve(JSObject().put("supported", ok))
    }
    @PluginMethod fun isGoogleBarcodeScannerModuleAvailable(call: PluginCall) {
        val client = bc.v(context)
        val request = jh6(context, fp0(0, false, false))
        val task = client.f(request)
        // Resolves on the main-thread executor with x_3. A failure rejects with the exception
        // message, or a fallback text when the message is null.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { r -> call.resolve(JSObject().put("available", r.x_3)) }
        task.addOnFailureListener { e -> call.reject(e.message ?: "Google Play services is not available") }
    }
    @PluginMethod fun installGoogleBarcodeScannerModule(call: PluginCall) {
        val client = bc.v(context)
        // Each progress update becomes a googleBarcodeScannerModuleInstallProgress event. The
        // percentage uses integer math, for example p.a=30 and p.b=120 give 25. When p.b is not
        // positive, the progress key is left out, which avoids dividing by zero.
        val listener = h41 { progress ->
            val info = JSObject().put("state", progress.y)
            progress.C?.let { p ->
                if (p.b > 0) info.put("progress", (p.a * 100 / p.b).toInt())
            }
            notifyListeners("googleBarcodeScannerModuleInstallProgress", info)
        }
        val request = rf3(
            arrayListOf(jh6(context, fp0(0, false, false))), listener,
        )
        val task = client.g(request)
        // When x_3 is 0, the call rejects with the already-installed message; any other value
        // resolves empty.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { r ->
            if (r.x_3 == 0) call.reject("The Google Barcode Scanner Module is already installed.")
            else call.resolve()
        }
        task.addOnFailureListener { e -> call.reject(e.message ?: "the scanner module could not be installed") }
    }

    /**
     * The torch queries report fixed false values, and prepare resolves empty, so the page's
     * checks succeed without any camera work.
     */
    @PluginMethod fun isTorchAvailable(call: PluginCall) = call.resolve(JSObject().put("available", false))
    @PluginMethod fun isTorchEnabled(call: PluginCall) = call.resolve(JSObject().put("enabled", false))
    @PluginMethod fun getTorchState(call: PluginCall) = call.resolve(JSObject().put("isEnabled", false))
    @PluginMethod fun prepare(call: PluginCall) = call.resolve()

    @PluginMethod fun readBarcodesFromImage(call: PluginCall) {
        val path = call.getString("path")
        if (path.isNullOrBlank()) { call.reject("path must be provided."); return }
        val image = try {
            val uri = if (path.startsWith("content://") || path.startsWith("file://")) {
                Uri.parse(path)
            } else {
                Uri.fromFile(File(path))
            }
            // Any exception while building the URI or decoding rejects the call and returns, so
            // the steps below always have an image.
            u31.a(context, uri)
        } catch (e: Exception) { call.reject("image could not be read: ${e.message}"); return }
        // The format bits are ORed into one mask, for example QR_CODE and EAN_13 give 0x0100 |
        // 0x0020 = 0x0120. An empty or unknown list gives 0.
        val mask = formatsOf(call).fold(0) { acc, i -> acc or i }
        val optional = zg(mask)
        val component = li1.c().a(so7::class.java)
        val recognizer = component.a.b(optional) as fz9
        val executor = component.b.a.get() as Executor
        // The module name passed to pkb.l depends on jc4.c().
        val moduleRef = pkb.l(if (jc4.c()) "barcode-scanning" else "play-services-mlkit-barcode-scanning")
        val barcodeScanner: yg = qc8(optional, recognizer, executor, moduleRef)
        // Detect right away when the barcode module is present, otherwise install it first.
        val client = bc.v(context)
        // The chain is availability, then install if needed, then detect. The install request has
        // a null listener, so no progress events are sent. Each failure rejects with its own
        // message.
        val availability = client.f(barcodeScanner)
        availability.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { r ->
            if (r.x_3) {
                readBarcodes(barcodeScanner, image, call)
            } else {
                val install = client.g(rf3(arrayListOf(barcodeScanner), null))
                install.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { readBarcodes(barcodeScanner, image, call) }
                install.addOnFailureListener { e -> call.reject("the barcode model could not be downloaded: ${e.message}") }
            }
        }
        availability.addOnFailureListener { e -> call.reject(e.message ?: "Google Play services is not available") }
    }

    private fun readBarcodes(barcodeScanner: yg, image: u31, call: PluginCall) {
        // Each detected barcode goes through barcodeToJson. When nothing is found, the call
        // resolves with an empty barcodes array.
        val task = barcodeScanner.e(image)
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { barcodes ->
            val list = JSArray()
            barcodes.forEach { list.put(barcodeToJson(it)) }
            call.resolve(JSObject().put("barcodes", list))
        }
        task.addOnFailureListener { e -> call.reject(e.message ?: "barcode detection failed") }
    }

    /**
     * These resolve empty and do nothing.
     */
    @PluginMethod fun showBackground(call: PluginCall) = call.resolve()
    @PluginMethod fun hideBackground(call: PluginCall) = call.resolve()
    @PluginMethod fun stopScan(call: PluginCall) = call.resolve()

    /**
     * Nothing in this path rejects; cancellations and errors both resolve with hasContent false.
     */
    @PluginMethod fun startScan(call: PluginCall) {
        // Falls back to targetedFormats when formats is empty; a result also fires
        // barcodeScanned and barcodesScanned.
        val formats = formatsOf(call).takeIf { it.isNotEmpty() }
            ?: (call.getArray("targetedFormats")?.toList<Any>() ?: emptyList())
                .mapNotNull { FORMATS[it.toString().trim().uppercase(Locale.ROOT)] }.toIntArray()
        // autoZoom is always true here, whereas in scan the page decides it.
        scanner.scan(gmsOptions(formats, autoZoom = true)) { outcome ->
            val barcode = outcome.barcode
            if (barcode != null) {
                val json = barcodeToJson(barcode)
                notifyListeners("barcodeScanned", JSObject().put("barcode", json))
                // Both events carry the same JSON; barcodesScanned wraps it in a one-element
                // array.
                notifyListeners("barcodesScanned", JSObject().put("barcodes", JSArray().put(json)))
                call.resolve(JSObject()
                    .put("hasContent", true)
                    .put("content", barcode.a.f() ?: "")
                    .put("format", formatName(barcode.a())))
            } else {
                // A cancel resolves quietly. Any other failure first emits scanError with the
                // outcome message.
                if (outcome.code != "cancelled") {
                    notifyListeners("scanError", JSObject().put("message", outcome.message))
                }
                call.resolve(JSObject().put("hasContent", false))
            }
        }
    }

    @PluginMethod fun openSettings(call: PluginCall) {
        try {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.packageName),
            )
            // The flag starts the settings screen in its own task from the plugin's context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "settings could not be opened")
        }
    }

    @PluginMethod fun openAppSettings(call: PluginCall) = openSettings(call)

    // The scanner runs full screen, so there is no preview for the page to control.
    private fun noPreview(call: PluginCall) =
        call.reject(
            "Not available in this app: the scanner is a full screen with its own flashlight and zoom, not a camera preview the page controls.",
            "UNAVAILABLE",
        )
    /**
     * All zoom and torch controls reject with code UNAVAILABLE through noPreview.
     */
    @PluginMethod fun getZoomRatio(call: PluginCall) = noPreview(call)
    @PluginMethod fun getMinZoomRatio(call: PluginCall) = noPreview(call)
    @PluginMethod fun getMaxZoomRatio(call: PluginCall) = noPreview(call)
    @PluginMethod fun setZoomRatio(call: PluginCall) = noPreview(call)
    @PluginMethod fun enableTorch(call: PluginCall) = noPreview(call)
    @PluginMethod fun disableTorch(call: PluginCall) = noPreview(call)
    @PluginMethod fun toggleTorch(call: PluginCall) = noPreview(call)

    @PluginMethod fun scan(call: PluginCall) {
        scanner.scan(
            gmsOptions(formatsOf(call), autoZoom = call.getBoolean("autoZoom", false) == true),
        ) { outcome ->
            val barcode = outcome.barcode
            // A success resolves with a one-element barcodes array, a cancel rejects with a fixed
            // message, and other codes are passed through in upper case.
            if (barcode != null) {
                call.resolve(JSObject().put("barcodes", JSArray().put(barcodeToJson(barcode))))
            } else if (outcome.code == "cancelled") {
                call.reject("scan canceled.")
            } else {
                // Other outcomes reject with their code upper-cased.
                call.reject(outcome.message, outcome.code.uppercase(Locale.ROOT))
            }
        }
    }

    companion object {
        const val CAMERA = "camera"

        // Format names accepted from the page, mapped to the scanner's format bits.
        private val FORMATS = mapOf(
            "AZTEC" to 0x1000, "CODABAR" to 0x0008, "CODE_39" to 0x0002, "CODE_93" to 0x0004,
            "CODE_128" to 0x0001, "DATA_MATRIX" to 0x0010, "EAN_8" to 0x0040, "EAN_13" to 0x0020,
            "ITF" to 0x0080, "PDF_417" to 0x0800, "QR_CODE" to 0x0100, "UPC_A" to 0x0200, "UPC_E" to 0x0400,
        )

        /**
         * Names are trimmed and upper-cased, so " qr_code " matches QR_CODE. Unknown names are
         * dropped silently, and a missing array gives an empty result. Duplicates are harmless
         * because they are ORed later.
         */
        private fun formatsOf(call: PluginCall): IntArray =
            (call.getArray("formats")?.toList<Any>() ?: emptyList())
                .mapNotNull { FORMATS[it.toString().trim().uppercase(Locale.ROOT)] }
                .toIntArray()

        /**
         * The mask goes into fp0 with a fixed false second flag and the caller's autoZoom value.
         */
        private fun gmsOptions(formats: IntArray, autoZoom: Boolean): fp0 {
            val mask = formats.fold(0) { acc, i -> acc or i }
            return fp0(mask, false, autoZoom)
        }

        /** Format bit → its name in FORMATS, or null. */
        fun formatName(format: Int): String? {
            // Only an exact single-bit match returns a name. A combined value such as 0x0120
            // matches no entry and gives null.
            return FORMATS.entries.firstOrNull { it.value == format }?.key
        }

        fun barcodeToJson(barcode: xg): JSObject {
            val json = JSObject()
            val raw = barcode.a
            // Raw bytes as a number array.
            raw.j()?.copyOf()?.let { bs ->
                val array = JSONArray()
                bs.forEach { array.put(it.toInt()) }
                json.put("bytes", array)
            }
            barcode.b?.let { corners ->
                val array = JSONArray()
                // Each corner becomes an [x, y] pair, in the order the barcode lists them.
                corners.forEach {
                    array.put(
                        JSONArray()
                            .put(it.x)
                            .put(it.y),
                    )
                }
                json.put("cornerPoints", array)
            }
            // displayValue falls back to raw.f(), and then to the empty string, so it is always
            // present; rawValue may still be null.
            json.put("displayValue", raw.b() ?: raw.f() ?: "")
            json.put("format", formatName(barcode.a()))
            json.put("rawValue", raw.f())

            // Any code not listed here maps to UNKNOWN.
            val valueType = when (raw.g()) {
                1 -> "CONTACT_INFO"
                2 -> "EMAIL"
                3 -> "ISBN"
                4 -> "PHONE"
                5 -> "PRODUCT"
                6 -> "SMS"
                7 -> "TEXT"
                8 -> "URL"
                9 -> "WIFI"
                10 -> "GEO"
                11 -> "CALENDAR_EVENT"
                12 -> "DRIVERS_LICENSE"
                else -> "UNKNOWN"
            }
            json.put("valueType", valueType)

            // Each typed section below is added only when its getter returns non-null, so absent
            // data leaves its key out rather than writing an empty object.
            raw.getUrl()?.let {
                json.put("urlBookmark", JSObject().put("title", it.a).put("url", it.b))
            }
            raw.getEmail()?.let {
                json.put(
                    "email",
                    JSObject()
                        .put("address", it.b)
                        .put("body", it.d)
                        .put("subject", it.c)
                        .put("type", it.a),
                )
            }
            raw.c()?.let {
                json.put("phone", JSObject().put("number", it.a).put("type", it.b))
            }
            raw.h()?.let {
                json.put("sms", JSObject().put("phoneNumber", it.b).put("message", it.a))
            }
            raw.l()?.let {
                json.put("geoPoint", JSObject().put("latitude", it.a).put("longitude", it.b))
            }
            raw.getWifi()?.let {
                json.put(
                    "wifi",
                    JSObject()
                        .put("encryptionType", it.c)
                        .put("password", it.b)
                        .put("ssid", it.a),
                )
            }
            raw.i()?.let {
                // The name object is included only when present. The phones, emails, urls and
                // addresses arrays are always written, even when they are empty.
                val info = JSObject()
                it.a?.let { n ->
                    info.put(
                        "name",
                        JSObject()
                            .put("first", n.d)
                            .put("last", n.f)
                            .put("middle", n.e)
                            .put("prefix", n.c)
                            .put("suffix", n.g)
                            .put("formattedName", n.a)
                            .put("pronunciation", n.b),
                    )
                }
                info.put("organization", it.b)
                info.put("title", it.c)
                val phones = JSONArray()
                it.d.forEach { p -> phones.put(JSObject().put("number", p.a).put("type", p.b)) }
                info.put("phones", phones)
                val emails = JSONArray()
                it.e.forEach { e ->
                    emails.put(
                        JSObject()
                            .put("address", e.b)
                            .put("body", e.d)
                            .put("subject", e.c)
                            .put("type", e.a),
                    )
                }
                info.put("emails", emails)
                info.put("urls", JSONArray(it.f.toList()))
                val addrs = JSONArray()
                it.g.forEach { ad ->
                    addrs.put(
                        JSObject()
                            .put("addressLines", JSONArray(ad.b.toList()))
                            .put("type", ad.a),
                    )
                }
                info.put("addresses", addrs)
                json.put("contactInfo", info)
            }
            // start and end read .a from nullable fields and become null when those fields are
            // missing.
            raw.a()?.let {
                json.put(
                    "calendarEvent",
                    JSObject()
                        .put("description", it.b)
                        .put("location", it.c)
                        .put("organizer", it.d)
                        .put("status", it.e)
                        .put("summary", it.a)
                        .put("start", it.f?.a)
                        .put("end", it.g?.a),
                )
            }
            // Each driver-license field is copied directly, and no value is converted.
            raw.d()?.let {
                json.put(
                    "driverLicense",
                    JSObject()
                        .put("addressCity", it.g)
                        .put("addressState", it.h)
                        .put("addressStreet", it.f)
                        .put("addressZip", it.i)
                        .put("birthDate", it.m)
                        .put("documentType", it.a)
                        .put("expiryDate", it.l)
                        .put("firstName", it.b)
                        .put("gender", it.e)
                        .put("issueDate", it.k)
                        .put("issuingCountry", it.n)
                        .put("lastName", it.d)
                        .put("licenseNumber", it.j)
                        .put("middleName", it.c),
                )
            }
            return json
        }
    }
}
