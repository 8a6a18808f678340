/*
 * Shows an in-call floating card (video or voice) above the current uni Activity in a
 * non-focusable PopupWindow, and keeps it on screen. show() converts a dp rectangle to px and
 * builds a MiniBox shell whose ShadowBackground paints the card and its shadow inside a margin.
 * Inside the shell, a clipped cell holds either the remote video over an avatar placeholder, or a
 * phone glyph with a timer. The singleton's fields hold the shared state: lastX/lastY/lastW/lastH
 * store the popup frame, so reanchor() can rebuild it on the current Activity after a system
 * dismiss or after goneWatch sees it gone twice in a row. An empty kindText means the window is
 * inactive; hide() clears everything and stops the watchdog.
 */
package uts.sdk.modules.carfanTrtc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.tencent.rtmp.ui.TXCloudVideoView
import io.dcloud.uts.UTSAndroid

/**
 * 通话小窗的原生实现:用 PopupWindow 显示视频/语音小窗,支持拖曳、点击,
 * 窗口被系统关闭或不可见时自动重锚。
 */
object CarfanTrtcMiniNative {
  /**
   * Activity whose UI thread runs timer updates and dismissal; set by show() and reanchor(),
   * cleared by hide().
   */
  private var activityRef: Activity? = null
  private var popup: PopupWindow? = null
  private var box: MiniBox? = null
  private var content: FrameLayout? = null
  private var timer: TextView? = null
  /**
   * Set by the shell's tap callback and cleared only by tappedOnce() or hide()/show().
   */
  private var tapped = false
  /**
   * Non-empty means the window should be on screen; the watchdog and the dismiss listener act only
   * while it is non-empty.
   */
  private var kindText = ""
  /**
   * Popup frame in px including the shadow margin, so lastX/lastY are the card origin minus pad;
   * reanchor() refuses when lastW or lastH is not positive.
   */
  private var lastX = 0
  private var lastY = 0
  private var lastW = 0
  private var lastH = 0
  /**
   * Counts successful reanchors; hide() does not reset it.
   */
  private var reanchorCount = 0
  /**
   * Consecutive watchdog polls that found the window not showing or not visible.
   */
  private var goneStrikes = 0

  // 颜色令牌
  private const val C_SURFACE_CALL = 0xFF101013.toInt() // #101013 通话面
  private const val C_SURFACE_RAISED = 0xFF1D1D20.toInt() // #1D1D20 头像底
  private const val C_TEXT_INVERSE = Color.WHITE
  private const val C_TEXT_STRONG = 0xFFA6A6AB.toInt() // #A6A6AB 头像首字
  private const val C_BORDER = 0x2effffff // 半透明白,头像描边
  private const val C_SUCCESS = 0xFF32D74B.toInt() // #32D74B 语音图标与时间

  private const val R_MD_DP = 10f
  private const val R_LG_DP = 16f // 语音视觉块用 16
  private const val R_CARD_DP = 14f
  private const val EDGE_DP = 6 // 小窗离屏幕/状态栏最小间隙(dp)
  private const val TAP_SLOP_DP = 8f // 位移<此值视为点击(dp)
  private const val SHADOW_RADIUS_DP = 12f
  private const val SHADOW_MARGIN_DP = 10f // 卡片离 PopupWindow 边为阴影留的空间
  private const val SHADOW_DY_DP = 4f
  private const val SHADOW_ALPHA = 0.5f
  private const val GLYPH_DY_DP = 12f
  private const val GLYPH_PHONE = "\ue705" // wot-icons 电话图标

  private const val CHAR_SP = 22f // 头像首字字号
  private const val NAME_SP = 12f // 对端名字号
  private const val TIMER_SP = 15f // 时间样式:15 加粗
  private const val TIMER_H_DP = 22f // 时间行高,容下 15sp 加粗
  private const val GLYPH_DP = 34f // 图标字号 34
  private const val TIMER_GAP_DP = 6f // 时间相对图标底部的上移量
  private const val AVATAR_DP = 56f // 头像正方形边长
  private const val AVATAR_GAP_DP = 24f // 头像边长上限的水平留白
  private const val AVATAR_DY_DP = 14f // 头像相对卡片中线的上移量
  private const val NAME_BOTTOM_DP = 12f // 名贴框底
  private const val NAME_PAD_DP = 8f // 名左右留白
  private const val NAME_H_DP = 16f
  private const val LOCAL_HOST_DP = 4f
  /**
   * The first poll runs 900 ms after show; later polls run every 250 ms. With two strikes
   * required, the window must look gone on two polls about 250 ms apart before a reanchor.
   */
  private const val GONE_WATCH_START_MS = 900L // show 后开始看门狗的延迟
  private const val GONE_WATCH_INTERVAL_MS = 250L
  private const val GONE_STRIKES_TO_REPORT = 2 // 连续判定不可见的次数达到此值才重锚

  /**
   * Main-looper handler, so goneWatch runs on the UI thread, like the popup calls it makes.
   */
  private val goneHandler = Handler(Looper.getMainLooper())
  private val goneWatch: Runnable = object : Runnable {
    override fun run() {
      try {
        val p = popup
        val b = box
        if (kindText.isNotEmpty() && p != null && b != null) {
          // Any good poll resets the count to 0, so only an unbroken run of bad polls triggers a
          // reanchor.
          val bad = !p.isShowing || b.windowVisibility != View.VISIBLE
          goneStrikes = if (bad) goneStrikes + 1 else 0
          if (goneStrikes >= GONE_STRIKES_TO_REPORT) {
            Log.w(
              "carfan-trtc-mini",
              "window gone (showing=" + p.isShowing + " vis=" + b.windowVisibility + ") → reanchor"
            )
            goneStrikes = 0
            if (!reanchor()) {
              // 重锚失败:清空 kindText,交由 UTS 处理
              Log.w("carfan-trtc-mini", "reanchor failed → report to UTS")
              // With kindText empty, later polls take the else branch, and stateText() reports
              // empty to the caller.
              kindText = ""
            }
          }
        } else {
          goneStrikes = 0
        }
      } catch (e: Throwable) {
        Log.w("carfan-trtc-mini", "gone-watch error: $e")
      }
      // Reposts itself after every run, even after an exception, so the loop continues until
      // hide(), show() or reanchor() removes pending callbacks.
      goneHandler.postDelayed(this, GONE_WATCH_INTERVAL_MS)
    }
  }

  /** debug 面:重锚次数。 */
  fun reanchorCount(): Int = reanchorCount

  /** 当前小窗类型(show 时传入的 kind),空串表示未显示或已失效。 */
  fun stateText(): String {
    Log.w("carfan-trtc-mini", "stateText() -> [" + kindText + "] thread=" + Thread.currentThread().getName())
    return kindText
  }

  /** 自上次调用起用户是否点过小窗(读后清零)。 */
  fun tappedOnce(): Boolean {
    // Read-and-clear: several taps between two reads are reported as a single true.
    val t = tapped
    tapped = false
    return t
  }

  /** 更新时间文本(语音小窗)。 */
  fun setDurationText(text: String) {
    val t = timer
    // timer is set only for voice windows, so for a video window this does nothing.
    if (t == null) return
    val a = activityRef
    if (a == null) {
      t.setText(text)
    } else a.runOnUiThread { t.setText(text) }
  }

  /**
   * 浮窗被系统关闭时,若仍处于活动状态(kindText 非空)则尝试重锚;
   * 重锚失败则清空 kindText,交由 UTS 处理。
   */
  private fun wireDismiss(p: PopupWindow) {
    // Fires for every dismissal, including the one in hide(); hide() clears kindText first, so
    // that dismissal triggers no reanchor.
    p.setOnDismissListener {
      if (kindText.isNotEmpty()) {
        Log.w("carfan-trtc-mini", "popup dismissed by system while active → reanchor")
        if (!reanchor()) {
          Log.w("carfan-trtc-mini", "reanchor failed on dismiss → report to UTS")
          kindText = ""
        }
      }
    }
  }

  /**
   * 重锚:用当前的 uni Activity 重新创建 PopupWindow,显示在上次的位置和尺寸。
   * 状态缺失、无 Activity 或出错时返回 false。
   */
  private fun reanchor(): Boolean {
    val b = box
    // content is only checked here; the card view itself is reused from box.
    if (kindText.isEmpty() || b == null || content == null || lastW <= 0 || lastH <= 0) return false
    var act: Activity? = null
    try {
      // An exception from getUniActivity is treated the same as having no Activity.
      act = UTSAndroid.getUniActivity()
    } catch (e: Throwable) {}
    if (act == null) return false
    try {
      val old = popup
      // popup is cleared before the rebuild, so if creation below throws, popup stays null rather
      // than pointing at the dismissed window.
      popup = null
      if (old != null) {
        // Our own dismiss must not fire wireDismiss's listener, which would reanchor a second time.
        old.setOnDismissListener(null)
        try { old.dismiss() } catch (e: Throwable) {}
      }
      // The box is detached from the old popup's container, because a View can have only one
      // parent.
      val bp = b.getParent()
      if (bp is ViewGroup) bp.removeView(b)
      val p: PopupWindow = PopupWindow(b, lastW, lastH, false)
      p.setFocusable(false)
      p.setOutsideTouchable(false)
      p.setTouchable(true)
      wireDismiss(p)
      popup = p
      activityRef = act
      // Reuses the saved frame, so a card dragged since show() comes back at its show() position.
      p.showAtLocation(act.getWindow().getDecorView(), Gravity.NO_GRAVITY, lastX, lastY)
      reanchorCount++
      Log.w("carfan-trtc-mini", "reanchor ok (act=" + act.javaClass.getSimpleName() + ") count=" + reanchorCount)
      // Runs after layout settles, so the measured screen position reflects the new window.
      b.post { correctPosition(lastX, lastY, lastW, lastH) }
      goneStrikes = 0
      goneHandler.removeCallbacks(goneWatch)
      // Restarts the watchdog with the initial delay, giving the new window time to become
      // visible.
      goneHandler.postDelayed(goneWatch, GONE_WATCH_START_MS)
      return true
    } catch (e: Throwable) {
      Log.w("carfan-trtc-mini", "reanchor failed: $e")
      popup = null
      return false
    }
  }

  /**
   * Resets all shared state at once, on the calling thread, then dismisses the old popup on the
   * saved Activity's UI thread, or directly when none is saved. When no popup exists, it returns
   * before touching activityRef.
   */
  fun hide() {
    Log.w("carfan-trtc-mini", "hide() called (kind was " + kindText + ")")
    goneHandler.removeCallbacks(goneWatch)
    goneStrikes = 0
    val old = popup
    popup = null
    box = null
    content = null
    timer = null
    kindText = ""
    tapped = false
    if (old == null) return
    val a = activityRef
    activityRef = null
    if (a == null) {
      try { old.dismiss() } catch (e: Throwable) {}
    } else a.runOnUiThread {
      try { old.dismiss() } catch (e: Throwable) {}
    }
  }

  /**
   * @param kind      "video" 为视频小窗,其它为语音小窗
   * @param remoteView/localView  TXCloudVideoView,放进小窗卡片
   * @param xL,yL,wL,hL  小窗区域(dp),按 density 换算成 px
   */
  fun show(
    kind: String,
    remoteView: TXCloudVideoView?,
    localView: TXCloudVideoView?,
    xL: Int, yL: Int, wL: Int, hL: Int,
    durationText: String,
    peerName: String,
    peerChar: String
  ) {
    // Tears down any previous window and stops the watchdog before building a new one.
    hide()
    // A non-positive size leaves nothing shown, but the earlier hide() has already run.
    if (wL <= 0 || hL <= 0) return
    val act = UTSAndroid.getUniActivity()
    if (act == null) return
    val density = act.getResources().getDisplayMetrics().density
    // Math.round(Float) gives an Int; for example, 120 dp at density 3.0 becomes 360 px.
    val sx = Math.round(xL * density) // dp -> px
    val sy = Math.round(yL * density)
    val vw = Math.round(wL * density)
    val vh = Math.round(hL * density)
    // State is set before the UI work runs, so stateText() already reports kind; the catch block
    // below clears it again if building fails.
    activityRef = act
    kindText = kind
    tapped = false

    act.runOnUiThread(object : Runnable {
      override fun run() {
        val hasR = remoteView != null
        val hasL = localView != null
        try {
          Log.w("carfan-trtc-mini", "show-enter kind=" + kind + " remote=" + hasR + " local=" + hasL + " at(" + sx + "," + sy + ") " + vw + "x" + vh)
          // Example: 10 dp at density 3.0 gives pad 30, so a 360x540 card sits in a 420x600 popup
          // placed at (sx-30, sy-30), putting the card at (sx, sy).
          val pad = (SHADOW_MARGIN_DP * density).toInt() // 阴影溢出空间,PopupWindow 比卡大这么多
          val pwW = vw + pad * 2
          val pwH = vh + pad * 2
          val decor = act.getWindow().getDecorView()
          val isVideo = kind == "video"
          // Corner radius is 10 dp for video and 16 dp for voice; the outer shadow and the inner
          // cell share it.
          val cr = if (isVideo) R_MD_DP * density else R_LG_DP * density
          val cBg = if (isVideo) C_SURFACE_CALL else C_TEXT_INVERSE // 语音小窗为白底

          // 外壳:承载阴影背景与拖曳/点击;语音用软件层,视频用 elevation
          val dm = act.getResources().getDisplayMetrics()
          // Edge gap (6 dp), tap slop (8 dp), card size and screen size feed MiniBox's drag
          // clamping; MiniBox itself multiplies SHADOW_RADIUS_DP by density for the video
          // elevation.
          val b = MiniBox(act, statusBarHeight(act), EDGE_DP * density, TAP_SLOP_DP * density, pad, vw, vh, dm.widthPixels, dm.heightPixels, !isVideo, SHADOW_RADIUS_DP)
          b.setLayoutParams(ViewGroup.LayoutParams(pwW, pwH)) // = popup 外框
          val shadowBlur = SHADOW_RADIUS_DP * density
          val shadowDy = SHADOW_DY_DP * density
          // 单个 drawable 同时画阴影和填充
          b.setBackground(ShadowBackground(pad.toFloat(), vw.toFloat(), vh.toFloat(), cr, cBg, shadowBlur, shadowDy))

          b.onTap = {
            tapped = true
          }
          // Drag coordinates are for the card; lastX/lastY are not updated here.
          b.onDrag = { nx2, ny2 ->
            val p0 = popup; if (p0 != null) p0.update(nx2 - pad, ny2 - pad, pwW, pwH) // 减去 pad 得 popup 原点
          }
          val cell = FrameLayout(act)
          cell.setBackground(roundedBackground(cr, cBg))
          // Clipping to the rounded background keeps the video's corners inside the card.
          cell.setClipToOutline(true)
          val inner = FrameLayout.LayoutParams(vw, vh)
          inner.leftMargin = pad
          inner.topMargin = pad
          b.addView(cell, inner)
          content = cell

          lastX = sx - pad // 存入重锚用的窗口原点
          lastY = sy - pad
          lastW = pwW
          lastH = pwH
          // 本地视图以极小尺寸挂在卡片内
          if (localView != null) {
            localView.setClickable(false)
            localView.setFocusable(false)
            // The local view gets a square side equal to shadowDy in px (4 dp is 12 px at density
            // 3), at least 1. It is added first, so later children draw over it.
            val d = shadowDy.toInt()
            val lp = if (d > 0) d else 1
            val lParams = FrameLayout.LayoutParams(lp, lp)
            // A view shown before may still sit in the previous card; a View has only one parent.
            val lvp = localView.getParent()
            if (lvp is ViewGroup) lvp.removeView(localView)
            cell.addView(localView, lParams)
          }
          if (isVideo) {
            // 视频:底层为头像+名字占位,远端视图盖在其上
            cell.addView(fallbackDeck(act, density, vw, vh, peerName, peerChar))
            // Added after the placeholder deck, so the remote view draws on top of the avatar and
            // name.
            if (remoteView != null) {
              remoteView.setClickable(false) // 点击/拖曳由外壳处理
              remoteView.setFocusable(false)
              val rvp = remoteView.getParent()
              if (rvp is ViewGroup) rvp.removeView(remoteView)
              cell.addView(remoteView, FrameLayout.LayoutParams(vw, vh))
              Log.w("carfan-trtc-mini", "video: remote view attached=" + remoteView.isAttachedToWindow + " " + vw + "x" + vh)
            } else {
              Log.w("carfan-trtc-mini", "video: remote view is NULL（UTS 侧没传画面 view）")
            }
          } else {
            // 语音:电话图标 + 下方时间
            val iconSize = (GLYPH_DP * density).toInt()
            val icon = TextView(act)
            icon.setText(GLYPH_PHONE)
            icon.setTypeface(iconTypeface(act))
            icon.setTextColor(C_SUCCESS)
            icon.setTextSize(GLYPH_DP)
            icon.setGravity(Gravity.CENTER)
            val iconParams = FrameLayout.LayoutParams(iconSize, iconSize)
            iconParams.leftMargin = (vw - iconSize) / 2
            // 图标在卡片中居中后再上移 shadowBlur
            iconParams.topMargin = (vh - iconSize) / 2 - shadowBlur.toInt()
            cell.addView(icon, iconParams)
            // 时间贴图标底,上移 TIMER_GAP
            val tv = TextView(act)
            tv.setText(durationText)
            tv.setTextColor(C_SUCCESS)
            tv.setTextSize(TIMER_SP)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setGravity(Gravity.CENTER)
            val timH = (TIMER_H_DP * density).toInt()
            val timFrame = FrameLayout.LayoutParams(vw, timH)
            // Same numbers: 99+102-18 = 183, so the timer starts 18 px below the raised icon's
            // bottom at 165.
            timFrame.topMargin = (vh - iconSize) / 2 + iconSize - (TIMER_GAP_DP * density).toInt()
            cell.addView(tv, timFrame)
            timer = tv
          }

          // Not focusable, so the Activity keeps key input; touchable, so the shell receives drag
          // and tap events.
          val p = PopupWindow(b, pwW, pwH, false)
          p.setFocusable(false)
          p.setOutsideTouchable(false)
          p.setTouchable(true)
          wireDismiss(p)
          popup = p
          box = b
          p.showAtLocation(decor, Gravity.NO_GRAVITY, sx - pad, sy - pad)
          Log.w("carfan-trtc-mini", "show-done kind=" + kind + " isShowing=" + p.isShowing + " swLayer=" + !isVideo)
          b.post { correctPosition(sx - pad, sy - pad, pwW, pwH) } // 几何落定后按实测原点校正
          goneStrikes = 0
          goneHandler.removeCallbacks(goneWatch)
          goneHandler.postDelayed(goneWatch, GONE_WATCH_START_MS)
        } catch (e: Throwable) {
          // 任一步失败:重置状态
          Log.e("carfan-trtc-mini", "show failed: $e")
          // Clearing kindText makes the watchdog idle and reanchor() refuse.
          kindText = ""
          popup = null
          box = null
          timer = null
          activityRef = null
        }
      }
    })
  }

  /** 按实测屏幕位置与期望位置的偏差校正 popup 位置(偏差超过 1px 时)。 */
  private fun correctPosition(wantX: Int, wantY: Int, ww: Int, hh: Int) {
    // Does nothing once hide() or a failed reanchor has cleared popup or box.
    val win = popup ?: return
    val view = box ?: return
    try {
      val loc = IntArray(2)
      view.getLocationOnScreen(loc)
      // The error is added again, not subtracted. Example: want y 100, measured 124, so dy is -24
      // and the window is updated to 76, offsetting the shift the window system applied.
      val dx = wantX - loc[0]
      val dy = wantY - loc[1]
      Log.w("carfan-trtc-mini", "placed at (" + loc[0] + "," + loc[1] + ") want (" + wantX + "," + wantY + ")")
      // The squared distance must exceed 1, so a 1 px error on one axis is ignored.
      if (dx * dx + dy * dy > 1) win.update(wantX + dx, wantY + dy, ww, hh)
    } catch (e: Throwable) {
      Log.w("carfan-trtc-mini", "correctPosition skipped: $e")
    }
  }

  /** 对端占位:圆角方块头像(首字)+ 贴框底的名字。 */
  private fun fallbackDeck(act: Activity, density: Float, vw: Int, vh: Int, peerName: String, peerChar: String): View {
    val root = FrameLayout(act)
    root.setClickable(false) // 点击由外壳处理
    root.setFocusable(false)
    // Example: vw 120 at density 2 gives min(112, 120-48=72), so the side is 72; a non-positive
    // result becomes 1.
    val avatarSize = Math.min(AVATAR_DP * density, (vw - AVATAR_GAP_DP * density))
    val aw = (if (avatarSize > 0f) avatarSize.toInt() else 1)
    val avatar = FrameLayout(act) // 填充+圆角方块+描边+首字
    // Passing density as the stroke width gives a 1 dp border.
    avatar.setBackground(FirstCharBackground(R_CARD_DP * density, C_SURFACE_RAISED, density, C_BORDER))
    // 头像 x 居中、y 上移 AVATAR_DY
    val ap = FrameLayout.LayoutParams(aw, aw)
    ap.leftMargin = (vw - aw) / 2
    // Centred horizontally; vertically centred and then raised by 14 dp.
    ap.topMargin = (vh - aw) / 2 - (AVATAR_DY_DP * density).toInt()
    root.addView(avatar, ap)
    val ch = TextView(act)
    // Shows "?" when no first character is supplied.
    ch.setText(if (peerChar.length > 0) peerChar else "?")
    ch.setTextColor(C_TEXT_STRONG)
    ch.setTextSize(CHAR_SP)
    ch.setTypeface(null, Typeface.BOLD)
    ch.setGravity(Gravity.CENTER)
    avatar.addView(ch, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    val nm = TextView(act)
    nm.setText(peerName)
    nm.setTextColor(C_TEXT_INVERSE)
    nm.setTextSize(NAME_SP)
    nm.setGravity(Gravity.CENTER)
    nm.setMaxLines(1) // 单行
    nm.setEllipsize(TextUtils.TruncateAt.END) // 超长省略号
    val pad = (NAME_PAD_DP * density).toInt()
    val nameH = (NAME_H_DP * density).toInt()
    // Example: vh 300 at density 2 gives nameH 32, with a top margin of 300-24-32 = 244, leaving
    // 12 dp below the name.
    val np = FrameLayout.LayoutParams(vw - pad * 2, nameH)
    np.leftMargin = pad
    // 贴框底
    np.topMargin = vh - (NAME_BOTTOM_DP * density).toInt() - nameH
    root.addView(nm, np)
    return root
  }

  private fun roundedBackground(radius: Float, color: Int): Drawable {
    val g = GradientDrawable()
    g.setShape(GradientDrawable.RECTANGLE)
    g.setColor(color)
    g.setCornerRadius(radius)
    return g
  }

  /** 图标字体:在 assets/apps/<app>/www/static/fonts/ 下找 wot-icons.ttf,缺则回退系统默认。 */
  private fun iconTypeface(ctx: Context): Typeface {
    // Each entry under apps is tried in listing order, and the first whose font file opens is
    // used. The open().close() probe throws for a missing file, and the catch moves on to the next
    // entry.
    return try {
      val apps = ctx.getAssets().list("apps")
      if (apps != null) {
        for (v in apps) {
          val p = "apps/$v/www/static/fonts/wot-icons.ttf"
          try {
            ctx.getAssets().open(p).close()
            return Typeface.createFromAsset(ctx.getAssets(), p)
          } catch (_: Throwable) {}
        }
      }
      // Reached when no app folder holds the font; the outer catch covers a failed asset listing.
      Typeface.DEFAULT
    } catch (e: Throwable) {
      Log.w("carfan-trtc-mini", "icon font unavailable: $e")
      Typeface.DEFAULT
    }
  }

  /** 状态栏高度(px),取不到为 0。 */
  private fun statusBarHeight(act: Activity): Int {
    // getIdentifier returns 0 when the resource is absent, and that gives a height of 0.
    val id = act.getResources().getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) try { act.getResources().getDimensionPixelSize(id) } catch (e: Throwable) { 0 } else 0
  }

  /** 外壳背景:圆角填充卡片,阴影由 shadowLayer 绘制,卡片四周留出阴影空间。 */
  private class ShadowBackground(
    private val mr: Float,
    cw: Float,
    ch: Float,
    private val r: Float,
    private val fill: Int,
    blur: Float,
    dy: Float
  ) : Drawable() {
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The card is offset by mr on every side, so the blurred shadow drawn around it stays inside
     * the drawable's bounds.
     */
    private val mRect: RectF = RectF(mr, mr, cw + mr, ch + mr) // 卡片放在 (mr,mr),边距为阴影空间
    init {
      mPaint.setStyle(Paint.Style.FILL)
      mPaint.setColor(fill)
      // 阴影:dx=0,向下 dy,黑色半透明
      mPaint.setShadowLayer(blur, 0f, dy, Color.argb((SHADOW_ALPHA * 255f).toInt(), 0, 0, 0))
    }
    override fun draw(canvas: Canvas) {
      canvas.drawRoundRect(mRect, r, r, mPaint)
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /** 轮廓为卡片圆角矩形,不含阴影区域 */
    override fun getOutline(outline: Outline) {
      // Used for elevation and clipping in video mode; it covers only the card, so the margin
      // stays transparent to touch-free shadow space.
      outline.setRoundRect(mRect.left.toInt(), mRect.top.toInt(), mRect.right.toInt(), mRect.bottom.toInt(), r)
    }
  }

  /** 头像底:填充圆角矩形,内缩半个描边宽画描边(描边不被裁) */
  private class FirstCharBackground(
    radius: Float,
    private val fill: Int,
    stroke: Float,
    private val strokeColor: Int
  ) : Drawable() {
    private val r = radius
    /**
     * A non-positive stroke is replaced with 1 px.
     */
    private val s = if (stroke > 0f) stroke else 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect: RectF = RectF()
    override fun draw(canvas: Canvas) {
      val hs = s / 2f
      // Example: a 3 px stroke insets the rect by 1.5 px, so the stroke centred on its edge ends
      // exactly at the bounds.
      rect.set(hs, hs, bounds.width() - hs, bounds.height() - hs) // 内缩半宽,描边落在边界内
      paint.setStyle(Paint.Style.FILL)
      paint.setColor(fill)
      paint.setStrokeWidth(0f)
      // The fill is drawn first and the stroke second with the same reconfigured Paint, so the
      // border sits on top of the fill.
      canvas.drawRoundRect(rect, r, r, paint)
      paint.setStyle(Paint.Style.STROKE)
      paint.setStrokeWidth(s)
      paint.setColor(strokeColor)
      canvas.drawRoundRect(rect, r, r, paint)
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
  }

  /** 浮窗外壳:处理拖曳与点击。
   *  - softwareLayer:使用软件层(shadowLayer 阴影需要)
   *  - 否则设置 elevation */
  private class MiniBox(
    context: Context,
    private val statusInsetPx: Int,
    private val edgePx: Float,
    private val slopPx: Float,
    private val marginPx: Int,
    private val cardW: Int,
    private val cardH: Int,
    private val screenW: Int,
    private val screenH: Int,
    private val softwareLayer: Boolean,
    private val shadowDp: Float
  ) : FrameLayout(context) {
    init {
      if (softwareLayer) setLayerType(View.LAYER_TYPE_SOFTWARE, null)
      else setElevation(shadowDp * getResources().getDisplayMetrics().density)
      // Clickable, so the view receives the full gesture through onTouchEvent.
      setClickable(true) // 触摸事件不穿透
    }
    var onTap: (() -> Unit)? = null // 点击=抬起时累计位移 < slop
    var onDrag: ((Int, Int) -> Unit)? = null // 拖曳:参数为夹过边界的卡片屏幕坐标
    private var downX = 0f
    private var downY = 0f
    private var startWinX = 0f
    private var startWinY = 0f
    private var moved = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
      when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Raw screen coordinates are used because the view moves during the drag, which would
          // make local coordinates drift.
          downX = ev.rawX
          downY = ev.rawY
          val loc = IntArray(2)
          getLocationOnScreen(loc)
          // Screen origin of the shell, which is the popup's origin at the start of the gesture.
          startWinX = (loc[0]).toFloat()
          startWinY = (loc[1]).toFloat()
          moved = 0f
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = ev.rawX - downX
          val dy = ev.rawY - downY
          // Manhattan distance, kept as the maximum over the gesture: moving 5 right and 4 down
          // gives 9, which exceeds an 8 px slop at density 1.
          val d = Math.abs(dx) + Math.abs(dy) // 记录最大位移,判拖 vs 点
          if (d > moved) moved = d
          // Adding marginPx turns the popup origin into the card origin before clamping; onDrag
          // subtracts pad again.
          val nx = clampX(startWinX + dx + marginPx)
          val ny = clampY(startWinY + dy + marginPx)
          val fn = onDrag
          if (fn != null) fn.invoke(nx.toInt(), ny.toInt())
        }
        MotionEvent.ACTION_UP -> {
          // Only the maximum movement matters, so a drag that returns to its start still counts as
          // a drag.
          if (moved < slopPx) {
            val fn = onTap
            if (fn != null) fn.invoke()
          }
        }
        MotionEvent.ACTION_CANCEL -> {
          // A cancelled gesture reports no tap, since ACTION_UP never arrives.
          moved = 0f
        }
      }
      // Consumes every event, so touches never reach the views underneath.
      return true
    }
    /** 水平方向夹在屏幕左右边距之内 */
    private fun clampX(v: Float): Float = if (screenW <= 0) v else {
      val lo = edgePx
      val hi = screenW - cardW - edgePx
      // Example: screen 1080, card 360, edge 18 allows 18..702; if the card is too wide for the
      // screen it is pinned to the left edge.
      if (hi <= lo) lo else v.coerceIn(lo, hi)
    }
    /** 竖直方向夹在状态栏下方与屏幕底部边距之间 */
    private fun clampY(v: Float): Float = if (screenH <= 0) v else {
      // The top limit adds the status bar height, for example 72+18 = 90 px.
      val lo = statusInsetPx + edgePx
      val hi = screenH - cardH - edgePx
      if (hi <= lo) lo else v.coerceIn(lo, hi)
    }
  }
}
