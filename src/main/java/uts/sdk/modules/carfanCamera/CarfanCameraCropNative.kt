/*
 * cropToRatio first decodes the image with a power-of-two sample size so its longest edge is held
 * near 3200. It then rotates or flips the image to match its EXIF orientation and center-crops it
 * to the requested width/height ratio. Next it scales the image so its longest edge is at most
 * 1600 and writes a JPEG into the source's directory. It returns that file's absolute path, or ""
 * for bad input or any failure. Four variables track the intermediate bitmaps so that the finally
 * block recycles each distinct bitmap once.
 */
package uts.sdk.modules.carfanCamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Photo crop: bitmap decode + EXIF upright + center crop + JPEG write.
 * Wrapped in a single try/catch so the worst case returns "" instead of throwing.
 */
object CarfanCameraCropNative {

  /**
   * JPEG compression quality on the 0–100 scale passed to Bitmap.compress.
   */
  private const val JPEG_QUALITY = 85
  /**
   * Limit on the longest edge at decode time, applied through calculateInSampleSize.
   */
  private const val MAX_DECODE_EDGE = 3200
  /**
   * Limit on the longest edge of the written image.
   */
  private const val MAX_EDGE = 1600

  @JvmStatic
  fun cropToRatio(path: String, ratio: Double): String {
    // ratio is width divided by height, for example 0.75 for a 3:4 portrait crop.
    if (path.isEmpty() || ratio <= 0.0) {
      return ""
    }
    var decoded: Bitmap? = null
    var upright: Bitmap? = null
    var cropped: Bitmap? = null
    var scaled: Bitmap? = null
    try {
      val bounds = BitmapFactory.Options()
      // This first pass reads only the dimensions and allocates no pixels; a file that cannot be
      // decoded leaves non-positive sizes and returns "" below.
      bounds.inJustDecodeBounds = true
      BitmapFactory.decodeFile(path, bounds)
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        return ""
      }
      val decodeOpts = BitmapFactory.Options()
      decodeOpts.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight)
      decoded = BitmapFactory.decodeFile(path, decodeOpts) ?: return ""
      upright = applyExifUpright(decoded, path)
      val w = upright.width
      val h = upright.height
      if (w <= 0 || h <= 0) {
        return ""
      }
      // Example: a 4000x3000 file decodes with sample 2 to 2000x1500 (ar 1.333). For ratio 0.75,
      // ar > ratio, so cropH = 1500, cropW = round(1500*0.75) = 1125, left = 875/2 = 437 and top =
      // 0.
      val ar = w.toDouble() / h.toDouble()
      var cropW: Int
      var cropH: Int
      if (ar > ratio) {
        cropH = h
        cropW = max(1, (h.toDouble() * ratio).roundToInt())
      } else if (ar < ratio) {
        cropW = w
        cropH = max(1, (w.toDouble() / ratio).roundToInt())
      } else {
        cropW = w
        cropH = h
      }
      // Clamping keeps the crop rectangle inside the bitmap whatever the rounding or max(1, ...)
      // produced.
      cropW = min(cropW, w)
      cropH = min(cropH, h)
      val left = (w - cropW) / 2
      val top = (h - cropH) / 2
      // Reusing upright when no crop is needed avoids a copy; the finally block depends on this
      // identity to avoid recycling the bitmap twice.
      cropped = if (cropW == w && cropH == h) {
        upright
      } else {
        Bitmap.createBitmap(upright, left, top, cropW, cropH)
      }
      // scaled is set on both paths so that finally can tell a new scaled bitmap from the cropped
      // one; for example, 2400x1800 scales by 1600/2400 to 1600x1200.
      val outBm = run {
        val toScale = cropped
        val maxEdge = max(toScale.width, toScale.height)
        if (maxEdge <= MAX_EDGE) {
          scaled = toScale
          return@run toScale
        }
        val scale = MAX_EDGE.toFloat() / maxEdge.toFloat()
        val nw = max(1, (toScale.width * scale).roundToInt())
        val nh = max(1, (toScale.height * scale).roundToInt())
        scaled = Bitmap.createScaledBitmap(toScale, nw, nh, true)
        scaled ?: return ""
      }
      // The output is placed beside the source, with the current millisecond time in its name.
      val dir = File(path).parentFile ?: return ""
      val out = File(dir, "carfan-crop-${System.currentTimeMillis()}.jpg")
      FileOutputStream(out).use { fos ->
        if (!outBm.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)) {
          return ""
        }
      }
      Log.d("CarfanCrop", "cropped ${w}x${h} -> ${outBm.width}x${outBm.height} @ ${out.absolutePath}")
      return out.absolutePath
    } catch (t: Throwable) {
      Log.e("CarfanCrop", "crop failed: ${t.message}", t)
      return ""
    } finally {
      // Recycling walks from the last bitmap back to the first and skips any bitmap that is the
      // same object as the one before it. The JPEG is already written by then, and no bitmap is
      // recycled twice.
      if (scaled != null && scaled !== cropped) {
        scaled.recycle()
      }
      if (cropped != null && cropped !== upright) {
        cropped.recycle()
      }
      if (upright != null && upright !== decoded) {
        upright.recycle()
      }
      if (decoded != null) {
        decoded.recycle()
      }
    }
  }

  /**
   * Doubles the sample while the longest edge divided by it exceeds MAX_DECODE_EDGE; for example,
   * 7000 tries 1 and 2, then stops at 4 (7000/4 = 1750).
   */
  private fun calculateInSampleSize(w: Int, h: Int): Int {
    val largest = max(w, h)
    var sample = 1
    while (largest / sample > MAX_DECODE_EDGE) {
      sample *= 2
    }
    return sample
  }

  private fun applyExifUpright(bitmap: Bitmap, absolutePath: String): Bitmap {
    // Below API 24 the EXIF data is not read, and the bitmap is returned as decoded.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return bitmap
    }
    // A missing or unreadable EXIF block falls back to normal orientation so the crop still goes
    // ahead.
    val orientation = try {
      ExifInterface(absolutePath).getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
      )
    } catch (_: Throwable) {
      ExifInterface.ORIENTATION_NORMAL
    }
    if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
      return bitmap
    }
    val matrix = Matrix()
    when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
      ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
      ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
      // TRANSPOSE and TRANSVERSE combine a quarter turn with a horizontal mirror.
      ExifInterface.ORIENTATION_TRANSPOSE -> {
        matrix.setRotate(90f)
        matrix.postScale(-1f, 1f)
      }
      ExifInterface.ORIENTATION_TRANSVERSE -> {
        matrix.setRotate(-90f)
        matrix.postScale(-1f, 1f)
      }
      else -> return bitmap
    }
    val rotated = Bitmap.createBitmap(
      bitmap,
      0,
      0,
      bitmap.width,
      bitmap.height,
      matrix,
      true
    )
    // The caller treats a result that is the same object as the input as no new bitmap and does
    // not recycle it separately.
    return if (rotated === bitmap) bitmap else rotated
  }
}
