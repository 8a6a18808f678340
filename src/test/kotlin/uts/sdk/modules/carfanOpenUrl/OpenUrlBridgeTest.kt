/*
 * Tests the carfan-open-url bridge under Robolectric. Each test registers the module's methods and
 * sets up one fake browser that answers https view intents. It then calls method 0 through the
 * shared call helper and checks three things: the boolean the call returns, the intent the page
 * started, and the UTSError raised for a wrong argument count or method id.
 */
package uts.sdk.modules.carfanOpenUrl

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.call
import testing.openPage

@RunWith(RobolectricTestRunner::class)
class OpenUrlBridgeTest {
  private val page = openPage()

  @Before
  fun device() {
    UniUTSMethodRegister.registerUTSMethod()
    // A browser handles https; startActivity fails for what nothing handles.
    shadowOf(page.application).checkActivities(true)
    val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
    val pm = shadowOf(page.packageManager)
    pm.addActivityIfNotPresent(browser)
    // Only https links resolve, because the filter takes ACTION_VIEW with the default category. A
    // nosuchapp link finds no activity, and with checkActivities on, starting it fails.
    val filter = IntentFilter(Intent.ACTION_VIEW)
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    filter.addDataScheme("https")
    pm.addIntentFilterForActivity(browser, filter)
  }

  @Test
  fun opensTheLinkWithAViewIntent() {
    assertEquals(true, call("carfan-open-url", 0, "https://example.com/x"))
    val started = shadowOf(page).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("https://example.com/x", started.dataString)
  }

  @Test
  fun givesFalseForAnEmptyUrlNoAppOrNoPage() {
    assertEquals(false, call("carfan-open-url", 0, ""))
    // No activity takes this scheme, so the bridge answers false instead of letting the start
    // failure escape.
    assertEquals(false, call("carfan-open-url", 0, "nosuchapp://x"))
    // With the current activity cleared, even a link the browser would take gives false, and no
    // intent is recorded.
    UTSAndroid.setUniActivity(null)
    assertEquals(false, call("carfan-open-url", 0, "https://example.com/x"))
    assertNull(shadowOf(page).nextStartedActivity)
  }

  @Test
  fun wrongArgumentCountsAndIdsThrow() {
    // The first message names the bridge function and the argument count it got. The second names
    // the method id and the module.
    assertEquals("carfanOpenUrl parameters length error, got 0 parameters",
      assertThrows(UTSError::class.java) { call("carfan-open-url", 0) }.message)
    assertEquals("methodId 1 not found in module carfan-open-url",
      assertThrows(UTSError::class.java) { call("carfan-open-url", 1, "x") }.message)
  }
}
