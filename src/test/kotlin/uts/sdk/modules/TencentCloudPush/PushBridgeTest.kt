/*
 * Drives the push module through the bridge by module name and method id, as the script side
 * would, with Recorder callbacks capturing what the module reports back. Each test gets a fresh
 * page and re-registers the module first. Together the tests check the event-name getters and
 * setters, registration success and failure, notification channels, launch extras, listener
 * identity, and the errors for bad argument counts and unknown ids.
 */
package uts.sdk.modules.TencentCloudPush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.Recorder
import testing.call
import testing.obj
import testing.openPage

@RunWith(RobolectricTestRunner::class)
class PushBridgeTest {
  /**
   * Built once per test instance, so every test starts with this page as UTSAndroid's activity.
   */
  private val page = openPage()

  @Before
  fun register() {
    UniUTSMethodRegister.registerUTSMethod()
  }

  @Test
  fun eventNames() {
    assertTrue((call("TencentCloud-Push", 0) as String).startsWith("instance:"))
    // Ids 1, 3 and 5 read event names and the id after each sets one: getter 3 pairs with setter
    // 4, which returns true and makes 3 answer "event-3".
    for (getter in listOf(1, 3, 5)) {
      assertEquals(true, call("TencentCloud-Push", getter + 1, "event-" + getter))
      assertEquals("event-" + getter, call("TencentCloud-Push", getter))
    }
    assertEquals(Unit, call("TencentCloud-Push", 7, true))
  }

  @Test
  fun registrationWithAndWithoutAnErrorCallback() {
    val ok = Recorder()
    val err = Recorder()
    // The registration id given here is what later successful registrations and id 10 report.
    call("TencentCloud-Push", 9, "reg-1", Recorder())
    call("TencentCloud-Push", 8, 1400000001, "key", ok)
    assertEquals(listOf(listOf("reg-1")), ok.calls)
    // With app id 0 the registration fails: a null error callback drops the failure, and err
    // receives exactly one call while ok stays at one.
    call("TencentCloud-Push", 8, 0, "key", ok, null)
    call("TencentCloud-Push", 8, 0, "key", ok, err)
    assertEquals(1, ok.calls.size)
    assertEquals(1, err.calls.size)
    val got = Recorder()
    call("TencentCloud-Push", 10, got)
    assertEquals(listOf(listOf("reg-1")), got.calls)
    val gone = Recorder()
    // Of these three calls, gone receives one and err a second; the one with a null error callback
    // reaches neither.
    call("TencentCloud-Push", 11, gone)
    call("TencentCloud-Push", 11, gone, err)
    call("TencentCloud-Push", 11, gone, null)
    assertEquals(1, gone.calls.size)
    assertEquals(2, err.calls.size)
  }

  @Test
  fun channelAndExtInfo() {
    val done = Recorder()
    call("TencentCloud-Push", 12, obj("channelID" to "chat", "channelName" to "Chat", "channelDesc" to "Messages"), done)
    assertEquals(listOf(listOf("chat")), done.calls)
    val nm = page.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals("Chat", nm.getNotificationChannel("chat").name)
    val ext = Recorder()
    // With no "ext" extra the callback gets ""; after a new activity started with one, it gets
    // that JSON text unchanged.
    call("TencentCloud-Push", 13, ext)
    UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java, Intent().putExtra("ext", "{\"room\":7}")).setup().get())
    call("TencentCloud-Push", 13, ext)
    assertEquals(listOf(listOf(""), listOf("{\"room\":7}")), ext.calls)
  }

  @Test
  fun theSameFunctionIsTheSameListener() {
    // pushListeners is a file-level field, so it is read statically from IndexKt by reflection.
    val listeners = Class.forName("uts.sdk.modules.TencentCloudPush.IndexKt").getDeclaredField("pushListeners")
    listeners.isAccessible = true
    val kept = listeners.get(null) as Map<*, *>
    val fn = Recorder()
    call("TencentCloud-Push", 14, "message_received", fn)
    call("TencentCloud-Push", 14, "message_received", Recorder())
    // Removing fn after two adds leaves only the other Recorder, so removal matches the function
    // object itself.
    call("TencentCloud-Push", 15, "message_received", fn)
    assertEquals(1, (kept["message_received"] as List<*>).size)
    // Removing with no function drops the event's whole entry from the map.
    call("TencentCloud-Push", 15, "message_received")
    assertEquals(null, kept["message_received"])
  }

  @Test
  fun wrongArgumentCountsAndIdsThrow() {
    // Each pair is a method id with a wrong argument count; the message always ends with that
    // count.
    for ((id, count) in listOf(8 to 2, 11 to 0, 15 to 3, 7 to 0)) {
      assertTrue(assertThrows(UTSError::class.java) { call("TencentCloud-Push", id, *arrayOfNulls<Any>(count)) }.message!!
        .endsWith("parameters length error, got " + count + " parameters"))
    }
    assertEquals("methodId 16 not found in module TencentCloud-Push",
      assertThrows(UTSError::class.java) { call("TencentCloud-Push", 16) }.message)
  }
}
