// Stand-in for the app runtime's UTSAndroid (see UTS.kt): the page Activity that the host opens,
// and permissions answered from those that the device holds, as the system dialog would.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object UTSAndroid {
  private var activity: Activity? = null

  /** The host's part: the Activity that shows the app's page. */
  fun setUniActivity(page: Activity?) {
    activity = page
  }

  fun getUniActivity(): Activity? = activity

  fun getAppContext(): Context? = activity?.applicationContext

  fun checkSystemPermissionGranted(context: Activity, permissions: List<String>): Boolean =
    permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

  /** Answers on the main looper: granted(true, all) when every one is held, else denied(false, the missing ones). */
  fun requestSystemPermission(context: Activity, permissions: List<String>, granted: (Boolean, List<String>) -> Unit, denied: (Boolean, List<String>) -> Unit) {
    Handler(Looper.getMainLooper()).post {
      val missing = permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
      if (missing.isEmpty()) granted(true, permissions) else denied(false, missing)
    }
  }
}
