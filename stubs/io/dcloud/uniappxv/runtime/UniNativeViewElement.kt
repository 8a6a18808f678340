// Stand-in for the app runtime's native view element (see io/dcloud/uts/UTS.kt): a place on the
// host's page that a module's component fills with its Android view.
package io.dcloud.uniappxv.runtime

import android.view.View
import android.view.ViewGroup

open class UniNativeViewElement(private val place: ViewGroup) {
  fun bindAndroidView(view: View) {
    place.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }
}
