package testing

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Opens the app's page as the host does and makes it UTSAndroid's activity. */
fun openPage(): Activity {
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  UTSAndroid.setUniActivity(activity)
  return activity
}

/** A call from the script side, as the host passes it on. */
fun call(module: String, methodId: Number, vararg args: Any?): Any? = UTSBridge.callMethod(module, methodId, arrayOf(*args))

fun obj(vararg fields: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(linkedMapOf(*fields))

/** Lets the main looper run what is due, then what falls due within ms. */
fun idle(ms: Long = 0) {
  shadowOf(Looper.getMainLooper()).idle()
  if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** A script function that records each call's arguments. */
class Recorder : UTSCallback() {
  val calls = ArrayList<List<Any?>>()
  override fun invoke(vararg args: Any?): Any? {
    calls.add(args.toList())
    return null
  }
}
