/*
 * Stand-in for ML Kit's barcode, built from a ZXing result. ZXing's ResultParser reads the typed
 * content; AAMVA driver licences are read here.
 */
package app.core

import android.graphics.Point
import com.google.zxing.BarcodeFormat.*
import com.google.zxing.Result
import com.google.zxing.client.result.AddressBookParsedResult
import com.google.zxing.client.result.CalendarParsedResult
import com.google.zxing.client.result.EmailAddressParsedResult
import com.google.zxing.client.result.GeoParsedResult
import com.google.zxing.client.result.ParsedResultType.*
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.SMSParsedResult
import com.google.zxing.client.result.TelParsedResult
import com.google.zxing.client.result.URIParsedResult
import com.google.zxing.client.result.WifiParsedResult

/** A barcode: [a] its data, [b] its corner points, [a] () its format bit. */
class xg(result: Result) {
    val a = Data(result)
    /**
     * These are ZXing's result points, which for a QR code are the centres of its finder patterns,
     * where ML Kit gives the four corners of the barcode.
     */
    val b = result.resultPoints?.map { Point(it.x.toInt(), it.y.toInt()) }?.toTypedArray()
    private val format = FORMATS.getValue(result.barcodeFormat)

    fun a() = format

    class Url(val a: String?, val b: String?)
    class Email(val a: Int, val b: String?, val c: String?, val d: String?)
    class Phone(val a: String?, val b: Int)
    class Sms(val a: String?, val b: String?)
    class Geo(val a: Double, val b: Double)
    class Wifi(val a: String?, val b: String?, val c: Int)
    class Name(val a: String?, val b: String?, val c: String?, val d: String?, val e: String?, val f: String?, val g: String?)
    class Address(val a: Int, val b: Array<String>)
    class Contact(
        val a: Name?, val b: String?, val c: String?, val d: List<Phone>, val e: List<Email>,
        val f: List<String>, val g: List<Address>,
    )
    /**
     * Keeps only the raw date-time text; ML Kit's calendar date-time also splits it into year,
     * month, day, hours, minutes and seconds.
     */
    class Time(val a: String)
    class Event(val a: String?, val b: String?, val c: String?, val d: String?, val e: String?, val f: Time?, val g: Time?)
    class Licence(val a: String?, fields: Map<String, String>) {
        val b = fields["DAC"]; val c = fields["DAD"]; val d = fields["DCS"]; val e = fields["DBC"]
        val f = fields["DAG"]; val g = fields["DAI"]; val h = fields["DAJ"]; val i = fields["DAK"]
        val j = fields["DAQ"]; val k = fields["DBD"]; val l = fields["DBA"]; val m = fields["DBB"]
        val n = fields["DCG"]
    }

    /** The barcode's value, and its content when the value is of that type. */
    class Data(result: Result) {
        private val text = result.text
        private val parsed = ResultParser.parseResult(result)
        private val licence = if (result.barcodeFormat == PDF_417 && text.startsWith("@") && "ANSI " in text) {
            Licence(
                Regex("ANSI \\d+(DL|ID)").find(text)?.groupValues?.get(1),
                LICENCE_FIELD.findAll(text).associate { it.groupValues[1] to it.groupValues[2].trim() },
            )
        } else null

        /**
         * The decoded text encoded again as UTF-8, not the barcode's raw bytes that ML Kit
         * returns, so non-UTF-8 payloads come out changed.
         */
        fun j() = text.toByteArray()
        fun f(): String? = text
        fun b(): String? = parsed.displayResult
        fun g() = if (licence != null) 12 else TYPES.indexOf(parsed.type) + 1
        fun getUrl() = (parsed as? URIParsedResult)?.let { Url(it.title, it.uri) }
        fun getEmail() = (parsed as? EmailAddressParsedResult)?.let { Email(0, it.tos?.firstOrNull(), it.subject, it.body) }
        fun c() = (parsed as? TelParsedResult)?.let { Phone(it.number, 0) }
        fun h() = (parsed as? SMSParsedResult)?.let { Sms(it.body, it.numbers?.firstOrNull()) }
        fun l() = (parsed as? GeoParsedResult)?.let { Geo(it.latitude, it.longitude) }
        fun getWifi() = (parsed as? WifiParsedResult)?.let { Wifi(it.ssid, it.password, type(it.networkEncryption, "NOPASS", "WPA", "WEP")) }
        fun i() = (parsed as? AddressBookParsedResult)?.let { card ->
            val n = field("N")?.split(';')
            Contact(
                if (n == null && card.names == null) null
                else Name(card.names?.firstOrNull(), card.pronunciation, n?.getOrNull(3), n?.getOrNull(1), n?.getOrNull(2), n?.getOrNull(0), n?.getOrNull(4)),
                card.org,
                card.title,
                card.phoneNumbers.orEmpty().mapIndexed { i, p -> Phone(p, type(card.phoneTypes?.getOrNull(i), "WORK", "HOME", "FAX", "CELL")) },
                card.emails.orEmpty().mapIndexed { i, e -> Email(type(card.emailTypes?.getOrNull(i), "WORK", "HOME"), e, null, null) },
                card.getURLs().orEmpty().toList(),
                card.addresses.orEmpty().mapIndexed { i, ad -> Address(type(card.addressTypes?.getOrNull(i), "WORK", "HOME"), ad.lines().toTypedArray()) },
            )
        }
        fun a() = (parsed as? CalendarParsedResult)?.let {
            Event(it.summary, it.description, it.location, it.organizer, field("STATUS"), field("DTSTART")?.let(::Time), field("DTEND")?.let(::Time))
        }
        fun d() = licence

        /** The raw value of a vCard or iCalendar property. */
        private fun field(name: String) = Regex("(?m)^$name(?:;[^:\\r\\n]*)?:([^\\r\\n]*)").find(text)?.groupValues?.get(1)

        /** 1 for the first of [names] that [value] holds, 2 for the second, and so on; 0 for none. */
        private fun type(value: String?, vararg names: String) = names.indexOfFirst { value?.uppercase()?.contains(it) == true } + 1
    }

    companion object {
        /** ZXing's formats, each with its format bit. */
        val FORMATS = mapOf(
            CODE_128 to 0x0001, CODE_39 to 0x0002, CODE_93 to 0x0004, CODABAR to 0x0008, DATA_MATRIX to 0x0010, EAN_13 to 0x0020,
            EAN_8 to 0x0040, ITF to 0x0080, QR_CODE to 0x0100, UPC_A to 0x0200, UPC_E to 0x0400, PDF_417 to 0x0800, AZTEC to 0x1000,
        )

        /** ZXing's value types in the order of their codes, from 1. */
        private val TYPES = listOf(ADDRESSBOOK, EMAIL_ADDRESS, ISBN, TEL, PRODUCT, SMS, TEXT, URI, WIFI, GEO, CALENDAR)

        private val LICENCE_FIELD = Regex("(?m)(?:^|DL)(D[A-Z]{2})(.*)")
    }
}
