/*
 * Stand-ins for ML Kit's barcode detection. The detection itself is ZXing's.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.function.Supplier

/** An image to detect barcodes in. */
class u31(val a: Bitmap) {
    companion object {
        /** The image at a content:// or file:// [uri]; throws when it is missing or no image. */
        fun a(context: Context, uri: Uri) = context.contentResolver.openInputStream(uri)!!.use {
            u31(BitmapFactory.decodeStream(it) ?: throw IOException("$uri is no image"))
        }
    }
}

/** Detection options: the format mask, 0 for every format. */
class zg(val a: Int)

/** ML Kit's shared registry: one instance of each component. */
object li1 {
    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun c() = this

    fun <T : Any> a(cls: Class<T>): T = cls.cast(components.getOrPut(cls) { cls.getDeclaredConstructor().newInstance() })!!
}

/** The barcode component: [a] gives recognizers, [b] the executor detection runs on. */
class so7 {
    class Recognizers { fun b(options: zg): Any = fz9(options) }
    class Pool(executor: Executor) { val a = Supplier<Any> { executor } }

    val a = Recognizers()
    val b = Pool(Executors.newSingleThreadExecutor())
}

/** Finds every barcode of the options' formats in an image. */
class fz9(private val options: zg) {
    fun a(image: u31): List<xg> {
        val bitmap = image.a
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to xg.FORMATS.filterValues { options.a == 0 || options.a and it != 0 }.keys,
            DecodeHintType.TRY_HARDER to true,
        )
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            // ZXing does the detection here, so what is found can differ from ML Kit's models; an
            // image without barcodes gives an empty list, as in ML Kit.
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints).map(::xg)
        } catch (e: NotFoundException) {
            emptyList()
        }
    }
}

/** Whether the detection model is bundled with the app: this app takes it from Play services. */
object jc4 { fun c() = false }

/** A reference to an optional module by name. */
class pkb(val a: String) { companion object { fun l(name: String) = pkb(name) } }

/** A barcode detector. */
interface yg : ji1 { fun e(image: u31): Task<List<xg>> }

/** The detector: runs the recognizer on the executor; its code is the module [module]. */
class qc8(options: zg, private val recognizer: fz9, private val executor: Executor, private val module: pkb) : yg {
    override fun w() = module.a

    override fun e(image: u31) = Tasks.call(executor) { recognizer.a(image) }
}
