/*
 * Captures crash evidence and hands it out later as capped text in a "carfan-crash v1" layout. The
 * uncaught-exception handler writes a dump file, and a daemon thread pings the main looper to log
 * hang start and end lines. On the next install, a leftover open hang (or, below Android 11, a
 * leftover session marker) becomes a fallback dump. takeDump returns the pending file once and
 * deletes it. When there is no file, it ranks the Android 11+ exit records newer than a stored
 * timestamp and formats the best one. note keeps a newest-first breadcrumb file and mirrors the
 * latest line into the process state summary, which the exit records return later. install must
 * run first: only it consumes the previous session and starts the watchdog.
 */
package uts.sdk.modules.carfanCrash

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSAndroid
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * 崩溃捕获原生端（Android）：
 *
 * 1) 未捕获 Java 异常 → UncaughtExceptionHandler 当场取栈写入 pending.dump。
 * 2) 主线程无响应 watchdog：后台线程周期 ping 主线程，超时记 hang-start/-end；
 *    下次启动发现未结束的 hang 时落成 kind=hang 的 dump。
 * 3) 本地无 dump 时，Android 11+ 从系统进程退出记录（getHistoricalProcessExitReasons +
 *    getTraceInputStream）取最值得上报的一条；取不到栈时记录系统退出原因。
 *
 * 另提供面包屑记录与网络类型查询。
 */
object CarfanCrashNative {
  /**
   * Character cap applied to every dump text, both when writing it and again when it is handed
   * out.
   */
  private val MAX_DUMP = 16000
  /**
   * Soft cap: reading stops only after the buffer reaches it, so up to one extra 4096-char chunk
   * can be added.
   */
  private val MAX_TRACE = 12000 // 读 tombstone 文本上限
  /**
   * The file holds the new line plus at most 19 older ones.
   */
  private val MAX_CRUMBS = 20 // 面包屑保留条数
  private val MAX_LINE = 600 // 单条面包屑截长
  private val DIR_NAME = "carfan-crash"
  private val DUMP_NAME = "pending.dump"
  private val CRUMB_NAME = "breadcrumbs.txt"
  /**
   * Number of exit records requested from the system per harvest; older exits beyond these are
   * never examined.
   */
  private val MAX_EXITS = 8
  private val KEY_EXIT_SEEN = "exitSeenAt" // 上次已处理的进程退出时间戳

  /**
   * Set before any work, so a second call returns at once.
   */
  @Volatile private var installed = false

  /**
   * Callers treat a null context as "do nothing" instead of failing.
   */
  private fun ctx(): Context? {
    return try { UTSAndroid.getAppContext() } catch (e: Throwable) { null }
  }

  private fun dir(): File? {
    val c = ctx() ?: return null
    val d = File(c.filesDir, DIR_NAME)
    if (!d.exists()) {
      // mkdirs can report failure when the directory appeared in the meantime, so existence is
      // checked once more before giving up.
      if (!d.mkdirs()) {
        if (!d.exists()) return null
      }
    }
    return d
  }

  private fun crumbFile(): File? {
    val d = dir() ?: return null
    return File(d, CRUMB_NAME)
  }

  private fun dumpFile(): File? {
    val d = dir() ?: return null
    return File(d, DUMP_NAME)
  }

  /** 安装全局未捕获异常兜底（幂等，重复调用无副作用） */
  @JvmStatic
  fun install() {
    if (installed) return
    installed = true
    // 仅首次安装时消费上次进程遗留的 hang / session 记录
    consumePreviousSession()
    val prev = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try {
        // Example: "java.lang.IllegalStateException: boom"; a null message still leaves the
        // trailing ": ".
        val reason = (e.javaClass.name) + ": " + (e.message ?: "")
        val stack = android.util.Log.getStackTraceString(e)
        writeDump("exception", reason, stack)
        // Removes the session marker so the next launch does not also report this death as
        // foreground_process_killed.
        clearSession()
      } catch (ignored: Throwable) {
      }
      // 交回原有处理（保持崩溃/退出行为，不吞异常）
      if (prev != null) {
        prev.uncaughtException(t, e)
      } else {
        // With no earlier handler to delegate to, the process ends itself.
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(10)
      }
    }
    startWatchdog()
  }

  /** 写入一条面包屑。新条目在前 + 只留最近 MAX_CRUMBS 行 + 同步进程 summary。 */
  @JvmStatic
  fun note(atMs: Number, page: String, action: String) {
    val f = crumbFile() ?: return
    // One entry per line as "atMs|page|action", with newlines flattened; note(1700, "home",
    // "tap\nbuy") gives "1700|home|tap buy".
    val line = atMs.toLong().toString() + "|" + page.replace('\n', ' ') + "|" + action.replace('\n', ' ')
    val capped = if (line.length > MAX_LINE) line.substring(0, MAX_LINE) else line
    val out = ArrayList<String>()
    out.add(capped + "\n")
    try {
      if (f.exists()) {
        val lines = f.readLines()
        // Keeps the first 19 old lines, which are the newest; a 25-line file becomes the new line
        // plus 19.
        val end = if (lines.size > MAX_CRUMBS - 1) MAX_CRUMBS - 1 else lines.size
        for (i in 0 until end) out.add(lines[i] + "\n")
      }
      // The whole file is rewritten on every call.
      f.writeText(out.joinToString(""))
    } catch (ignored: Throwable) {
    }
    rememberState(capped)
  }

  /**
   * 把最近一条面包屑（截到 120 字符）同步到进程死亡记录的 processStateSummary。
   * 进程被杀时，系统随 ApplicationExitInfo 保留这段，下次启动可读出「杀前在干什么」。
   */
  private fun rememberState(line: String) {
    try {
      val c = ctx() ?: return
      val am = c.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager ?: return
      // Cut to 120 chars, then by whole characters to the 128 UTF-8 bytes that setProcessStateSummary
      // accepts. Any error from setProcessStateSummary is swallowed.
      var s = if (line.length > 120) line.substring(0, 120) else line
      // Example: 120 three-byte characters are 360 bytes, and the loop trims them to 42
      // characters, or 126 bytes.
      while (s.toByteArray(Charsets.UTF_8).size > 128) s = s.substring(0, s.offsetByCodePoints(s.length, -1))
      am.setProcessStateSummary(s.toByteArray(Charsets.UTF_8))
    } catch (ignored: Throwable) {
    }
  }

  /**
   * 取出待上报的崩溃 dump（无则空串），读完删本地文件。
   * 本地 dump 为空时回退到系统进程退出记录；本地有 dump 时只推进退出记录的已读时间戳。
   */
  @JvmStatic
  fun takeDump(): String {
    var out = ""
    val f = dumpFile()
    // The file is deleted after reading, so each dump is returned at most once; a read error
    // yields "".
    if (f != null && f.exists()) {
      try {
        out = f.readText()
        f.delete()
      } catch (ignored: Throwable) {
        out = ""
      }
    }
    if (out.length > MAX_DUMP) out = out.substring(0, MAX_DUMP)
    // dump 文件为空时，回退到系统进程退出记录取 tombstone
    val exits = harvestExits(out.length > 0)
    return if (out.length <= 0) exits else out
  }

  /**
   * 枚举自上次检查以来的进程退出记录，挑最值得上报的一条，拼成 dump 文本。
   * markOnly=true 只推进已读时间戳不取栈。命中 tombstone 时带栈；
   * 无 tombstone 则写明系统记录的退出原因，并附上进程死前留下的面包屑。
   * 仅 Android 11+ 可用；旧系统/无记录返回空串。
   */
  private fun harvestExits(markOnly: Boolean): String {
    // getHistoricalProcessExitReasons exists only from Android 11 (API 30).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ""
    val c = ctx() ?: return ""
    val am = c.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager ?: return ""
    val prefs = try {
      c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    } catch (ignored: Throwable) { null } ?: return ""
    // On first use the mark is 0, so every returned record counts as new.
    val seen = try { prefs.getLong(KEY_EXIT_SEEN, 0L) } catch (ignored: Throwable) { 0L }
    val entries = try {
      // Pid 0 asks for records of all of this package's processes.
      am.getHistoricalProcessExitReasons(c.packageName, 0, MAX_EXITS)
    } catch (ignored: Throwable) { return "" }
    var chosen: android.app.ApplicationExitInfo? = null
    var chosenRank = 0
    var count = 0
    // maxTs also advances past records that rank 0, so exits that are not reportable are marked
    // seen too.
    var maxTs = seen
    for (ei in entries) {
      val ts = ei.timestamp
      if (ts <= seen) continue
      if (ts > maxTs) maxTs = ts
      // Example: new records ANR (4), LOW_MEMORY (2) and USER_REQUESTED (0) give count 2 and
      // choose the ANR, and the reason gains " (+1 other exits)".
      val rank = rankOf(ei.reason)
      if (rank <= 0) continue
      count++
      if (rank > chosenRank) {
        chosenRank = rank
        chosen = ei
      }
    }
    try {
      // The mark is saved before the markOnly and empty checks, so these records are not revisited
      // whatever happens next.
      if (maxTs > seen) prefs.edit().putLong(KEY_EXIT_SEEN, maxTs).apply()
    } catch (ignored: Throwable) {
    }
    if (markOnly) return ""
    if (chosen == null) return ""
    val ei = chosen
    // 进程死前通过 setProcessStateSummary 写下的最近一条面包屑
    val payload = summaryOf(ei)
    var reasonStr = "exit=" + reasonName(ei.reason) + " (" + ei.reason + ")"
    val desc = ei.description ?: ""
    if (desc.length > 0) reasonStr += " desc=" + desc.replace('\n', ' ')
    if (payload.length > 0) reasonStr += " lastState=" + payload.replace('\n', ' ')
    // 本轮多条退出只上报最值钱那条，把其余条数记进 reason
    if (count > 1) reasonStr += " (+" + (count - 1) + " other exits)"

    // Empty when the system kept no trace stream for this record; the placeholder below is used
    // instead.
    val stack = traceOf(ei)
    // Same header layout as writeDump, so both sources are read the same way.
    val sb = StringBuilder("carfan-crash v1\n")
    sb.append("time=").append(ei.timestamp).append("\n")
    sb.append("kind=").append(kindOf(ei.reason)).append("\n")
    sb.append("reason=").append(reasonStr).append("\n")
    sb.append("--- stack ---\n")
    if (stack.length > 0) {
      sb.append(stack)
      if (!stack.endsWith("\n")) sb.append("\n")
    } else {
      sb.append("(system exit record: ").append(reasonName(ei.reason)).append("; no tombstone available)\n")
    }
    sb.append("--- breadcrumb (oldest first) ---\n")
    // This section holds only the single summary line saved before death, not the breadcrumb file.
    if (payload.length > 0) sb.append(payload).append("\n")
    var out = sb.toString()
    if (out.length > MAX_DUMP) out = out.substring(0, MAX_DUMP)
    return out
  }

  // 同一轮 harvest 多条可上报退出里的取舍（数字越大越值钱；0 = 不上报）
  private fun rankOf(reason: Int): Int {
    // Native crash 5, ANR 4, Java crash 3, low memory 2; signaled, init failure and excessive
    // resource 1. Every other reason is 0 and is never reported.
    if (reason == android.app.ApplicationExitInfo.REASON_SIGNALED) return 1
    if (reason == android.app.ApplicationExitInfo.REASON_LOW_MEMORY) return 2
    if (reason == android.app.ApplicationExitInfo.REASON_CRASH) return 3
    if (reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE) return 5 // 原生崩溃
    if (reason == android.app.ApplicationExitInfo.REASON_ANR) return 4
    if (reason == android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) return 1
    if (reason == android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) return 1
    return 0
  }

  /**
   * Produces the same kind names that writeDump writes, plus abnormal_exit for the rest.
   */
  private fun kindOf(reason: Int): String {
    if (reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE) return "signal" // native crash
    if (reason == android.app.ApplicationExitInfo.REASON_CRASH) return "exception"
    if (reason == android.app.ApplicationExitInfo.REASON_ANR) return "hang"
    return "abnormal_exit"
  }

  private fun reasonName(reason: Int): String {
    if (reason == android.app.ApplicationExitInfo.REASON_EXIT_SELF) return "exit_self"
    if (reason == android.app.ApplicationExitInfo.REASON_SIGNALED) return "signaled"
    if (reason == android.app.ApplicationExitInfo.REASON_LOW_MEMORY) return "low_memory"
    if (reason == android.app.ApplicationExitInfo.REASON_CRASH) return "crash"
    if (reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE) return "crash_native"
    if (reason == android.app.ApplicationExitInfo.REASON_ANR) return "anr"
    if (reason == android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) return "init_failure"
    if (reason == android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE) return "permission_change"
    if (reason == android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) return "excessive_resource"
    if (reason == android.app.ApplicationExitInfo.REASON_USER_REQUESTED) return "user_requested"
    if (reason == android.app.ApplicationExitInfo.REASON_USER_STOPPED) return "user_stopped"
    // Unlisted reasons keep their raw number, e.g. "other(N)".
    return "other(" + reason + ")"
  }

  // 进程死前写下的 processStateSummary，按 UTF-8 读出。没有就返回空串。
  private fun summaryOf(ei: android.app.ApplicationExitInfo): String {
    try {
      val bytes = ei.getProcessStateSummary() ?: return ""
      return String(bytes, Charsets.UTF_8)
    } catch (ignored: Throwable) {
      return ""
    }
  }

  // 边读边累计到上限后停止。无 tombstone 则空串。
  private fun traceOf(ei: android.app.ApplicationExitInfo): String {
    var out = ""
    try {
      // A null stream means the record carries no trace.
      val input = ei.getTraceInputStream() ?: return ""
      val r = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
      val buf = StringBuilder()
      try {
        val ca = CharArray(4096)
        // Example: after three chunks the buffer holds 12288 chars and the loop stops; takeDump's
        // MAX_DUMP cut bounds the final text.
        while (buf.length < MAX_TRACE) {
          val n = r.read(ca, 0, 4096)
          // read returns -1 at end of stream.
          if (n <= 0) break
          buf.append(ca, 0, n)
        }
      } finally {
        try {
          r.close()
        } catch (ignored: Throwable) {
        }
      }
      // If a read throws, the partial buffer is discarded and "" is returned.
      out = buf.toString()
    } catch (ignored: Throwable) {
    }
    return out
  }

  /** 清空面包屑 */
  @JvmStatic
  fun clearBreadcrumbs() {
    try {
      val f = crumbFile()
      // Only the file is removed; a summary already set through rememberState stays with the
      // process.
      if (f != null) f.delete()
    } catch (ignored: Throwable) {
    }
  }

  /**
   * 读取当前网络类型：wifi / 2g / 3g / 4g / 5g / offline / unknown。
   * 无 context / 取不到系统服务一律返回 "unknown"，不抛错。
   */
  @JvmStatic
  fun networkType(): String {
    val c = ctx() ?: return "unknown"
    val cm: ConnectivityManager? = try {
      c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    } catch (ignored: Throwable) { null }
    if (cm == null) return "unknown"

    val active = try {
      cm.getActiveNetwork()
    } catch (ignored: Throwable) { null }
    // No active network is reported as offline, unlike the "unknown" returned on lookup failures.
    if (active == null) return "offline"

    val caps = try {
      cm.getNetworkCapabilities(active)
    } catch (ignored: Throwable) { null }
    if (caps == null) return "unknown"

    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi"
    // Ethernet is reported as "wifi".
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wifi" // 归并到 wifi
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return cellularType(c)
    return "unknown"
  }

  // 数据网络类型取不到时退回 getNetworkType，再取不到返回 "unknown"
  private fun cellularType(ctx: Context): String {
    val tm: TelephonyManager? = try {
      ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    } catch (ignored: Throwable) { null }
    if (tm == null) return "unknown"
    val t = try {
      // If this throws, getNetworkType is tried; if that throws too, the result is "unknown".
      tm.getDataNetworkType()
    } catch (ignored: Throwable) { try {
      tm.getNetworkType()
    } catch (ignored2: Throwable) { return "unknown" } }
    if (t == TelephonyManager.NETWORK_TYPE_NR) return "5g"
    return when (t) {
      TelephonyManager.NETWORK_TYPE_LTE -> "4g"
      TelephonyManager.NETWORK_TYPE_HSPAP,
      TelephonyManager.NETWORK_TYPE_HSDPA,
      TelephonyManager.NETWORK_TYPE_HSUPA,
      TelephonyManager.NETWORK_TYPE_UMTS,
      TelephonyManager.NETWORK_TYPE_EVDO_0,
      TelephonyManager.NETWORK_TYPE_EVDO_A,
      TelephonyManager.NETWORK_TYPE_EVDO_B,
      TelephonyManager.NETWORK_TYPE_EHRPD -> "3g"
      TelephonyManager.NETWORK_TYPE_GPRS,
      TelephonyManager.NETWORK_TYPE_EDGE,
      TelephonyManager.NETWORK_TYPE_CDMA,
      TelephonyManager.NETWORK_TYPE_1xRTT -> "2g"
      else -> "unknown"
    }
  }

  // 自测：往 dump 注入一条
  @JvmStatic
  fun selfTest() {
    // kind "selftest" is skipped by writeDump while an exception or signal dump is pending.
    writeDump("selftest", "manual", "carfan-crash selfTest\n")
  }

  // ---------- dump 写入 / hang watchdog / session 追踪 ----------

  private val PREFS_NAME = "carfan-crash"
  private val HANG_NAME = "hang.log"
  private val SESSION_NAME = "session.open"
  private val PING_INTERVAL_MS = 2000L
  /**
   * With the 2000 ms interval, one watchdog cycle can take about 8 s while the main thread is
   * blocked.
   */
  private val HANG_THRESHOLD_MS = 6000L // 主线程 ping 不通 ≥ 此值记 hang-start
  /**
   * Same newest-first 20-line cap as the breadcrumb file.
   */
  private val MAX_HANG_LINES = 20

  @Volatile private var watchdogOn = false
  /**
   * Written only by the watchdog thread; true between a hang-start line and its hang-end line.
   */
  @Volatile private var hangOpen = false
  /**
   * Lets markSession skip rewriting the marker on every tick.
   */
  @Volatile private var sessionMarked = false
  /**
   * Once true it stays true for the life of the process.
   */
  @Volatile private var seenForeground = false

  // dump 落盘。已有 exception/signal dump 未被取走时，其它 kind 不覆盖它。
  private fun writeDump(kind: String, reason: String, stack: String) {
    val f = dumpFile() ?: return
    // Exception and signal dumps always overwrite. Other kinds yield to a pending one, so a hang
    // dump made at install cannot replace a crash dump from the previous process.
    if (kind != "exception" && kind != "signal" && hasCrashDump(f)) return
    val sb = StringBuilder("carfan-crash v1\n")
    sb.append("time=").append(System.currentTimeMillis()).append("\n")
    sb.append("kind=").append(kind).append("\n")
    sb.append("reason=").append(reason.replace('\n', ' ')).append("\n")
    sb.append("--- stack ---\n")
    sb.append(stack)
    sb.append("--- breadcrumb (oldest first) ---\n")
    val crumb = crumbFile()
    if (crumb != null && crumb.exists()) {
      // crumb 每条已带 atMs，直接整体并入
      try {
        sb.append(crumb.readText())
      } catch (ignored: Throwable) {
      }
    }
    var out = sb.toString()
    if (out.length > MAX_DUMP) out = out.substring(0, MAX_DUMP)
    // 先写临时文件再 rename，读方不会读到半截
    try {
      // Writing to the temp file and renaming it means a reader sees either the old file or the
      // whole new one; if the rename fails, the file is written directly.
      val tmp = File(f.parentFile, DUMP_NAME + ".tmp")
      tmp.writeText(out)
      if (!tmp.renameTo(f)) {
        f.writeText(out)
        tmp.delete()
      }
    } catch (ignored: Throwable) {
    }
  }

  private fun hasCrashDump(f: File): Boolean {
    if (!f.exists()) return false
    try {
      for (line in f.readLines()) {
        if (line.startsWith("kind=")) {
          // Only the first kind= line decides.
          return line == "kind=exception" || line == "kind=signal"
        }
      }
    } catch (ignored: Throwable) {
      return false
    }
    return false
  }

  // 拉起常驻后台 watchdog 线程（幂等）。install() 调用一次；进程存活 watchdog 即存活。
  // Android 11 以下同时写本次启动的 session 标记，用于识别「前台被杀」。
  private fun startWatchdog() {
    if (watchdogOn) return
    watchdogOn = true
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) markSession(true)
    // Loops until interrupted; any other error in a tick is ignored and the loop continues.
    val t = Thread(Runnable {
      while (true) {
        try {
          Thread.sleep(PING_INTERVAL_MS)
          tick()
        } catch (ie: InterruptedException) {
          break
        } catch (ignored: Throwable) {
          // watchdog 本身不能崩；单次异常吞掉继续
        }
      }
    }, "carfan-hang-watch")
    // As a daemon thread it does not keep the process alive.
    t.setDaemon(true)
    t.start()
  }

  // 单次 tick：采前台 → Android 11 以下更新 session 标记 → ping 主线程判定 hang 起落。
  private fun tick() {
    val fg = isForeground()
    if (fg) seenForeground = true
    // Android 11 以下：前台（或尚未进过前台）时保持 session 标记，进过前台后转入后台则删除
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) markSession(fg || !seenForeground)
    if (!fg) {
      // 后台时结束进行中的 hang，后台阻塞不记账
      if (hangOpen) {
        hangOpen = false
        appendHangEnd()
      }
      // The main thread is not pinged in the background, so blocking there is never logged.
      return
    }
    // Blocks this thread for up to HANG_THRESHOLD_MS.
    val alive = pingMainThread()
    if (!alive) {
      if (!hangOpen) {
        hangOpen = true
        // Only the transition is logged; later failed pings while hangOpen is true add nothing.
        appendHang("hang-start|" + System.currentTimeMillis())
      }
    } else if (hangOpen) {
      hangOpen = false
      appendHangEnd()
    }
  }

  // 往主线程 post 一个任务，倒数等它执行；超过 HANG_THRESHOLD_MS 仍未执行 = 主线程阻塞。
  private fun pingMainThread(): Boolean {
    val latch = CountDownLatch(1)
    var posted = false
    try {
      // post returns false when the main looper is quitting.
      posted = Handler(Looper.getMainLooper()).post({ latch.countDown() })
    } catch (ignored: Throwable) {
    }
    if (!posted) return true // post 本身失败（如主线程已退出），别误报 hang
    var done = false
    try {
      // A timeout, or an interrupt while waiting, leaves done false, which counts as a hang.
      done = latch.await(HANG_THRESHOLD_MS, TimeUnit.MILLISECONDS)
    } catch (ignored: Throwable) {
    }
    return done
  }

  // 调系统 API 判前台（importance ≤ IMPORTANCE_VISIBLE 算用户可见）；取不到时按前台处理。
  private fun isForeground(): Boolean {
    try {
      val info = android.app.ActivityManager.RunningAppProcessInfo()
      android.app.ActivityManager.getMyMemoryState(info)
      // Lower importance values mean more visible, so foreground importance also passes.
      return info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    } catch (ignored: Throwable) {
    }
    // When the state cannot be read the app is treated as foreground, so pings continue.
    return true
  }

  private fun sessionFile(): File? {
    val d = dir() ?: return null
    return File(d, SESSION_NAME)
  }

  private fun hangFile(): File? {
    val d = dir() ?: return null
    return File(d, HANG_NAME)
  }

  private fun markSession(on: Boolean) {
    val f = sessionFile() ?: return
    try {
      if (!on) {
        if (f.exists()) f.delete()
        sessionMarked = false
        return
      }
      // 已标记且文件仍在时不重写
      if (sessionMarked && f.exists()) return
      var lastCrumb = ""
      val crumb = crumbFile()
      if (crumb != null && crumb.exists()) {
        val lines = crumb.readLines()
        // The first line is the newest breadcrumb.
        if (lines.isNotEmpty()) lastCrumb = lines[0]
      }
      // Example content: "startedAt=<ms>\nlastCrumb=1700|home|tap buy\n".
      f.writeText("startedAt=" + System.currentTimeMillis() + "\n" + "lastCrumb=" + lastCrumb.replace('\n', ' ') + "\n")
      sessionMarked = true
    } catch (ignored: Throwable) {
    }
  }

  private fun clearSession() {
    try {
      val f = sessionFile() ?: return
      if (f.exists()) f.delete()
      sessionMarked = false
    } catch (ignored: Throwable) {
    }
  }

  /**
   * Consume-once read: a file that is read successfully is deleted, and a failed read returns "".
   */
  private fun readAndDelete(f: File?): String {
    if (f == null || !f.exists()) return ""
    return try {
      val s = f.readText()
      f.delete()
      s
    } catch (ignored: Throwable) {
      ""
    }
  }

  private fun appendHang(line: String) {
    val f = hangFile() ?: return
    try {
      val out = ArrayList<String>()
      out.add(line + "\n")
      if (f.exists()) {
        val lines = f.readLines()
        val end = if (lines.size > MAX_HANG_LINES - 1) MAX_HANG_LINES - 1 else lines.size
        for (i in 0 until end) out.add(lines[i] + "\n")
      }
      f.writeText(out.joinToString(""))
    } catch (ignored: Throwable) {
    }
  }

  private fun appendHangEnd() {
    val now = System.currentTimeMillis()
    val f = hangFile()
    var dur = 0L
    if (f != null && f.exists()) {
      try {
        // 找最近一条 hang-start（文件里新行在前）
        val lines = f.readLines()
        var startAt = 0L
        var i = 0
        while (i < lines.size) {
          val l = lines[i]
          if (l.startsWith("hang-start|")) {
            // 11 is the length of "hang-start|"; "hang-start|5000" gives 5000.
            startAt = l.substring(11).toLongOrNull() ?: 0L
            break
          }
          i += 1
        }
        // dur stays 0 when no start line is found or the clock went backwards.
        if (startAt > 0L && now > startAt) dur = now - startAt
      } catch (ignored: Throwable) {
      }
    }
    // Example: a start at 5000 and now at 9000 append "hang-end|9000|4000".
    appendHang("hang-end|" + now + "|" + dur)
  }

  // 最近一条 hang 记录是否已结束（新行在前；无记录视为已结束）
  private fun hangClosed(text: String): Boolean {
    // The newest hang line decides, because the file is written newest first.
    for (ls in text.split('\n')) {
      val s = ls.trim()
      if (s.startsWith("hang-start|")) return false
      if (s.startsWith("hang-end|")) return true
    }
    return true
  }

  // install() 时调用一次：把上次进程遗留的线索落成兜底 dump。
  private fun consumePreviousSession() {
    // Both files are read and deleted before any decision, so each leftover is used at most once.
    val hangData = readAndDelete(hangFile())
    val sessionData = readAndDelete(sessionFile())
    sessionMarked = false
    // A hang that never ended takes priority, and the session marker is then not reported.
    if (!hangData.trim().isEmpty() && !hangClosed(hangData)) {
      writeDump("hang", "main_thread_hang (startAt in stack)", hangData)
      return
    }
    // Android 11 以下：上次的 session 标记未清 = 前台进程被杀
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !sessionData.trim().isEmpty()) {
      // The marker's startedAt and lastCrumb lines become the dump's stack section.
      writeDump("abnormal_exit", "foreground_process_killed", sessionData)
    }
  }
}
