/*
 * Android versions of the callkit functions: each does nothing and returns a fixed value, either
 * an empty string, true or false.
 */
package uts.sdk.modules.carfanCallkit

fun callkitStart(options: CallkitStartOptions? = null) { }

fun callkitVoipToken(): String { return "" }

fun callkitTakeEvent(): String { return "" }

fun callkitAppActive(): Boolean { return true }

fun callkitEndCall(roomId: Number, missed: Boolean) { }

fun callkitLog(text: String) { }

fun callkitRequestNotifyPermission() { }

// Always false on Android.
fun callkitRinging(): Boolean { return false }

fun callkitStopRinging() { }
