/*
 * Drives the carfan-trtc bridge under Robolectric by numeric method id through the shared call
 * helper, covering calls, camera preview, video view components and the floating mini window. Each
 * test first resets module-level state, then grants permissions through the shadow application and
 * runs main-looper work with idle. It reads outcomes from Recorder callbacks, from the TRTCCloud
 * log tag, from each TXCloudVideoView's streamLabel and from the latest popup window. Permission
 * answers and window changes are posted, so callbacks and views are checked only after idle.
 */
package uts.sdk.modules.carfanTrtc

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.tencent.rtmp.ui.TXCloudVideoView
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testing.Recorder
import testing.call
import testing.idle
import testing.obj
import testing.openPage

@RunWith(RobolectricTestRunner::class)
class TrtcBridgeTest {
  private val page = openPage()
  /**
   * Passed as success and fail callbacks. Each invocation's arguments are appended to calls, so
   * fail.calls reads as a list of argument lists.
   */
  private val ok = Recorder()
  private val fail = Recorder()

  // Each test starts on a new page with no call, no component and no mini window.
  @Before
  fun newPage() {
    UniUTSMethodRegister.registerUTSMethod()
    // Method 3 leaves any call and 24 closes the mini window. This state sits in module-level
    // objects that outlive each test instance.
    call("carfan-trtc", 3)
    call("carfan-trtc", 24)
    // slots and holdView are module-level and set directly here, so no view bound in an earlier
    // test carries over.
    slots = UTSArray()
    holdView = null
    // The reanchor counter is reached by reflection and set to 0, because
    // miniWindowGoneFromSightIsReanchoredOnce reads it back through method 22 and expects exactly
    // 1.
    CarfanTrtcMiniNative::class.java.getDeclaredField("reanchorCount").apply { isAccessible = true }.setInt(CarfanTrtcMiniNative, 0)
    idle()
  }

  private fun grant(vararg permissions: String) = shadowOf(page.application).grantPermissions(*permissions)

  /**
   * Method 1 joins room 42 as alice unless roomId is given; roomId 0 is used later to make the SDK
   * reject the join.
   */
  private fun join(video: Boolean, roomId: Int = 42) =
    call("carfan-trtc", 1, obj("sdkAppId" to 1400000001, "userId" to "alice", "userSig" to "sig", "roomId" to roomId, "video" to video, "success" to ok, "fail" to fail))

  // A component on the page; gives its handle and its view.
  private fun component(mode: String): Pair<Any?, TXCloudVideoView> {
    val place = FrameLayout(page)
    page.setContentView(place)
    // Method 19 makes a view component of the given mode inside a fresh content frame. Method 17
    // then maps the returned handle to the TXCloudVideoView whose streamLabel the tests read.
    val handle = call("carfan-trtc", 19, UniNativeViewElement(place), mode)
    idle()
    return handle to call("carfan-trtc", 17, handle) as TXCloudVideoView
  }

  /**
   * Audio state changes and exitRoom are logged under this tag, so the last message shows the
   * latest state.
   */
  private fun lastLog() = ShadowLog.getLogsForTag("TRTCCloud").last().msg

  @Test
  fun availableAndPermissions() {
    // Method 2 checks permissions only: audio needs RECORD_AUDIO, and video also needs CAMERA.
    // After granting audio alone, the video check still fails, giving 1 success and 2 failures in
    // all.
    assertEquals(true, call("carfan-trtc", 0))
    call("carfan-trtc", 2, obj("video" to false, "success" to ok, "fail" to fail))
    idle()
    assertEquals(listOf(listOf("ERR_PERMISSION_DENIED")), fail.calls)
    grant(Manifest.permission.RECORD_AUDIO)
    call("carfan-trtc", 2, obj("video" to false, "success" to ok, "fail" to fail))
    call("carfan-trtc", 2, obj("video" to true, "success" to ok, "fail" to fail))
    idle()
    assertEquals(1, ok.calls.size)
    assertEquals(2, fail.calls.size)
  }

  @Test
  fun audioCallJoinMuteSpeakerLeave() {
    join(false)
    idle()
    // Without RECORD_AUDIO the join fails with the permission code before any room is entered.
    assertEquals(listOf(listOf("ERR_PERMISSION_DENIED")), fail.calls)
    grant(Manifest.permission.RECORD_AUDIO)
    join(false)
    idle()
    assertEquals(1, ok.calls.size)
    // A successful join turns local audio on, unmuted and routed to the speaker.
    assertEquals("local audio on=true muted=false route=speaker", lastLog())
    // Method 4 with true mutes and method 6 with false routes to the earpiece; both show in one
    // state line.
    call("carfan-trtc", 4, true)
    call("carfan-trtc", 6, false)
    assertEquals("local audio on=true muted=true route=earpiece", lastLog())
    call("carfan-trtc", 3)
    // Leaving turns local audio off first, so that line appears earlier and exitRoom is the last
    // log.
    assertTrue(ShadowLog.getLogsForTag("TRTCCloud").any { it.msg.startsWith("local audio on=false") })
    assertEquals("exitRoom", lastLog())
    // Bad parameters fail with the SDK's code.
    join(false, 0)
    idle()
    // The fail callback gets one user-facing string that embeds the SDK's code, here -3316.
    assertEquals(listOf("接通失败（TRTC -3316），请重试"), fail.calls.last())
  }

  @Test
  fun videoCallShowsTheCameraOnTheLocalView() {
    // The local view is created before joining and receives the front camera once the join
    // succeeds.
    val (_, local) = component("local")
    join(true)
    idle()
    assertEquals(listOf(listOf("ERR_PERMISSION_DENIED")), fail.calls)
    grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    join(true)
    idle()
    assertEquals(1, ok.calls.size)
    assertEquals("local front", local.streamLabel)
    // Method 5 with false stops the camera and clears the label; true puts the front camera back.
    call("carfan-trtc", 5, false)
    assertNull(local.streamLabel)
    call("carfan-trtc", 5, true)
    assertEquals("local front", local.streamLabel)
    call("carfan-trtc", 3)
    assertNull(local.streamLabel)
  }

  @Test
  fun previewOutsideACallAndSwitchCamera() {
    val (_, local) = component("local")
    grant(Manifest.permission.CAMERA)
    // Method 7 starts a preview outside any call, and front false gives the back camera.
    call("carfan-trtc", 7, obj("front" to false, "success" to ok, "fail" to fail))
    idle()
    assertEquals(1, ok.calls.size)
    assertEquals("local back", local.streamLabel)
    // Method 10 with true switches the running preview to the front camera, and method 8 stops it.
    call("carfan-trtc", 10, true)
    assertEquals("local front", local.streamLabel)
    call("carfan-trtc", 8)
    assertNull(local.streamLabel)
  }

  @Test
  fun videoViewComponentAndRemoteVideo() {
    val (handle, first) = component("remote")
    // Method 13 gives the component's mode, 15 an id prefixed trtcview-, 14 sets the mode and
    // returns true, and 11 gives the element.
    assertEquals("remote", call("carfan-trtc", 13, handle))
    assertTrue((call("carfan-trtc", 15, handle) as String).startsWith("trtcview-"))
    assertEquals(true, call("carfan-trtc", 14, handle, "remote"))
    assertNotNull(call("carfan-trtc", 11, handle) as UniNativeViewElement)
    // The video view sits directly in the frame handed to method 19, which setContentView made the
    // content's first child.
    assertEquals(first.parent, (page.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0))
    // Method 9 gives the remote user count as a string: empty before any user has appeared, then
    // "1" here, and "0" once bob's video goes away.
    assertEquals("", call("carfan-trtc", 9))
    carfanListener().onUserVideoAvailable("bob", true)
    assertEquals("bob", first.streamLabel)
    assertEquals("1", call("carfan-trtc", 9))
    // The newest view of a mode gets the stream; destroying it hands the stream back.
    val (newer, second) = component("remote")
    // The newer view takes bob's stream only once method 23 runs, and the label leaves the first
    // view then.
    call("carfan-trtc", 23)
    assertNull(first.streamLabel)
    assertEquals("bob", second.streamLabel)
    // Destroying the newer view with method 20 hands bob's stream back to the first after the
    // looper runs.
    call("carfan-trtc", 20, newer)
    idle()
    assertEquals("bob", first.streamLabel)
    carfanListener().onUserVideoAvailable("bob", false)
    assertNull(first.streamLabel)
    assertEquals("0", call("carfan-trtc", 9))
  }

  private fun popupRoot(): View = shadowOf(page.application).latestPopupWindow.contentView

  /**
   * Builds a single-pointer event at view-local x and y with both times set to now, and dispatches
   * it to the view.
   */
  private fun touch(view: View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  @Test
  fun miniWindowVideoAndAudio() {
    // Method 21 shows the mini window; w and h are in dp, as the clamp test's density math shows.
    // Method 25 then reports the shown kind.
    call("carfan-trtc", 21, obj("kind" to "video", "x" to 20, "y" to 100, "w" to 120, "h" to 160, "durationText" to "00:00", "peerName" to "Bob", "peerChar" to "B"))
    assertEquals("video", call("carfan-trtc", 25))
    // The popup is checked only after 250 ms of looper time, since showing it is posted.
    idle(250)
    val popup = shadowOf(page.application).latestPopupWindow
    assertTrue(popup.isShowing)
    val texts = ArrayList<String>()
    fun collect(v: View) {
      if (v is TextView) texts.add(v.text.toString())
      if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(popupRoot())
    // A video card shows only the avatar letter and the peer name, in that order; its duration
    // text does not appear.
    assertEquals(listOf("B", "Bob"), texts)
    // The mini window's view wins over a newer remote view.
    val (_, later) = component("remote")
    carfanListener().onUserVideoAvailable("bob", true)
    assertNull(later.streamLabel)
    // Method 22 reads the reanchor count, still 0 because the window stayed in sight.
    assertEquals(0, call("carfan-trtc", 22))
    call("carfan-trtc", 21, obj("kind" to "audio", "x" to 20, "y" to 100, "w" to 120, "h" to 160, "durationText" to "00:05", "peerName" to "Bob", "peerChar" to "B"))
    idle()
    assertEquals("audio", call("carfan-trtc", 25))
    // Method 27 updates the duration text, which an audio card shows as its last TextView.
    call("carfan-trtc", 27, "01:02")
    idle()
    texts.clear()
    collect(popupRoot())
    assertEquals("01:02", texts.last())
    // Method 24 hides the window, after which method 25 reports an empty kind.
    call("carfan-trtc", 24)
    idle()
    assertEquals("", call("carfan-trtc", 25))
  }

  @Test
  fun miniWindowShownAgainTakesThePreviewAndItsViews() {
    grant(Manifest.permission.CAMERA)
    // The front preview is started before the mini window exists.
    call("carfan-trtc", 7, obj("front" to true, "success" to ok, "fail" to fail))
    val video = obj("kind" to "video", "x" to 20, "y" to 100, "w" to 120, "h" to 160, "durationText" to "00:00", "peerName" to "Bob", "peerChar" to "B")
    call("carfan-trtc", 21, video)
    idle(250)
    // Shown again while shown: the preview moves to the new window's local view.
    call("carfan-trtc", 21, video)
    idle(250)
    // currentView gives the view now bound for a mode; the preview has followed into the second
    // window.
    val local = currentView("local")!!
    assertEquals("local front", local.streamLabel)
    // The same views, still in the hidden card, go into a new one.
    CarfanTrtcMiniNative.hide()
    CarfanTrtcMiniNative.show("video", currentView("remote"), local, 20, 100, 120, 160, "00:00", "Bob", "B")
    idle()
    assertEquals("video", call("carfan-trtc", 25))
    // A shared root shows the existing views were moved into the new popup rather than built
    // again.
    assertEquals(local.rootView, popupRoot().rootView)
  }

  @Test
  fun miniWindowGoneFromSightIsReanchoredOnce() {
    call("carfan-trtc", 21, obj("kind" to "audio", "x" to 20, "y" to 100, "w" to 120, "h" to 160, "durationText" to "00:00", "peerName" to "Bob", "peerChar" to "B"))
    idle()
    val first = shadowOf(page.application).latestPopupWindow
    // Making the popup's root invisible stands for the window going out of sight. After 1500 ms
    // one reanchor has dismissed it and shown a new popup.
    first.contentView.rootView.visibility = View.INVISIBLE
    idle(1500)
    assertEquals(1, call("carfan-trtc", 22))
    assertTrue(!first.isShowing && shadowOf(page.application).latestPopupWindow.isShowing)
  }

  @Test
  fun miniWindowDragIsClampedAndASmallMoveIsATap() {
    call("carfan-trtc", 21, obj("kind" to "audio", "x" to 20, "y" to 100, "w" to 120, "h" to 160, "durationText" to "00:00", "peerName" to "Bob", "peerChar" to "B"))
    idle()
    val box = popupRoot()
    touch(box, MotionEvent.ACTION_DOWN, 50f, 50f)
    touch(box, MotionEvent.ACTION_MOVE, 55f, 52f)
    // A 5 by 2 px move counts as a tap. Method 26 reports the pending tap once, then false.
    touch(box, MotionEvent.ACTION_UP, 55f, 52f)
    assertEquals(true, call("carfan-trtc", 26))
    assertEquals(false, call("carfan-trtc", 26))
    touch(box, MotionEvent.ACTION_DOWN, 50f, 50f)
    // A drag far past the screen is not a tap and is clamped instead.
    touch(box, MotionEvent.ACTION_MOVE, 5000f, 5000f)
    touch(box, MotionEvent.ACTION_UP, 5000f, 5000f)
    assertEquals(false, call("carfan-trtc", 26))
    val dm = page.resources.displayMetrics
    val lp = box.rootView.layoutParams as WindowManager.LayoutParams
    val pad = (10 * dm.density).toInt()
    // The card stays 6 dp inside the screen's right and bottom edges.
    assertEquals(dm.widthPixels - Math.round(120 * dm.density) - 6 * dm.density - pad, lp.x.toFloat(), 1f)
    assertEquals(dm.heightPixels - Math.round(160 * dm.density) - 6 * dm.density - pad, lp.y.toFloat(), 1f)
  }

  @Test
  fun staleAnswersAreIgnored() {
    grant(Manifest.permission.RECORD_AUDIO)
    // A permission answer after a leave, or for an older join, reaches nobody.
    join(false)
    // Leaving right after the join, before the looper runs, makes the posted permission answer
    // reach nobody.
    call("carfan-trtc", 3)
    idle()
    val older = Recorder()
    val olderFail = Recorder()
    // A second join before idle makes this older one stale, so only the newer join's callbacks
    // fire.
    call("carfan-trtc", 1, obj("sdkAppId" to 1, "userId" to "a", "userSig" to "s", "roomId" to 1, "video" to false, "success" to older, "fail" to olderFail))
    join(false)
    idle()
    assertEquals(0, older.calls.size + olderFail.calls.size)
    assertEquals(1, ok.calls.size)
    call("carfan-trtc", 3)
    // An error before the room answers takes the join's callbacks with it.
    join(false)
    // Runs just one posted task, so the error arrives while the join is still waiting for the
    // room.
    shadowOf(Looper.getMainLooper()).runOneTask()
    carfanListener().onError(-1, "lost", Bundle())
    idle()
    // The error fails the pending join with its code; success is never called a second time.
    assertEquals(listOf("通话出错（TRTC -1），请重试"), fail.calls.single())
    assertEquals(1, ok.calls.size)
  }

  @Test
  fun unboundLocalViewKeepsThePreview() {
    val (handle, local) = component("local")
    grant(Manifest.permission.CAMERA)
    call("carfan-trtc", 7, obj("front" to true, "success" to ok, "fail" to fail))
    idle()
    // Destroying the local view component does not stop the preview, so its label stays.
    call("carfan-trtc", 20, handle)
    idle()
    assertEquals("local front", local.streamLabel)
  }

  @Test
  fun wrongArgumentCountsAndIdsThrow() {
    assertEquals("carfanTrtcJoin parameters length error, got 0 parameters",
      assertThrows(UTSError::class.java) { call("carfan-trtc", 1) }.message)
    assertEquals("CarfanTrtcVideoView.destroy parameters length error, got 1 parameters",
      assertThrows(UTSError::class.java) { call("carfan-trtc", 20, "instance:1", 2) }.message)
    // 28 lies past the highest id used here, 27, so it is not found.
    assertEquals("methodId 28 not found in module carfan-trtc",
      assertThrows(UTSError::class.java) { call("carfan-trtc", 28) }.message)
  }
}
