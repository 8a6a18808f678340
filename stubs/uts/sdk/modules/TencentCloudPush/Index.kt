// Stand-in for the body of the vendor's push module (beside its bridge in src/main/java), which no
// registry serves, over a push cloud that can't be had: registration, the notification channel and
// the listeners are kept here, and nothing ever delivers a message.
package uts.sdk.modules.TencentCloudPush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import java.util.UUID

class EVENT {
  companion object {
    var MESSAGE_RECEIVED: String = "message_received"
    var MESSAGE_REVOKED: String = "message_revoked"
    var NOTIFICATION_CLICKED: String = "notification_clicked"
  }
}

private var postInForegroundDisabled = false
private var chosenRegistrationID = ""
private var registrationID = ""
private val pushListeners = LinkedHashMap<String, MutableList<(Any) -> Unit>>()

fun disablePostNotificationInForeground(disable: Boolean) {
  postInForegroundDisabled = disable
}

fun registerPush(sdkAppId: Number, appKey: String, onSuccess: (String) -> Unit, onError: ((Number, String) -> Unit)?) {
  if (sdkAppId <= 0 || appKey.isEmpty()) {
    onError?.invoke(-1, "invalid sdkAppId or appKey")
    return
  }
  if (registrationID.isEmpty()) {
    registrationID = if (chosenRegistrationID.isNotEmpty()) chosenRegistrationID else UUID.randomUUID().toString()
  }
  onSuccess(registrationID)
}

fun setRegistrationID(registrationID: String, onSuccess: () -> Unit) {
  chosenRegistrationID = registrationID
  onSuccess()
}

fun getRegistrationID(onSuccess: (String) -> Unit) {
  onSuccess(registrationID)
}

fun unRegisterPush(onSuccess: () -> Unit, onError: ((Number, String) -> Unit)?) {
  if (registrationID.isEmpty()) {
    onError?.invoke(-2, "not registered")
    return
  }
  registrationID = ""
  onSuccess()
}

/** options: { channelID, channelName, channelDesc }. */
fun createNotificationChannel(options: Any, onSuccess: (String) -> Unit) {
  val o = options as UTSJSONObject
  val id = o["channelID"] as String
  val channel = NotificationChannel(id, o["channelName"] as String, NotificationManager.IMPORTANCE_DEFAULT)
  channel.description = o["channelDesc"] as String?
  val nm = UTSAndroid.getAppContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  nm.createNotificationChannel(channel)
  onSuccess(id)
}

/** The ext extra of the intent that opened the page (a notification tap), "" when none. */
fun getNotificationExtInfo(onSuccess: (String) -> Unit) {
  onSuccess(UTSAndroid.getUniActivity()?.intent?.getStringExtra("ext") ?: "")
}

fun addPushListener(eventName: String, listener: (Any) -> Unit) {
  pushListeners.getOrPut(eventName) { ArrayList() }.add(listener)
}

/** A null listener removes every listener of the event. */
fun removePushListener(eventName: String, listener: ((Any) -> Unit)?) {
  if (listener == null) pushListeners.remove(eventName) else pushListeners[eventName]?.remove(listener)
}
