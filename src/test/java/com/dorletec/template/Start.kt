/*
 * Reads the system properties gms ("false" removes Play services), prompt ("no" denies) and calls,
 * then posts each listed call through one Page and prints it with the messages its run brought.
 */
package com.dorletec.template

import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command, not a test (see the README): starts the app and posts the calls in the
 * property calls (method names, each with its options or none) as the page does, printing what the
 * page receives.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val page = Page(System.getProperty("gms") != "false", System.getProperty("prompt") != "no")
        // calls holds method names separated by whitespace, each optionally followed by an options
        // object: checkPermissions scan {"formats":["QR_CODE"]} posts checkPermissions with {} and
        // then scan with those formats.
        val calls = JSONTokener(System.getProperty("calls").orEmpty().trim())
        while (calls.more()) {
            val method = calls.nextValue().toString()
            val next = calls.nextClean()
            if (next != '\u0000') calls.back()
            val options = if (next == '{') calls.nextValue() as JSONObject else JSONObject()
            println("> $method $options")
            val shown = page.received.size
            page.call(method, options)
            // Only messages that arrived during this call's run are printed; later events appear
            // under a later call.
            page.received.drop(shown).forEach { println("< $it") }
        }
    }
}
