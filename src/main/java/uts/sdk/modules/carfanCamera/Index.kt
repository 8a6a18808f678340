/*
 * Crops an image to a width/height ratio. It returns the input path unchanged for an empty path or
 * a non-positive ratio, and throws UTSError when the native crop yields "".
 */
package uts.sdk.modules.carfanCamera

import io.dcloud.uts.UTSError
import io.dcloud.uts.compareTo

val carfanCameraCropToRatio = fun(imagePath: String, ratio: Number): String {
  if (imagePath.isEmpty() || ratio <= 0) {
    return imagePath
  }
  val out = CarfanCameraCropNative.cropToRatio(
    imagePath,
    ratio.toDouble()
  )
  if (out.isEmpty()) {
    throw UTSError("carfan_camera_crop_empty")
  }
  return out
}
