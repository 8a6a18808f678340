package uts.sdk.modules.carfanCallkit

import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.call
import testing.obj

@RunWith(RobolectricTestRunner::class)
class CallkitBridgeTest {
  @Test
  fun unknownMethodIdThrows() {
    UniUTSMethodRegister.registerUTSMethod()
    val e = assertThrows(UTSError::class.java) { call("carfan-callkit", 99.0) }
    assertEquals("methodId 99 not found in module carfan-callkit", e.message)
  }
}
