// The README's example host: does the app runtime's part and no more. Under Robolectric it opens
// one Activity as the app's page, registers the seven modules, then reads calls from standard
// input, one a line, passes them through UTSBridge and prints what comes back.
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs Host through JUnit so Robolectric builds the Android environment around its single test.
 * Each failure's stack trace goes to standard error, and the exit code is 0 only when the run
 * succeeded.
 */
fun main() {
  val result = JUnitCore.runClasses(Host::class.java)
  for (f in result.failures) System.err.println(f.trace)
  // Robolectric's main thread is not a daemon.
  System.exit(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Everything happens in the one test method run(), so the page, the registered modules and the two
 * lookup maps below last for the whole session of input lines.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
  private lateinit var activity: Activity
  private lateinit var page: LinearLayout
  /**
   * Keyed by the text after "fn:". getOrPut returns the same Printer whenever a name comes again,
   * so a module that stores or removes a callback sees one object per name.
   */
  private val callbacks = HashMap<String, UTSCallback>()
  /**
   * Keyed by the text after "element:". The first use of a name adds a band to the page and later
   * uses reuse it; toJson searches this map by identity to print an element back as its name.
   */
  private val elements = HashMap<String, UniNativeViewElement>()

  @Test
  fun run() {
    // setup() takes the Activity through create, start and resume, so it has a window before the
    // page is set on it.
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The app's log lines go to standard output, as a device's log would show them.
    ShadowLog.stream = System.out
    page = LinearLayout(activity)
    page.orientation = LinearLayout.VERTICAL
    activity.setContentView(page)
    UTSAndroid.setUniActivity(activity)
    // The device has a browser for web addresses; other schemes find no app.
    val app = shadowOf(activity.application)
    // With this set, starting an intent that no activity resolves throws ActivityNotFoundException
    // instead of being recorded, as on a device.
    app.checkActivities(true)
    val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
    val pm = shadowOf(activity.packageManager)
    pm.addActivityIfNotPresent(browser)
    val web = IntentFilter(Intent.ACTION_VIEW)
    web.addCategory(Intent.CATEGORY_DEFAULT)
    web.addDataScheme("http")
    web.addDataScheme("https")
    pm.addIntentFilterForActivity(browser, web)
    // It is on Wi-Fi.
    val cm = activity.getSystemService(ConnectivityManager::class.java)!!
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    // Only the active network gets these capabilities, so code asking about the current connection
    // sees a Wi-Fi transport.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)

    // Input lines reach modules only through UTSBridge, so all seven registrations happen before
    // the read loop starts.
    uts.sdk.modules.carfanCallkit.UniUTSMethodRegister.registerUTSMethod()
    uts.sdk.modules.carfanCamera.UniUTSMethodRegister.registerUTSMethod()
    uts.sdk.modules.carfanOpenUrl.UniUTSMethodRegister.registerUTSMethod()
    uts.sdk.modules.carfanCrash.UniUTSMethodRegister.registerUTSMethod()
    uts.sdk.modules.carfanIm.UniUTSMethodRegister.registerUTSMethod()
    uts.sdk.modules.carfanTrtc.UniUTSMethodRegister.registerUTSMethod()
    uts.sdk.modules.TencentCloudPush.UniUTSMethodRegister.registerUTSMethod()

    // Lines are read on another thread, so the page's main thread keeps running while it waits.
    val lines = LinkedBlockingQueue<String>()
    val reader = Thread {
      // Each line gets its "\n" back, so a blank input line arrives as "\n", and only the
      // end-of-input marker put after the loop is an empty string.
      System.`in`.bufferedReader().forEachLine { lines.put(it + "\n") }
      lines.put("")
    }
    // A daemon thread, so a reader still blocked on standard input cannot keep the JVM alive.
    reader.isDaemon = true
    reader.start()
    while (true) {
      // While no line is waiting, each 50 ms timeout runs the main looper's due tasks and prints
      // new intents. The simulated clock does not move here; only a wait line moves it.
      val line = lines.poll(50, TimeUnit.MILLISECONDS)
      if (line == null) {
        idle()
        continue
      }
      // Only the end marker is empty, so the session stops at end of input.
      if (line.isEmpty()) break
      val text = line.trim()
      if (text.isEmpty() || text.startsWith("#")) continue
      try {
        step(text)
      } catch (e: Throwable) {
        // A failing line prints "!! " with its message, or the exception's class name when there
        // is none, and the session goes on with the next line.
        println("!! " + (e.message ?: e.javaClass.name))
      }
      System.out.flush()
    }
  }

  private fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
    printIntents()
  }

  private fun step(text: String) {
    // The limit of 3 keeps a JSON argument list with spaces whole: "carfan-im 1 [{\"userId\":
    // \"alice\"}]" splits into the module, "1" and the whole array.
    val parts = text.split(Regex("\\s+"), limit = 3)
    // Lines are "grant <permissions...>", "wait <ms>", "screenshot <path>" or "<module> <methodId>
    // [JSON array]". grant splits again with no limit, so every word after it is taken as a
    // permission.
    when (parts[0]) {
      "grant" -> shadowOf(activity.application).grantPermissions(*text.split(Regex("\\s+")).drop(1).toTypedArray())
      "wait" -> {
        // Advances the simulated clock by the given milliseconds, running each task that falls due
        // on the way; "wait 300" runs timers posted up to 300 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(parts[1].toLong()))
        printIntents()
      }
      "screenshot" -> screenshot(File(parts[1]))
      else -> {
        val args = JSONArray(if (parts.size > 2) parts[2] else "[]")
        val result = try {
          // The method id is parsed as a Double, so "3" is passed as 3.0; each JSON argument goes
          // through fromJson first.
          UTSBridge.callMethod(parts[0], parts[1].toDouble(), Array(args.length()) { i -> fromJson(args.get(i)) })
        } finally {
          // Runs even when the call throws, so an intent started before a failure is printed
          // before the "!!" line.
          printIntents()
        }
        println("=> " + toJson(result))
        // Runs what the call posted to the main looper, so callbacks that are due print before the
        // next line is read.
        idle()
      }
    }
  }

  private fun printIntents() {
    val app = shadowOf(activity.application)
    while (true) {
      // nextStartedActivity removes each intent as it returns it, so draining the queue prints
      // every started intent once.
      val intent = app.nextStartedActivity ?: break
      println("-> intent " + intent.action + " " + (intent.dataString ?: ""))
    }
  }

  /**
   * JSONObject.NULL and null both become null. Objects become a UTSJSONObject with their key order
   * kept, arrays become an Array, and strings marked "fn:" or "element:" become a callback or a
   * page element.
   */
  private fun fromJson(v: Any?): Any? = when (v) {
    JSONObject.NULL, null -> null
    is JSONObject -> UTSJSONObject(LinkedHashMap<String, Any?>().also { m -> for (k in v.keys()) m[k] = fromJson(v.get(k)) })
    is JSONArray -> Array(v.length()) { i -> fromJson(v.get(i)) }
    is String -> when {
      v.startsWith("fn:") -> callbacks.getOrPut(v.substring(3)) { Printer(v.substring(3)) }
      v.startsWith("element:") -> elements.getOrPut(v.substring(8)) { element() }
      else -> v
    }
    else -> v
  }

  // A place on the page for a component, a band of the page's width.
  private fun element(): UniNativeViewElement {
    val place = FrameLayout(activity)
    // Density is cut to an integer before the multiply, so at density 2.0 the band is 320 px high
    // and at 1.5 it is 160 px.
    page.addView(place, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160 * activity.resources.displayMetrics.density.toInt()))
    return UniNativeViewElement(place)
  }

  /**
   * Stands in for a script function: each call prints its name and its arguments through toJson,
   * as in onDone("x", 3), and returns null.
   */
  private inner class Printer(private val name: String) : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? {
      println(name + "(" + args.joinToString(", ") { toJson(it) } + ")")
      return null
    }
  }

  /**
   * Whole finite Doubles print without a fraction, so 3.0 gives 3 while 2.5 stays 2.5. An element
   * missing from the map prints as "element:null", and anything unmatched prints as its quoted
   * class simple name.
   */
  private fun toJson(v: Any?): String = when (v) {
    null, Unit -> "null"
    is String -> quote(v)
    is Boolean -> v.toString()
    is Double -> if (v == Math.rint(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
    is Number -> v.toString()
    is UTSJSONObject -> "{" + v.toMap().entries.joinToString(",") { quote(it.key) + ":" + toJson(it.value) } + "}"
    is List<*> -> "[" + v.joinToString(",") { toJson(it) } + "]"
    is UniNativeViewElement -> quote("element:" + elements.entries.firstOrNull { it.value === v }?.key)
    else -> quote(v.javaClass.simpleName)
  }

  /**
   * JSONObject.quote may write "/" as "\/"; the replace turns it back so paths and web addresses
   * print as they are.
   */
  private fun quote(s: String) = JSONObject.quote(s).replace("\\/", "/")

  // The page and every window shown over it (popups included), each at its place.
  private fun screenshot(file: File) {
    // Running the looper first lets pending layout and drawing finish before the capture.
    idle()
    val decor = activity.window.decorView
    // The bitmap has the decor view's size, so any window reaching past it is cut at that edge.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val wmg = WindowManagerGlobal.getInstance()
    // Root windows are drawn in the order the window manager lists them, later ones over earlier.
    // The decor view stays at the origin, and every other root is shifted by its layout x and y.
    for (name in wmg.viewRootNames) {
      val root: View = wmg.getRootView(name) ?: continue
      val lp = root.layoutParams as? WindowManager.LayoutParams
      canvas.save()
      if (root !== decor && lp != null) canvas.translate(lp.x.toFloat(), lp.y.toFloat())
      root.draw(canvas)
      canvas.restore()
    }
    // absoluteFile makes a bare name's parent the working directory instead of null; mkdirs then
    // creates any directories a relative path names.
    file.absoluteFile.parentFile?.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Prints the path and pixel size so a script reading the output can match the capture.
    println("screenshot " + file.path + " " + bitmap.width + "x" + bitmap.height)
  }
}
