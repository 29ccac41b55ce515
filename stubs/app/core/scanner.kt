/*
 * Stand-ins for Play services' code scanner. Its full-screen scanner and camera belong to Play
 * services and the phone: here the camera sees the image file that the system property
 * camera.image names, read with the same detection as images given by path.
 */
package app.core

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.CancellationException

/** Scanner options: the format mask (0: every format), manual input, auto zoom. */
class fp0(val a: Int, val b: Boolean, val c: Boolean)

/** The code scanner client. */
class jh6(private val context: Context, private val options: fp0) : ji1 {
    override fun w() = "barcode-ui"

    /**
     * Runs one scan: the first barcode in sight of the options' formats. With nothing in sight the
     * person backs out, and the task fails with a CancellationException.
     */
    fun k() = Tasks.call {
        mp0.d.a(context)
        val path = System.getProperty("camera.image") ?: throw CancellationException("nothing in sight")
        // Manual input and auto zoom are ignored here, unlike Play services' scanner; only the
        // format mask applies.
        fz9(zg(options.a)).a(u31.a(context, Uri.fromFile(File(path)))).firstOrNull()
            ?: throw CancellationException("no barcode in sight")
    }
}
