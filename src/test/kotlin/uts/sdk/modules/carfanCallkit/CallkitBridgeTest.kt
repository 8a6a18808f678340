/*
 * Calls each callkit bridge method by id and checks the fixed answer it returns, then checks that
 * bad argument counts and unknown ids throw UTSError. The module is registered again before each
 * test.
 */
package uts.sdk.modules.carfanCallkit

import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.call
import testing.obj

@RunWith(RobolectricTestRunner::class)
class CallkitBridgeTest {
  @Before
  fun register() {
    UniUTSMethodRegister.registerUTSMethod()
  }

  @Test
  fun eachCallGivesItsFixedAnswer() {
    assertEquals(Unit, call("carfan-callkit", 0))
    assertEquals(Unit, call("carfan-callkit", 1, "log line"))
    assertEquals(Unit, call("carfan-callkit", 2))
    // Id 2 takes an optional options argument: none, null and an object all return Unit.
    assertEquals(Unit, call("carfan-callkit", 2, null))
    assertEquals(Unit, call("carfan-callkit", 2, obj("appName" to "Carfan", "ringTimeout" to 30)))
    assertEquals("", call("carfan-callkit", 3))
    assertEquals("", call("carfan-callkit", 4))
    assertEquals(Unit, call("carfan-callkit", 5))
    assertEquals(Unit, call("carfan-callkit", 6, 12, true))
    assertEquals(true, call("carfan-callkit", 7))
    assertEquals(false, call("carfan-callkit", 8))
  }

  @Test
  fun wrongArgumentCountsAndIdsThrow() {
    // The id is passed as 99.0 yet the message prints it as 99.
    val e = assertThrows(UTSError::class.java) { call("carfan-callkit", 99.0) }
    assertEquals("methodId 99 not found in module carfan-callkit", e.message)
    // Two arguments to id 2 exceed what it takes; one argument to id 6 falls short.
    assertEquals("callkitStart parameters length error, got 2 parameters",
      assertThrows(UTSError::class.java) { call("carfan-callkit", 2, null, null) }.message)
    assertEquals("callkitEndCall parameters length error, got 1 parameters",
      assertThrows(UTSError::class.java) { call("carfan-callkit", 6, 12) }.message)
  }
}
