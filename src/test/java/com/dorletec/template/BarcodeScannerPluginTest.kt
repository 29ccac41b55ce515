/*
 * Drives the BarcodeScanner plugin through Page the way the web page would, and compares its JSON
 * replies as text, so member order and escaping are part of every check. Barcodes are PNG files
 * that image draws with ZXing, and the scan methods' camera sees the file named by the
 * camera.image system property. Each test sets up Play services, the permission answer and the
 * package state through Page's arguments and Robolectric shadows.
 */
package com.dorletec.template

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import com.dorletec.template.plugins.BarcodeScannerPlugin
import com.google.zxing.BarcodeFormat
import com.google.zxing.BarcodeFormat.QR_CODE
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerPluginTest {
    /**
     * Play services' failure message as a bare JSON member, so a test can wrap it in braces or
     * follow it with a code member.
     */
    private val noGms = """"message":"Google Play services is missing or out of date.""""

    /**
     * Gives the reply's data as JSON text, or "" when the call resolved without data; the !! fails
     * the test when no reply came within Page's wait.
     */
    private fun Page.data(method: String, options: String = "{}") = call(method, options)!!.optString("data")
    /**
     * getString throws when the reply has no error, so a call that resolves fails the test here.
     */
    private fun Page.error(method: String, options: String = "{}") = call(method, options)!!.getString("error")

    /** A PNG file of [text] as a barcode of [format]. */
    private fun image(text: String, format: BarcodeFormat = QR_CODE): String {
        // For a QR code ZXing scales the symbol to fit the smaller side, 200, and centres it in
        // the 400 by 200 matrix, which is why the expected corner points lie around (200, 100).
        val matrix = MultiFormatWriter().encode(text, format, 400, 200)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // Android ignores the quality argument for PNG, which is lossless.
        return File.createTempFile("code", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
    }

    private fun Page.read(path: String, formats: String = "[]") = call("readBarcodesFromImage", """{"path": "$path", "formats": $formats}""").toString()

    @Test
    fun startRegistersThePlugin() {
        assertNotNull(Page().activity.bridge.getPlugin("BarcodeScanner"))
    }

    @Test
    fun standardPermissionsPromptAndReport() {
        val page = Page(allow = true)
        // Before any prompt the state reads "prompt"; requestPermissions then shows Page's prompt,
        // which allow = true grants, and the prompt asks for CAMERA alone.
        assertEquals("""{"camera":"prompt"}""", page.data("checkPermissions"))
        assertEquals("""{"camera":"granted"}""", page.data("requestPermissions"))
        assertEquals(listOf(Manifest.permission.CAMERA), page.prompted)
    }

    @Test
    fun detailedPermissionPromptsOnlyWhenForced() {
        val page = Page(allow = false)
        val flags = """"restricted":false,"unknown":false}"""
        // With force false nothing is asked and the state reads as never asked; with force true
        // the prompt runs and allow = false denies it.
        assertEquals("""{"granted":false,"denied":false,"asked":false,"neverAsked":true,$flags""", page.data("checkPermission", """{"force": false}"""))
        assertEquals(listOf<String>(), page.prompted)
        assertEquals("""{"granted":false,"denied":true,"asked":true,"neverAsked":false,$flags""", page.data("checkPermission", """{"force": true}"""))
        assertEquals(listOf(Manifest.permission.CAMERA), page.prompted)
    }

    @Test
    fun undeclaredCameraCountsAsGranted() {
        val page = Page()
        // An empty requested-permissions list means the manifest declares no camera permission;
        // every permission method then reports granted and none prompts, even when forced.
        shadowOf(page.activity.packageManager).getInternalMutablePackageInfo(page.activity.packageName).requestedPermissions = arrayOf()
        assertEquals("""{"camera":"granted"}""", page.data("checkPermissions"))
        assertEquals("""{"camera":"granted"}""", page.data("requestPermissions"))
        assertEquals("""{"granted":true}""", page.data("checkPermission", """{"force": true}"""))
        assertEquals(listOf<String>(), page.prompted)
    }

    @Test
    fun settingsOpenTheAppDetails() {
        val page = Page()
        for (method in listOf("openSettings", "openAppSettings")) {
            assertEquals("", page.data(method))
            // nextStartedActivity takes the intent off the queue, so each pass checks the intent
            // started by its own call.
            val intent = shadowOf(page.activity.application).nextStartedActivity
            assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.dorletec.template", "${intent.action} ${intent.data}")
        }
    }

    @Test
    fun fixedAnswersAndNoPreview() {
        val page = Page()
        assertEquals(
            listOf("""{"available":false}""", """{"enabled":false}""", """{"isEnabled":false}""", "", "", "", ""),
            listOf("isTorchAvailable", "isTorchEnabled", "getTorchState", "prepare", "showBackground", "hideBackground", "stopScan").map { page.data(it) },
        )
        for (method in listOf("getZoomRatio", "getMinZoomRatio", "getMaxZoomRatio", "setZoomRatio", "enableTorch", "disableTorch", "toggleTorch")) {
            assertTrue(page.error(method).endsWith(""""code":"UNAVAILABLE"}"""))
        }
    }

    @Test
    fun playServicesDecideSupport() {
        val page = Page()
        assertEquals("""{"supported":true}""", page.data("isSupported"))
        // Removes the Play services package that Page installed, so the version check fails with
        // noGms's message, and these errors carry no code member.
        shadowOf(page.activity.packageManager).deletePackage("com.google.android.gms")
        assertEquals("""{"supported":false}""", page.data("isSupported"))
        assertEquals("{$noGms}", page.error("isGoogleBarcodeScannerModuleAvailable"))
        assertEquals("{$noGms}", page.error("installGoogleBarcodeScannerModule"))
    }

    @Test
    fun scannerModuleInstallsOnce() {
        val page = Page()
        assertEquals("""{"available":false}""", page.data("isGoogleBarcodeScannerModuleAvailable"))
        // Listening first lets the progress events reach received, as messages flagged save.
        page.call("addListener", """{"eventName": "googleBarcodeScannerModuleInstallProgress"}""")
        assertEquals("", page.data("installGoogleBarcodeScannerModule"))
        // The install reports 0 and then all of its bytes while downloading (state 2), read as
        // progress 0 and 100, then completion (state 4) with no progress.
        assertEquals(
            listOf("""{"state":2,"progress":0}""", """{"state":2,"progress":100}""", """{"state":4}"""),
            page.received.filter { it.getBoolean("save") }.map { it.getString("data") },
        )
        assertEquals("""{"available":true}""", page.data("isGoogleBarcodeScannerModuleAvailable"))
        assertEquals("""{"message":"The Google Barcode Scanner Module is already installed."}""", page.error("installGoogleBarcodeScannerModule"))
    }

    @Test
    fun readBarcodesFromImage() {
        val page = Page()
        // bytes [104,105] are "hi" in UTF-8; ZXing gives a QR code three points, the centres of
        // its finder patterns.
        val qr = """{"bytes":[104,105],"cornerPoints":[[158,142],[158,58],[242,58]],"displayValue":"hi","format":"QR_CODE","rawValue":"hi","valueType":"TEXT"}"""
        assertTrue(page.read(image("hi")).contains(""""data":{"barcodes":[$qr]}"""))
        val ean = image("5901234123457", BarcodeFormat.EAN_13)
        assertTrue(page.read(ean, """["EAN_13"]""").contains(""""format":"EAN_13","rawValue":"5901234123457","valueType":"PRODUCT""""))
        // A format filter that leaves the code out still resolves, with an empty list rather than
        // an error.
        assertTrue(page.read(ean, """["QR_CODE"]""").contains(""""data":{"barcodes":[]}"""))
        assertTrue(page.read("").contains(""""message":"path must be provided.""""))
        // Android's org.json writes each slash as \/, hence the escaped path.
        assertTrue(page.read("/missing.png").contains(""""message":"image could not be read: \/missing.png (No such file or directory)""""))
    }

    @Test
    fun valueTypesFillTheirObjects() {
        val page = Page()
        // An AAMVA header in a PDF417 code, the only kind read as a licence: DL after the ANSI
        // number gives the document type, and the fields DAQ, DCS and DAC give D12, DOE and JANE.
        val licence = "@\n\u001e\rANSI 636014040002DL00410278ZC03190008DLDAQD12\nDCSDOE\nDACJANE\n"
        mapOf(
            "https://a.com" to """"urlBookmark":{"url":"https:\/\/a.com"}""",
            "mailto:a@b.com?subject=S&body=B" to """"email":{"address":"a@b.com","body":"B","subject":"S","type":0}""",
            "tel:+123" to """"phone":{"number":"+123","type":0}""",
            "smsto:+123:Hi" to """"sms":{"phoneNumber":"+123","message":"Hi"}""",
            "geo:48.5,2.25" to """"geoPoint":{"latitude":48.5,"longitude":2.25}""",
            "WIFI:T:WPA;S:net;P:pw;;" to """"wifi":{"encryptionType":2,"password":"pw","ssid":"net"}""",
            "BEGIN:VCARD\nN:Doe;Jane\nFN:Jane Doe\nORG:Acme\nTEL;TYPE=CELL:1\nEMAIL;TYPE=WORK:j@a.com\nEND:VCARD" to
                """"contactInfo":{"name":{"first":"Jane","last":"Doe","formattedName":"Jane Doe"},"organization":"Acme",""" +
                """"phones":[{"number":"1","type":4}],"emails":[{"address":"j@a.com","type":1}],"urls":[],"addresses":[]}""",
            "BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20261224T180000Z\nDTEND:20261224T230000Z\nEND:VEVENT" to
                """"calendarEvent":{"summary":"Party","start":"20261224T180000Z","end":"20261224T230000Z"}""",
            licence to """"valueType":"DRIVERS_LICENSE","driverLicense":{"documentType":"DL","firstName":"JANE","lastName":"DOE","licenseNumber":"D12"}""",
        ).forEach { (text, json) ->
            val read = page.read(image(text, if (text == licence) BarcodeFormat.PDF_417 else QR_CODE))
            assertTrue(read, read.contains(json))
        }
        // 0x0100 is QR_CODE's single bit; 0x0120 sets the bits of QR_CODE and EAN_13 together and
        // names no single format, so the result is null.
        assertEquals("QR_CODE", BarcodeScannerPlugin.formatName(0x0100))
        assertNull(BarcodeScannerPlugin.formatName(0x0120))
    }

    @Test
    fun scanResolvesOneBarcodeAndRejectsCancel() {
        val page = Page()
        System.setProperty("camera.image", image("hi"))
        assertTrue(page.data("scan", """{"formats": ["QR_CODE"], "autoZoom": true}""").startsWith("""{"barcodes":[{"bytes":[104,105]"""))
        // The QR code is not an EAN_13, so nothing is in sight and the scan counts as cancelled:
        // the call rejects with the cancel message and no code member.
        assertEquals("""{"message":"scan canceled."}""", page.error("scan", """{"formats": ["EAN_13"]}"""))
    }

    @Test
    fun startScanResolvesContentAndFiresEvents() {
        val page = Page()
        System.setProperty("camera.image", image("hi"))
        page.call("addListener", """{"eventName": "barcodeScanned"}""")
        page.call("addListener", """{"eventName": "barcodesScanned"}""")
        assertEquals("""{"hasContent":true,"content":"hi","format":"QR_CODE"}""", page.data("startScan", """{"targetedFormats": ["qr_code"]}"""))
        assertEquals("""{"hasContent":false}""", page.data("startScan", """{"formats": ["EAN_13"]}"""))
        // The listeners are calls 1 and 2; only the first startScan found a barcode, so each
        // listener gets one event and the empty second scan fires none.
        assertEquals(listOf("1", "2"), page.received.filter { it.getBoolean("save") }.map { it.getString("callbackId") })
    }

    @Test
    fun scanFailuresRejectWithTheirCode() {
        val page = Page(playServices = false)
        page.call("addListener", """{"eventName": "scanError"}""")
        // Without Play services, scan rejects with code FAILED, while startScan resolves with no
        // content and reports the message to scanError listeners instead.
        assertEquals("""{$noGms,"code":"FAILED"}""", page.error("scan"))
        assertEquals("""{"hasContent":false}""", page.data("startScan"))
        assertEquals("{$noGms}", page.received.first { it.getBoolean("save") }.getString("data"))
    }
}
