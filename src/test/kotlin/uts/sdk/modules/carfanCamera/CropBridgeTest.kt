/*
 * Writes JPEG photos with known colours and EXIF orientations into the page's cache directory,
 * passes each with a ratio to the camera bridge's method 0, and decodes the file it returns. The
 * tests check the output's size, what part of the picture it keeps, where it is written, and how
 * empty, zero, unreadable or missing input is handled.
 */
package uts.sdk.modules.carfanCamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import io.dcloud.uts.UTSError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.call
import testing.openPage

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropBridgeTest {
  /**
   * The cache directory of a freshly opened page; each test instance gets its own.
   */
  private val dir = openPage().cacheDir

  @Before
  fun register() {
    UniUTSMethodRegister.registerUTSMethod()
  }

  // A JPEG whose left half is red and right half blue, with an EXIF orientation.
  private fun photo(w: Int, h: Int, orientation: Int): String {
    val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    bm.eraseColor(Color.RED)
    for (x in w / 2 until w) for (y in 0 until h) bm.setPixel(x, y, Color.BLUE)
    val f = File(dir, "photo-" + w + "x" + h + "-" + orientation + ".jpg")
    f.outputStream().use { bm.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    val exif = ExifInterface(f.absolutePath)
    // The orientation tag is written after compress, which writes no EXIF of its own.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
    exif.saveAttributes()
    return f.absolutePath
  }

  private fun crop(path: String, ratio: Number): Bitmap {
    // The result must be a new .jpg path in the same directory as the source.
    val out = call("carfan-camera", 0, path, ratio) as String
    assertNotEquals(path, out)
    assertEquals(File(path).parentFile, File(out).parentFile)
    assertTrue(out.endsWith(".jpg"))
    return BitmapFactory.decodeFile(out)
  }

  @Test
  fun cropsAnUprightPhotoAroundItsCentre() {
    // 400x200 turned by 90 degrees stands 200x400: red on top, blue below.
    val out = crop(photo(400, 200, ExifInterface.ORIENTATION_ROTATE_90), 1)
    assertEquals(200, out.width)
    assertEquals(200, out.height)
    assertTrue(Color.red(out.getPixel(100, 20)) > 200 && Color.blue(out.getPixel(100, 20)) < 60)
    assertTrue(Color.blue(out.getPixel(100, 180)) > 200 && Color.red(out.getPixel(100, 180)) < 60)
  }

  @Test
  fun wideTallAndLargePhotos() {
    val wide = crop(photo(400, 200, ExifInterface.ORIENTATION_NORMAL), 1)
    assertEquals(200, wide.width)
    assertEquals(200, wide.height)
    // Ratio is width over height: the 200x400 at ratio 2 keeps its full width and 100 rows.
    val tall = crop(photo(200, 400, ExifInterface.ORIENTATION_NORMAL), 2)
    assertEquals(200, tall.width)
    assertEquals(100, tall.height)
    // A 3400x1700 frame already has ratio 2, yet the result is expected at 1600x800, so large
    // output is scaled down.
    val large = crop(photo(3400, 1700, ExifInterface.ORIENTATION_NORMAL), 2)
    assertEquals(1600, large.width)
    assertEquals(800, large.height)
  }

  @Test
  fun badInputGivesThePathBackOrThrows() {
    // An empty path returns "" and a ratio of 0 returns the path unchanged, with no file read; a
    // file that cannot be decoded throws instead.
    assertEquals("", call("carfan-camera", 0, "", 1))
    assertEquals("/x.jpg", call("carfan-camera", 0, "/x.jpg", 0))
    val junk = File(dir, "junk.jpg")
    junk.writeText("not a photo")
    assertEquals("carfan_camera_crop_empty",
      assertThrows(UTSError::class.java) { call("carfan-camera", 0, junk.absolutePath, 1) }.message)
    assertEquals("carfanCameraCropToRatio parameters length error, got 1 parameters",
      assertThrows(UTSError::class.java) { call("carfan-camera", 0, "/x.jpg") }.message)
  }
}
