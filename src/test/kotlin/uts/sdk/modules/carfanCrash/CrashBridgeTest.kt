/*
 * Exercises the crash bridge as a fresh process each time by resetting the native side's static
 * flags and catching whatever reaches the default uncaught-exception handler. The tests cover
 * uncaught exceptions, breadcrumbs, self-test dumps, system exit records, main-thread hangs and
 * network type, all read back as the line-based text that method 2 returns. A taken dump is
 * consumed: the next take returns "" until something new is recorded. Which dump is reported
 * follows an order the tests pin down, with an exception dump ahead of a self-test and a local
 * dump ahead of a new exit record.
 */
package uts.sdk.modules.carfanCrash

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.call
import testing.openPage

@RunWith(RobolectricTestRunner::class)
class CrashBridgeTest {
  private val page = openPage()
  /**
   * Set by the default handler installed in newProcess, so a non-null value shows the crash
   * handler passed the exception on.
   */
  private var handedOn: Throwable? = null

  // Each test starts as a new process would: nothing installed, no hang open.
  @Before
  fun newProcess() {
    UniUTSMethodRegister.registerUTSMethod()
    for (name in listOf("installed", "hangOpen")) {
      // setBoolean with a null receiver works because these flags are static fields of
      // CarfanCrashNative.
      val f = CarfanCrashNative::class.java.getDeclaredField(name)
      f.isAccessible = true
      f.setBoolean(null, false)
    }
    // Installed after the reset and before any test calls id 0, so install finds this handler
    // already in place.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
  }

  private fun crash(e: Throwable) {
    // The throw happens on its own thread, and join waits until the uncaught handlers have
    // finished.
    val t = Thread { throw e }
    t.start()
    t.join()
  }

  private fun lines(dump: Any?): List<String> = (dump as String).split("\n")

  @Test
  fun uncaughtExceptionIsDumpedOnceAndHandedOn() {
    call("carfan-crash", 0)
    call("carfan-crash", 1, 1000, "home", "tap")
    val boom = IllegalStateException("boom")
    crash(boom)
    assertEquals(boom, handedOn)
    val dump = lines(call("carfan-crash", 2))
    assertTrue(dump.contains("kind=exception"))
    assertTrue(dump.contains("reason=java.lang.IllegalStateException: boom"))
    assertTrue(dump.any { it.contains("CrashBridgeTest") })
    // A breadcrumb line is time|page|action, here 1000|home|tap from the note above.
    assertEquals("1000|home|tap", dump[dump.indexOf("--- breadcrumb (oldest first) ---") + 1])
    // The dump was taken once, so a second take returns "".
    assertEquals("", call("carfan-crash", 2))
  }

  @Test
  fun breadcrumbsKeepTheNewestTwentyUntilCleared() {
    // 21 notes go in; the dump keeps 20, step21 first and step2 last, with step1 gone.
    for (i in 1..21) call("carfan-crash", 1, i, "page", "step" + i)
    call("carfan-crash", 4)
    val dump = lines(call("carfan-crash", 2))
    val crumbs = dump.subList(dump.indexOf("--- breadcrumb (oldest first) ---") + 1, dump.size).filter { it.isNotEmpty() }
    assertEquals(20, crumbs.size)
    assertEquals("21|page|step21", crumbs.first())
    assertEquals("2|page|step2", crumbs.last())
    // After clearing, the self-test dump ends right at the breadcrumb header with nothing after
    // it.
    call("carfan-crash", 3)
    call("carfan-crash", 4)
    assertTrue((call("carfan-crash", 2) as String).endsWith("--- breadcrumb (oldest first) ---\n"))
  }

  @Test
  fun selfTestAndTheExceptionDumpThatOutranksIt() {
    call("carfan-crash", 4)
    val selftest = lines(call("carfan-crash", 2))
    assertTrue(selftest.contains("kind=selftest"))
    assertTrue(selftest.contains("reason=manual"))
    call("carfan-crash", 0)
    // Install comes first so this crash is caught; the self-test after it does not replace the
    // exception dump.
    crash(RuntimeException("first"))
    call("carfan-crash", 4)
    val dump = lines(call("carfan-crash", 2))
    assertTrue(dump.contains("kind=exception"))
    assertTrue(dump.contains("reason=java.lang.RuntimeException: first"))
  }

  @Test
  fun exitRecordsGiveTheWeightiestNewOneOnce() {
    val am = shadowOf(page.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
    fun exit(reason: Int, at: Long, desc: String) = am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
      .setReason(reason).setTimestamp(at).setDescription(desc).setProcessStateSummary("9|chat|send".toByteArray()).build())
    // Five records arrive out of time order; the native crash at 150 is chosen over the later
    // crash at 300 and the ANR at 200.
    exit(ApplicationExitInfo.REASON_LOW_MEMORY, 100, "lmk")
    exit(ApplicationExitInfo.REASON_ANR, 200, "anr")
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 150, "sigsegv")
    exit(ApplicationExitInfo.REASON_CRASH, 300, "npe")
    exit(ApplicationExitInfo.REASON_EXIT_SELF, 400, "bye")
    val dump = lines(call("carfan-crash", 2))
    assertTrue(dump.contains("kind=signal"))
    // The 5 is the platform's REASON_CRASH_NATIVE value, and lastState is the process state
    // summary bytes as text.
    assertTrue(dump.contains("reason=exit=crash_native (5) desc=sigsegv lastState=9|chat|send (+3 other exits)"))
    assertTrue(dump.contains("(system exit record: crash_native; no tombstone available)"))
    // The record is reported once; the next take finds nothing.
    assertEquals("", call("carfan-crash", 2))
    // A local dump wins, and the new record behind it is only marked seen.
    exit(ApplicationExitInfo.REASON_ANR, 500, "anr2")
    call("carfan-crash", 4)
    assertTrue(lines(call("carfan-crash", 2)).contains("kind=selftest"))
    assertEquals("", call("carfan-crash", 2))
  }

  @Test
  fun blockedMainThreadBecomesAHangDumpAtTheNextStart() {
    call("carfan-crash", 0)
    // The watchdog writes its hang record to this file under the app's files directory.
    val hangLog = File(File(page.filesDir, "carfan-crash"), "hang.log")
    // The test thread is the main thread: while it sleeps, the watchdog's pings go unanswered.
    val until = System.currentTimeMillis() + 20000
    // Polls every 200 ms for up to 20 seconds; if the record never appears, the asserts below
    // fail.
    while (!(hangLog.exists() && hangLog.readText().startsWith("hang-start|")) && System.currentTimeMillis() < until) Thread.sleep(200)
    // Resetting the flags makes the next install behave as a restart, which turns the open hang
    // record into a dump.
    newProcess()
    call("carfan-crash", 0)
    val dump = lines(call("carfan-crash", 2))
    assertTrue(dump.contains("kind=hang"))
    assertTrue(dump.contains("reason=main_thread_hang (startAt in stack)"))
    assertTrue(dump.any { it.startsWith("hang-start|") })
  }

  @Test
  fun networkTypeFollowsTheDevicesNetwork() {
    val cm = page.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val tm = page.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // The cellular cases read the data network type, and reading it needs READ_PHONE_STATE.
    shadowOf(page.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    // Gives the active network a single transport and asks the bridge for the network type.
    fun on(transport: Int): Any? {
      val caps = ShadowNetworkCapabilities.newInstance()
      shadowOf(caps).addTransportType(transport)
      shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
      return call("carfan-crash", 5)
    }
    assertEquals("wifi", on(NetworkCapabilities.TRANSPORT_WIFI))
    // Ethernet is reported as "wifi".
    assertEquals("wifi", on(NetworkCapabilities.TRANSPORT_ETHERNET))
    val cellular = mapOf(TelephonyManager.NETWORK_TYPE_NR to "5g", TelephonyManager.NETWORK_TYPE_LTE to "4g",
      TelephonyManager.NETWORK_TYPE_UMTS to "3g", TelephonyManager.NETWORK_TYPE_EDGE to "2g", TelephonyManager.NETWORK_TYPE_UNKNOWN to "unknown")
    for ((type, name) in cellular) {
      shadowOf(tm).setDataNetworkType(type)
      assertEquals(name, on(NetworkCapabilities.TRANSPORT_CELLULAR))
    }
    assertEquals("unknown", on(NetworkCapabilities.TRANSPORT_BLUETOOTH))
    // With the default network inactive and no active network info, the answer is "offline".
    shadowOf(cm).setDefaultNetworkActive(false)
    shadowOf(cm).setActiveNetworkInfo(null)
    assertEquals("offline", call("carfan-crash", 5))
  }

  @Test
  fun wrongArgumentCountsAndIdsThrow() {
    assertEquals("crashNote parameters length error, got 2 parameters",
      assertThrows(UTSError::class.java) { call("carfan-crash", 1, 1, "page") }.message)
    assertEquals("crashTakeDump parameters length error, got 1 parameters",
      assertThrows(UTSError::class.java) { call("carfan-crash", 2, 1) }.message)
    assertEquals("methodId 6 not found in module carfan-crash",
      assertThrows(UTSError::class.java) { call("carfan-crash", 6.0) }.message)
    // None of the bad calls above let an exception reach the default handler.
    assertFalse(handedOn != null)
  }
}
