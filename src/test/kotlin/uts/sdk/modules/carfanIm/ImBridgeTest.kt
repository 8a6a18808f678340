/*
 * Drives the instant-messaging bridge through login, sending text, custom and media messages, the
 * receive queue, read marks and logout, with Recorder callbacks capturing each success and fail.
 * Results arrive through the main looper, so tests idle the simulated clock before checking
 * callbacks. Received messages are read one JSON line at a time from method 7 until it returns "",
 * and each test starts signed out with that queue drained. Some tests reach into private state by
 * reflection (sendResults, enqueueReceived, the SDK flags and the conversation manager's unread
 * map) to check parsing and limits directly.
 */
package uts.sdk.modules.carfanIm

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.textMessageAt
import io.dcloud.uts.UTSError
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Recorder
import testing.call
import testing.idle
import testing.obj
import testing.openPage

@RunWith(RobolectricTestRunner::class)
class ImBridgeTest {
  private val page = openPage()

  @Before
  fun signedOut() {
    UniUTSMethodRegister.registerUTSMethod()
    call("carfan-im", 8)
    while (call("carfan-im", 7) != "") {}
  }

  private fun login(user: String, appId: Number = 1400000001): Pair<Recorder, Recorder> {
    val ok = Recorder()
    val fail = Recorder()
    // userSig is "sig-" plus the user name; success and fail sit in the same options object.
    call("carfan-im", 1, obj("sdkAppId" to appId, "userId" to user, "userSig" to "sig-" + user, "success" to ok, "fail" to fail))
    return ok to fail
  }

  private fun send(methodId: Int, vararg fields: Pair<String, Any?>): Pair<Recorder, Recorder> {
    val ok = Recorder()
    val fail = Recorder()
    call("carfan-im", methodId, obj(*fields, "success" to ok, "fail" to fail))
    // 300 ms of simulated time lets the send's result reach the callbacks before they are
    // returned.
    idle(300)
    return ok to fail
  }

  private fun received(): List<JSONObject> {
    val out = ArrayList<JSONObject>()
    while (true) {
      val line = call("carfan-im", 7) as String
      // An empty line means the queue is drained.
      if (line.isEmpty()) return out
      out.add(JSONObject(line))
    }
  }

  private fun nowSeconds() = System.currentTimeMillis() / 1000

  @Test
  fun availableAndLogin() {
    assertEquals(true, call("carfan-im", 0))
    val (ok, fail) = login("alice")
    // The login answer is not synchronous: ok stays empty until the looper runs.
    assertEquals(0, ok.calls.size)
    idle(200)
    assertEquals(1, ok.calls.size)
    assertEquals(0, fail.calls.size)
    assertEquals(true, call("carfan-im", 2))
    // The same user again succeeds at once.
    val (again, _) = login("alice")
    assertEquals(1, again.calls.size)
    // Another user signs the first out, then in: what comes to the new session is its own.
    val (bob, _) = login("bob")
    // While bob's login is pending, the status text is "logining".
    assertEquals("logining", CarfanImNative.loginStatusText())
    idle(200)
    assertEquals(1, bob.calls.size)
    // Id 6 is called before the sends whose messages the test expects to find in the queue.
    call("carfan-im", 6)
    send(3, "toUserId" to "bob", "text" to "to bob")
    assertEquals("bob", received().single().getString("fromUserId"))
    call("carfan-im", 8)
    assertEquals(false, call("carfan-im", 2))
    // A login with no callbacks signs in too; a logout before its answer stops it.
    val plain = obj("sdkAppId" to 1400000001, "userId" to "alice", "userSig" to "sig")
    call("carfan-im", 1, plain)
    idle(200)
    assertEquals(true, call("carfan-im", 2))
    call("carfan-im", 8)
    // A logout straight after the login, before any idle, leaves the user signed out once the
    // looper runs.
    call("carfan-im", 1, plain)
    call("carfan-im", 8)
    idle(200)
    assertEquals(false, call("carfan-im", 2))
  }

  @Test
  fun loginFailsWithoutAnSdk() {
    // Clearing sdkReady and the inited flag makes init fail, so the login with app id 0 reports
    // ERR_IM_INIT.
    sdkReady = false
    val inited = CarfanImNative::class.java.getDeclaredField("inited")
    inited.isAccessible = true
    inited.setBoolean(CarfanImNative, false)
    val (ok, fail) = login("alice", 0)
    idle(200)
    assertEquals(0, ok.calls.size)
    assertEquals(listOf(listOf("ERR_IM_INIT")), fail.calls)
  }

  @Test
  fun sendTextAndCustom() {
    // A send before login fails at once with ERR_IM_NOT_LOGIN.
    val (early, earlyFail) = send(3, "toUserId" to "bob", "text" to "hi")
    assertEquals(0, early.calls.size)
    assertEquals(listOf(listOf("ERR_IM_NOT_LOGIN")), earlyFail.calls)
    login("alice")
    idle(200)
    for ((id, fields) in listOf(3 to arrayOf("text" to "hi"), 4 to arrayOf("data" to "{\"k\":1}", "desc" to "card"))) {
      val (ok, fail) = send(id, "toUserId" to "bob", *fields)
      assertEquals(0, fail.calls.size)
      // Success gives a message id and a send time in seconds, checked to within 5 seconds of now.
      val (msgId, seconds) = ok.calls.single()
      assertTrue((msgId as String).isNotEmpty())
      assertTrue(Math.abs((seconds as Number).toLong() - nowSeconds()) < 5)
    }
    val (_, noReceiver) = send(3, "toUserId" to "", "text" to "hi")
    assertTrue((noReceiver.calls.single()[0] as String).endsWith("receiver is empty"))
  }

  @Test
  fun sendMediaAndReceiveEverything() {
    login("alice")
    idle(200)
    call("carfan-im", 6)
    send(3, "toUserId" to "alice", "text" to "hello")
    send(4, "toUserId" to "alice", "data" to "{\"k\":1}", "desc" to "")
    val dir = page.cacheDir
    for ((type, name) in listOf("image" to "a.jpg", "video" to "b.mp4", "file" to "c.pdf")) {
      val f = File(dir, name)
      f.writeText("content of " + name)
      // Method 5 sends a file as image, video or file; success gives a key, a time in seconds and
      // a file URL whose content must match.
      val (ok, fail) = send(5, "toUserId" to "alice", "mediaType" to type, "filePath" to f.absolutePath, "fileName" to name)
      assertEquals(0, fail.calls.size)
      val (key, seconds, url) = ok.calls.single()
      assertTrue((key as String).isNotEmpty())
      assertTrue(Math.abs((seconds as Number).toLong() - nowSeconds()) < 5)
      assertEquals("content of " + name, File(java.net.URI(url as String)).readText())
    }
    val got = received()
    assertEquals(listOf("text", "text", "image", "video", "file"), got.map { it.getString("msgType") })
    assertEquals("hello", got[0].getString("text"))
    // A custom message arrives with msgType "text", its data in both text and customData.
    assertEquals("{\"k\":1}", got[1].getString("text"))
    assertEquals("{\"k\":1}", got[1].getString("customData"))
    assertEquals("c.pdf", got[4].getString("fileName"))
    // "content of c.pdf" is 11 + 5 = 16 bytes.
    assertEquals(16, got[4].getInt("fileSize"))
    assertTrue(got[2].getString("cdnUrl").startsWith("file://"))
    assertEquals("alice", got[0].getString("fromUserId"))
    // An unknown type and a missing file fail.
    val (_, unknown) = send(5, "toUserId" to "alice", "mediaType" to "gif", "filePath" to "/x.gif", "fileName" to "x.gif")
    // An unknown media type fails with "-1|createMessage failed" before any file is read.
    assertEquals(listOf(listOf("-1|createMessage failed")), unknown.calls)
    val (_, missing) = send(5, "toUserId" to "alice", "mediaType" to "image", "filePath" to File(dir, "none.jpg").absolutePath, "fileName" to "none.jpg")
    assertTrue((missing.calls.single()[0] as String).contains("file not found"))
  }

  @Test
  fun logoutBadgeAndMarkRead() {
    login("alice")
    idle(200)
    call("carfan-im", 6)
    send(3, "toUserId" to "alice", "text" to "unread")
    // The unread map on the conversation manager is read by reflection, keyed as "c2c_" plus the
    // user.
    val field = V2TIMManager.getConversationManager().javaClass.getDeclaredField("unread")
    field.isAccessible = true
    val unread = field.get(V2TIMManager.getConversationManager()) as Map<*, *>
    assertTrue(unread["c2c_alice"] as Int >= 1)
    // Id 10 with a user id clears that conversation's unread entry.
    assertEquals(Unit, call("carfan-im", 10, "alice"))
    assertEquals(null, unread["c2c_alice"])
    assertEquals(Unit, call("carfan-im", 9, 3))
    // Logging out drops what was queued.
    call("carfan-im", 8)
    assertEquals(false, call("carfan-im", 2))
    assertEquals("", call("carfan-im", 7))
  }

  @Test
  fun sendResultParsing() {
    val results = CarfanImNative::class.java.getDeclaredField("sendResults")
    results.isAccessible = true
    @Suppress("UNCHECKED_CAST") val store = results.get(CarfanImNative) as MutableMap<String, String>
    // An "ok:" result splits at its last bar into id and seconds: "m|x|42" gives ("m|x", 42). A
    // missing or non-numeric tail gives 0, "|7" stays whole since its id would be empty, and
    // "ERR:" text goes to fail without its prefix.
    val cases = mapOf("ok:m|x|42" to listOf("m|x", 42), "ok:m1" to listOf("m1", 0), "ok:m1|abc" to listOf("m1", 0),
      "ok:|7" to listOf("|7", 0), "ERR:6014|not login" to listOf("6014|not login"))
    for ((raw, want) in cases) {
      store["t"] = raw
      val got = ArrayList<Any?>()
      pollSendResult("t", { id, ts -> got.add(id); got.add(ts) }, { reason -> got.add(reason) }, 0)
      // raw is the assert message, so a mismatch names the failing case.
      assertEquals(raw, want, got)
    }
  }

  @Test
  fun receiveQueueKeepsTheNewest200InSeconds() {
    login("alice")
    idle(200)
    call("carfan-im", 6)
    // 201 messages go straight to the message manager, bypassing the bridge's send methods.
    for (i in 1..201) V2TIMManager.getMessageManager().sendMessage(
      V2TIMManager.getMessageManager().createTextMessage("m" + i), "alice", null, V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, null, null)
    idle()
    val got = received()
    assertEquals(200, got.size)
    // The oldest, m1, was dropped to keep 200.
    assertEquals("m2", got.first().getString("text"))
    // A timestamp in milliseconds is given in seconds.
    val push = CarfanImNative::class.java.getDeclaredMethod("enqueueReceived", V2TIMMessage::class.java)
    push.isAccessible = true
    // 1700000000123 ms comes out as 1700000000 s, and 1700000000 s stays as it is.
    push.invoke(CarfanImNative, textMessageAt(1700000000123L, "ms"))
    push.invoke(CarfanImNative, textMessageAt(1700000000L, "s"))
    assertEquals(listOf(1700000000L, 1700000000L), received().map { it.getLong("msgTime") })
  }

  @Test
  fun wrongArgumentCountsAndIdsThrow() {
    assertEquals("carfanImLogin parameters length error, got 0 parameters",
      assertThrows(UTSError::class.java) { call("carfan-im", 1) }.message)
    assertEquals("methodId 11 not found in module carfan-im",
      assertThrows(UTSError::class.java) { call("carfan-im", 11) }.message)
  }
}
