/*
 * Keeps one TRTC call's state in module-level variables and exposes the entry points for
 * permissions, joining and leaving a room, local camera preview, remote video rendering and a
 * floating mini window. Joining asks for permissions first. The inner step then sets the shared
 * listener, stores the pending callbacks and enters the room. Video views register as slots
 * through bind and unbind. The helpers pick the newest view for each mode, preferring the
 * mini-window ids, and move the single local preview and the remote stream onto it. The counters
 * joinSeq and previewSeq let permission callbacks detect that a newer join, leave or stop has
 * replaced them.
 */
package uts.sdk.modules.carfanTrtc

import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.dec
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout

// ─── 全局/模块级状态 ───

var trtc: TRTCCloud? = null            // 当前活跃实例（null = 未在通话）
/**
 * Set only by carfanTrtcJoinInner and cleared by carfanTrtcLeave or by a failed inner join;
 * nothing in this file invokes them.
 */
var pendingFail: ((String) -> Unit)? = null   // 进房结果回调
var pendingSuccess: (() -> Unit)? = null
/**
 * Every join and every leave increments it, and each permission callback compares it with the
 * value captured at its own join. Example: a join captures 1, a leave before the dialog is
 * answered makes it 2, and the late callback sees 1 ≠ 2 and returns.
 */
var joinSeq: Number = 0                // carfanTrtcJoin 的 async 竞态 token

var listener: CarfanTrtcListener? = null

// 懒建单例 listener
fun carfanListener(): CarfanTrtcListener {
  // Created once and then reused, so every join sets the same listener object on the shared
  // instance.
  val l = listener
  if (l != null) { return l }
  val created = CarfanTrtcListener()
  listener = created
  return created
}

// ─── 视频 state ───
//   · slots：[{id,mode,view}]（SlotView 绑定）
//   · 两路独立：remote→remoteOnView · local→previewOn（单插口 startLocalPreview）

var videoEnabled: Boolean = false      // 本端是否开摄像头
/**
 * Defaults to true, so enabling call video alone is enough to start the preview;
 * carfanVideoOnLeave sets it back to true.
 */
var cameraOn: Boolean = true
/**
 * Order matters: the lookups scan from the end, so a later-bound slot wins over an earlier one of
 * the same mode.
 */
var slots: UTSArray<CarfanVideoSlot> = UTSArray()
val MINI_SLOT_ID = "carfan-mini"          // 小窗 remote slot id
val MINI_LOCAL_SLOT_ID = "carfan-mini-local" // 小窗 local slot id

var remoteUserId: String = ""
/**
 * Compared by identity in startRemoteViewIfReady, so the same view is never restarted unless this
 * is cleared first.
 */
var remoteOnView: TXCloudVideoView? = null  // null = 未渲染；非 null = 正在渲染的 view

// 对端视频状态快照："1" 可用 / "0" 不可用 / "" 未知
var remoteVideoState: String = ""

/**
 * Set by an explicit preview request; either this flag or videoEnabled && cameraOn is enough to
 * let the local preview run.
 */
var previewing: Boolean = false
var cameraFront: Boolean = true
/**
 * A non-empty value means startLocalPreview has already run, so later moves only call
 * updateLocalView.
 */
var previewOnId: String = ""     // 本地预览当前渲染在哪个 slot（"" = 未渲染）
var previewOnView: TXCloudVideoView? = null // 本地预览当前渲染的 view（同 id 换新 view 时要切过去）
val LOCAL_HOLD_ID: String = "trtc-local-hold" // holdView 占位 id（非真实 slot id）
/**
 * Replaced each time a local slot view is used; cleared only by carfanVideoOnLeave.
 */
var holdView: TXCloudVideoView? = null  // 最近一次 local slot 的 view，slot 卸载后仍用它保留预览

/**
 * Linear scan that returns -1 when the id is missing; ids stay unique because binding overwrites
 * an existing id.
 */
fun slotIndexOf(id: String): Number {
  var i: Number = 0
  while (i < slots.length) {
    if (slots[i].id == id) { return i }
    i++
  }
  return -1
}

// 优先取小窗 slot，其次取同 mode 最后绑定的 slot
fun currentView(mode: String): TXCloudVideoView? {
  // Makes two passes from the end: first it looks for the mini-window id of this mode, and only
  // then for the newest slot of that mode. Example: with [A local, carfan-mini-local, B local],
  // the mini view is returned even though B was bound later.
  val miniId = if (mode == "local") MINI_LOCAL_SLOT_ID else MINI_SLOT_ID
  var i: Number = slots.length - 1
  while (i >= 0) {
    if (slots[i].id == miniId) { return slots[i].view }
    i--
  }
  i = slots.length - 1
  while (i >= 0) {
    if (slots[i].mode == mode) { return slots[i].view }
    i--
  }
  return null
}

fun currentSlotId(mode: String): String {
  // Uses the same two-pass order as currentView, so the id and the view it returns always refer to
  // the same slot; keep the two functions in step.
  val miniId = if (mode == "local") MINI_LOCAL_SLOT_ID else MINI_SLOT_ID
  var i: Number = slots.length - 1
  while (i >= 0) {
    if (slots[i].id == miniId) { return slots[i].id }
    i--
  }
  i = slots.length - 1
  while (i >= 0) {
    if (slots[i].mode == mode) { return slots[i].id }
    i--
  }
  return ""
}

fun stopLocalPreviewNow() {
  // Acts on the shared instance whether or not a call is active.
  TRTCCloud.sharedInstance(UTSAndroid.getAppContext()).stopLocalPreview()
  // Clearing the id makes the next previewOn do a full startLocalPreview instead of
  // updateLocalView.
  previewOnId = ""
}

fun startLocalPreviewIfReady() {
  if (!(previewing || (videoEnabled && cameraOn))) { return }
  val slotId = currentSlotId("local")
  if (slotId.length > 0) {
    val view = currentView("local")
    if (view != null) {
      // Remembers the view so the preview can stay on it after this slot is unbound.
      holdView = view
      previewOn(slotId, view)
      return
    }
  }
  // With no local slot, the preview falls back to the held view under a separate id, so previewOn
  // sees a change; if holdView is null, nothing happens.
  val hold = holdView
  if (hold != null) {
    previewOn(LOCAL_HOLD_ID, hold)
  }
}

// 首次 startLocalPreview，之后只切换渲染 view
fun previewOn(onId: String, view: TXCloudVideoView?) {
  // An unchanged id on the same view returns early; a fresh view bound under the same id is
  // switched to.
  if (view == null || (previewOnId == onId && previewOnView == view)) { return }
  val cloud = TRTCCloud.sharedInstance(UTSAndroid.getAppContext())
  if (previewOnId.length == 0) {
    // cameraFront is read only here, at the first start; later view switches keep whichever camera
    // is running.
    cloud.startLocalPreview(cameraFront, view)
  } else {
    cloud.updateLocalView(view)
  }
  previewOnId = onId
  previewOnView = view
}

fun startRemoteViewIfReady() {
  val view = currentView("remote")
  // Starts only when a view exists, a remote user is known, and the view differs from the one
  // already rendering.
  if (view != null && remoteUserId.length != 0 && view != remoteOnView) {
    TRTCCloud.sharedInstance(UTSAndroid.getAppContext()).startRemoteView(remoteUserId, 0, view)
    remoteOnView = view
  }
}

fun carfanVideoReattachRemote() {
  if (currentView("remote") != null && remoteUserId.length != 0) {
    TRTCCloud.sharedInstance(UTSAndroid.getAppContext()).stopRemoteView(remoteUserId)
    // Clearing the view lets the identity check pass even when the same view is picked again.
    remoteOnView = null
    startRemoteViewIfReady()
  }
}

fun carfanVideoOnJoined() {
  startLocalPreviewIfReady()
}

fun carfanVideoOnUserAvailable(userId: String, available: Boolean) {
  remoteVideoState = if (available) "1" else "0"
  // Clearing remoteUserId stops later binds from starting remote rendering until the user is
  // available again.
  if (!available) {
    if (remoteUserId.length > 0) {
      TRTCCloud.sharedInstance(UTSAndroid.getAppContext()).stopRemoteView(remoteUserId)
    }
    remoteUserId = ""
    remoteOnView = null
    return
  }
  remoteUserId = userId
  // If no remote slot is bound yet, a later carfanVideoBindView starts the rendering instead.
  startRemoteViewIfReady()
}

fun carfanVideoRemoteState(): String {
  return remoteVideoState
}

fun carfanVideoOnLeave() {
  // Resets every video flag to its default, including front camera and camera on.
  previewing = false
  videoEnabled = false
  cameraFront = true
  cameraOn = true
  holdView = null
  val cloud = TRTCCloud.sharedInstance(UTSAndroid.getAppContext())
  stopLocalPreviewNow()
  cloud.stopAllRemoteView()
  remoteUserId = ""
  remoteOnView = null
  remoteVideoState = ""
}

fun carfanVideoSetEnabled(enabled: Boolean) {
  videoEnabled = enabled
  if (!enabled) {
    // Disabling stops the preview even if an explicit preview was also requested.
    stopLocalPreviewNow()
    return
  }
  startLocalPreviewIfReady()
}

fun carfanVideoSetCamera(enabled: Boolean) {
  // The mute goes to the shared instance, so it also applies when no call is active.
  TRTCCloud.sharedInstance(UTSAndroid.getAppContext()).muteLocalVideo(!enabled)
  cameraOn = enabled
  if (enabled) {
    startLocalPreviewIfReady()
    return
  }
  stopLocalPreviewNow()
}

fun carfanVideoPreviewStart(front: Boolean) {
  previewing = true
  cameraFront = front
  startLocalPreviewIfReady()
}

fun carfanVideoSetCameraFront(front: Boolean) {
  // Only records the facing; carfanTrtcSwitchCamera performs the live switch.
  cameraFront = front
}

fun carfanVideoPreviewStop() {
  // Makes repeated stops no-ops.
  if (!previewing) { return }
  previewing = false
  stopLocalPreviewNow()
}

fun carfanVideoPreviewing(): Boolean {
  return previewing
}

// 同 id 覆盖，否则追加；下一拍按 mode 起本地预览或远端画面
fun carfanVideoBindView(view: TXCloudVideoView, mode: String, id: String) {
  // The zero-delay timer defers the start until the current call stack finishes; mode decides
  // whether the preview path or the remote path runs.
  val slot = CarfanVideoSlot(id, mode, view)
  val idx = slotIndexOf(id)
  if (idx >= 0) {
    slots[idx] = slot
  } else {
    slots.push(slot)
  }
  setTimeout(fun() {
    if (mode == "local") {
      startLocalPreviewIfReady()
    } else {
      startRemoteViewIfReady()
    }
  }, 0)
}

// local slot 卸载不停预览（退回 holdView）；remote slot 卸载则停远端画面，再按剩余 slot 重挂
fun carfanVideoUnbindView(id: String) {
  val idx = slotIndexOf(id)
  // Unknown ids are ignored.
  if (idx < 0) { return }
  val mode = slots[idx].mode
  val rest: UTSArray<CarfanVideoSlot> = UTSArray()
  var i: Number = 0
  while (i < slots.length) {
    if (!numberEquals(i, idx)) {
      rest.push(slots[i])
    }
    i++
  }
  slots = rest
  val cloud = TRTCCloud.sharedInstance(UTSAndroid.getAppContext())
  if (mode == "local") {
    console.warn("[call-diag] local slot unbound → keep preview (holdView)")
    // Starting again moves the preview to another local slot or to holdView; the rendering view is
    // not stopped.
    setTimeout(fun() { startLocalPreviewIfReady() }, 0)
    return
  }
  if (remoteUserId.length > 0) {
    // Stops the remote stream so it is not left on a view that is being removed, then restarts it
    // on whatever remote slot remains.
    cloud.stopRemoteView(remoteUserId)
    remoteOnView = null
  }
  setTimeout(fun() { startRemoteViewIfReady() }, 0)
}

val TRTC_VIEW_CLASS = "com.tencent.rtmp.ui.TXCloudVideoView"
// TRTC SDK 是否已打包（能否加载 TXCloudVideoView）
val carfanTrtcAvailable: () -> Boolean = fun(): Boolean {
  try {
    Class.forName(TRTC_VIEW_CLASS)
    return true
  } catch (e: Throwable) {
    return false
  }
}

// ─── 权限（三档）───
// audio=["RECORD_AUDIO"]：语音通话。
// video=["RECORD_AUDIO","CAMERA"]：视频通话。
// preview=["CAMERA"]：视频预览（只要摄像头，不需麦）。

val carfanTrtcRequestPermission: (CarfanTrtcPermissionOptions) -> Unit = fun(options: CarfanTrtcPermissionOptions) {
  // If everything is already granted, success fires at once and no system dialog is shown.
  val perms = carfanPermissionsOf(options.video)
  // 已授权 → 立即 success，不调 requestSystemPermission
  if (UTSAndroid.checkSystemPermissionGranted(
        UTSAndroid.getUniActivity()!!,
        perms
      )) {
    if (options.success != null) options.success!!()
    return
  }
  UTSAndroid.requestSystemPermission(
    UTSAndroid.getUniActivity()!!,
    perms,
    { allRight, _ ->
      if (allRight) {
        if (options.success != null) options.success!!()
      } else {
        if (options.fail != null) options.fail!!(CARFAN_TRTC_ERR_PERMISSION)
      }
    },
    { doNotAskAgain, _ ->
      if (options.fail != null) {
        // 第一参为 true 表示权限已永久拒绝 → 只能引导去设置
        options.fail!!(if (doNotAskAgain) CARFAN_TRTC_ERR_PERMISSION_FOREVER else CARFAN_TRTC_ERR_PERMISSION)
      }
    }
  )
}

val CARFAN_TRTC_ERR_PERMISSION = "ERR_PERMISSION_DENIED"
// 永久拒绝：系统不再弹框，只能引导去设置。
val CARFAN_TRTC_ERR_PERMISSION_FOREVER = "ERR_PERMISSION_FOREVER"
/**
 * Joining asks for the microphone only when video is false, and for the microphone plus the camera
 * when it is true.
 */
val CARFAN_AUDIO_PERMISSIONS: UTSArray<String> = _uA("android.permission.RECORD_AUDIO")
val CARFAN_VIDEO_PERMISSIONS: UTSArray<String> = _uA("android.permission.RECORD_AUDIO", "android.permission.CAMERA")

fun carfanPermissionsOf(video: Boolean): UTSArray<String> {
  if (video) {
    return CARFAN_VIDEO_PERMISSIONS
  }
  return CARFAN_AUDIO_PERMISSIONS
}

/**
 * The preview asks for the camera alone.
 */
val CARFAN_PREVIEW_PERMISSIONS: UTSArray<String> = _uA("android.permission.CAMERA")
var previewSeq: Number = 0           // 预览 async 竞态 token（stop → seq++ 作废 in-flight start）

// ─── 主动通话 ───

val carfanTrtcJoin: (CarfanTrtcJoinOptions) -> Unit = fun(options: CarfanTrtcJoinOptions) {
  // 进房前先清理残留的 trtc 句柄
  if (trtc != null) {
    // Leaving first also increments joinSeq and previewSeq; the increment below then gives this
    // join its own fresh token.
    console.warn("[call-diag] stale trtc handle on join → clean it first")
    carfanTrtcLeave()
  }
  val _mySeq: Number = ++joinSeq
  // 按 video 选权限档
  UTSAndroid.requestSystemPermission(
    UTSAndroid.getUniActivity()!!,
    carfanPermissionsOf(options.video),
    onGranted@{ allRight, _ ->
      if (!numberEquals(_mySeq, joinSeq)) { return@onGranted }  // stale：已被更新的 join/leave 接管 → 不进 inner 覆盖 trtc 句柄
      // A partial grant counts as a failure and reports ERR_PERMISSION_DENIED.
      if (allRight) {
        carfanTrtcJoinInner(options)
      } else {
        if (options.fail != null) options.fail!!(CARFAN_TRTC_ERR_PERMISSION)
      }
    },
    onDenied@{ _, _ ->
      if (!numberEquals(_mySeq, joinSeq)) { return@onDenied }   // stale：别误报给新的通话流程
      if (options.fail != null) options.fail!!(CARFAN_TRTC_ERR_PERMISSION)
    }
  )
}

fun carfanTrtcJoinInner(options: CarfanTrtcJoinOptions) {
  try {
    // The listener, the pending callbacks, trtc and the video flag are all set before enterRoom is
    // called.
    val cloud = TRTCCloud.sharedInstance(UTSAndroid.getAppContext())
    cloud.setListener(carfanListener())
    val params = TRTCCloudDef.TRTCParams()
    params.sdkAppId = options.sdkAppId.toInt()
    params.userId = options.userId
    params.userSig = options.userSig
    params.roomId = options.roomId.toInt()
    params.role = 20
    pendingSuccess = options.success
    pendingFail = options.fail
    trtc = cloud
    // With video enabled and the camera on, this may start the local preview at once if a local
    // slot is already bound.
    carfanVideoSetEnabled(options.video)
    cloud.enterRoom(params, 0)
  } catch (e: Throwable) {
    // Any throw resets the call state and reports a fixed message instead of the exception.
    trtc = null
    pendingSuccess = null
    pendingFail = null
    if (options.fail != null) options.fail!!("起通话组件失败，请重试")
  }
}

val carfanTrtcLeave: () -> Unit = fun() {
  // Invalidates any permission dialog still open for a join or a preview.
  ++joinSeq; ++previewSeq  // 作废 in-flight 的 join/preview
  // Runs before the trtc check so a standalone preview is stopped too.
  carfanVideoPreviewStop()  // trtc 为 null 时也要清掉预览
  pendingSuccess = null
  pendingFail = null
  val t = trtc
  // Cleared before teardown, so the module counts as not in a call even if a step below throws;
  // those exceptions are swallowed.
  trtc = null
  if (t == null) { return }
  try {
    t.stopLocalAudio()
    carfanVideoOnLeave()
    t.exitRoom()
  } catch (e: Throwable) {}
}

val carfanTrtcMute: (Boolean) -> Unit = fun(mute: Boolean) {
  val t = trtc
  // Ignored outside a call.
  if (t == null) { return }
  t.muteLocalAudio(mute)
}

val carfanTrtcCamera: (Boolean) -> Unit = fun(on: Boolean) {
  carfanVideoSetCamera(on)
}

val carfanTrtcSpeaker: (Boolean) -> Unit = fun(on: Boolean) {
  try {
    val t = trtc
    // Ignored outside a call; errors are swallowed.
    if (t != null) { t.setAudioRoute(if (on) 0 else 1) }
  } catch (e: Throwable) {}
}

val carfanTrtcPreviewStart: (CarfanTrtcPreviewOptions) -> Unit = fun(options: CarfanTrtcPreviewOptions) {
  // During a call the camera is handled by the call itself, so this reports success without asking
  // for permission.
  if (trtc != null) {
    if (options.success != null) options.success!!()
    return
  }
  // Same guard as joinSeq: a stop or leave before the dialog answers makes the callbacks return
  // silently.
  val _mySeq: Number = ++previewSeq  // in-flight 守卫（同 carfanTrtcJoin 的 joinSeq）：权限回调前 stop/leave → 直接忽略
  UTSAndroid.requestSystemPermission(
    UTSAndroid.getUniActivity()!!,
    CARFAN_PREVIEW_PERMISSIONS,
    onGranted@{ allRight, _ ->
      if (!numberEquals(_mySeq, previewSeq)) { return@onGranted }
      if (!allRight) {
        if (options.fail != null) options.fail!!(CARFAN_TRTC_ERR_PERMISSION)
        return@onGranted
      }
      try {
        carfanVideoPreviewStart(options.front)
        if (options.success != null) options.success!!()
      } catch (e: Throwable) {
        if (options.fail != null) { options.fail!!("起预览失败，请重试") }
      }
    },
    onDenied@{ _, _ ->
      if (!numberEquals(_mySeq, previewSeq)) { return@onDenied }
      if (options.fail != null) options.fail!!(CARFAN_TRTC_ERR_PERMISSION)
    }
  )
}

val carfanTrtcPreviewStop: () -> Unit = fun() {
  ++previewSeq  // 作废任何 in-flight 的 previewStart
  try { carfanVideoPreviewStop() } catch (e: Throwable) {}
}

// 对端视频状态快照（"1"/"0"/""）
val carfanTrtcRemoteVideoState: () -> String = fun(): String {
  try { return carfanVideoRemoteState() } catch (e: Throwable) { return "" }
}

// 切前置/后置摄像头：预览中用共享实例的 device manager，否则用通话中的 trtc
val carfanTrtcSwitchCamera: (Boolean) -> Unit = fun(front: Boolean) {
  carfanVideoSetCameraFront(front)
  try {
    // During a preview it uses the shared instance's device manager; otherwise it uses the call
    // handle, and dm is null when no call is active.
    val dm: TXDeviceManager? = if (carfanVideoPreviewing()) TRTCCloud.sharedInstance(UTSAndroid.getAppContext()).getDeviceManager() else trtc?.getDeviceManager()
    if (dm != null) { dm.switchCamera(front) }
  } catch (e: Throwable) {}
}

// ─── 共用小窗（原生 CarfanTrtcMiniNative 容器）───

var viewSeq: Number = 0

val carfanTrtcMiniShow: (CarfanTrtcMiniOptions) -> Unit = fun(options: CarfanTrtcMiniOptions) {
  // 异常一律吞掉，不影响调用方
  try {
    if (options.kind == "video") {
      // Fresh views are created on every show; binding them under the fixed mini ids replaces the
      // previous ones.
      val remoteView = TXCloudVideoView(UTSAndroid.getAppContext())
      val localView = TXCloudVideoView(UTSAndroid.getAppContext())
      CarfanTrtcMiniNative.show("video", remoteView, localView, options.x.toInt(), options.y.toInt(), options.w.toInt(), options.h.toInt(), options.durationText, options.peerName, options.peerChar)
      // 推迟 220ms 绑定 slot，且仅在小窗仍在时绑定
      setTimeout(fun() {
        try {
          // A non-empty state means the window is still shown; if it was hidden within 220 ms, the
          // views are never bound.
          if (CarfanTrtcMiniNative.stateText().length > 0) {
            carfanVideoBindView(remoteView, "remote", MINI_SLOT_ID)
            carfanVideoBindView(localView, "local", MINI_LOCAL_SLOT_ID)
          }
        } catch (e: Throwable) {}
      }, 220)
    } else {
      // The audio window gets no views, so no slots are bound.
      CarfanTrtcMiniNative.show("audio", null, null, options.x.toInt(), options.y.toInt(), options.w.toInt(), options.h.toInt(), options.durationText, options.peerName, options.peerChar)
    }
  } catch (e: Throwable) {}
}

// 小窗重锚次数（异常时为 0）
val carfanTrtcMiniReanchorCount: () -> Number = fun(): Number {
  // Returns 0 when the native call throws.
  try { return CarfanTrtcMiniNative.reanchorCount() } catch (e: Throwable) { return 0 }
}

// 重新挂远端画面：stop 后按当前 remote slot 重新 start
val carfanTrtcReattachRemote: () -> Unit = fun() {
  try { carfanVideoReattachRemote() } catch (e: Throwable) {}
}

// 收起小窗：先解绑两个 slot(remote + local)，再 hide 容器
val carfanTrtcMiniHide: () -> Unit = fun() {
  try {
    // Unbinding before hiding lets the preview fall back to holdView and stops the remote stream
    // before the container goes away.
    carfanVideoUnbindView(MINI_SLOT_ID)
    carfanVideoUnbindView(MINI_LOCAL_SLOT_ID)
    CarfanTrtcMiniNative.hide()
  } catch (e: Throwable) {}
}

// 当前小窗状态文本（"" = 小窗不在）
val carfanTrtcMiniState: () -> String = fun(): String {
  // Errors map to "", which callers read as no window.
  try { return CarfanTrtcMiniNative.stateText() } catch (e: Throwable) { return "" }
}

// 小窗是否被点击过
val carfanTrtcMiniTapped: () -> Boolean = fun(): Boolean {
  // Errors map to false.
  try { return CarfanTrtcMiniNative.tappedOnce() } catch (e: Throwable) { return false }
}

// 更新小窗时长文本
val carfanTrtcMiniSetDuration: (String) -> Unit = fun(text: String) {
  try { CarfanTrtcMiniNative.setDurationText(text) } catch (e: Throwable) {}
}
