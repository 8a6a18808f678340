/*
 * Registers one dispatcher with UTSBridge under the module name "carfan-trtc". The dispatcher maps
 * numeric method ids from the script side to the module's top-level functions and to
 * CarfanTrtcVideoView instances. When a call takes an options object, the companion's create
 * functions first convert the UTSJSONObject into a typed options class. They cast each field and
 * wrap any success or fail callbacks as Kotlin function values. The dispatcher checks how many
 * arguments arrived, casts them by position, and returns the target's result, Unit for void calls,
 * or true after a property write. Nothing here dispatches until registerUTSMethod has been called.
 */
package uts.sdk.modules.carfanTrtc

import com.tencent.rtmp.ui.TXCloudVideoView

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
  companion object {
    /**
     * Builds join options by casting the required keys sdkAppId, userId, userSig, roomId and
     * video. A missing key or a value of the wrong type fails with a cast exception rather than a
     * UTSError. success and fail are optional: when a key is absent or explicitly null, the
     * options get null for that callback instead of a function.
     */
    fun createUTSCarfanTrtcJoinOptions(options: UTSJSONObject): CarfanTrtcJoinOptions {
      return CarfanTrtcJoinOptions(options["sdkAppId"] as Number, options["userId"] as String, options["userSig"] as String, options["roomId"] as Number, options["video"] as Boolean, if (options.hasOwnProperty("success") && options["success"] != null) { run success@{
        // Reuses the function already cached in fnJS when there is one. Converting the same
        // callback twice therefore yields the same function object instead of a new wrapper.
        var fnJS = (options["success"] as UTSCallback).fnJS
        if (fnJS == null) {
          fnJS = run {
            // The wrapper looks up options["success"] again each time it runs, then invokes that
            // UTSCallback with no arguments.
            val callbackFun = fun(){
              (options["success"] as UTSCallback).invoke()
            }
            val callback = options["success"] as UTSCallback
            // Caches the wrapper on the callback itself, so the check at the top of this block
            // finds it on the next conversion.
            callback.fnJS = callbackFun
            callbackFun
          }
        }
        // Hands back the cached or new function under the zero-argument type that
        // CarfanTrtcJoinOptions expects.
        return@success fnJS as () -> Unit
      } } else {
        null
      }, if (options.hasOwnProperty("fail") && options["fail"] != null) { run _fail@{
        // Same caching scheme as success, but the wrapper takes one String, typically the failure
        // message, and forwards it to the fail callback.
        var fnJS = (options["fail"] as UTSCallback).fnJS
        if (fnJS == null) {
          fnJS = run {
            val callbackFun = fun(__utsArg0: String){
              (options["fail"] as UTSCallback).invoke(__utsArg0)
            }
            val callback = options["fail"] as UTSCallback
            callback.fnJS = callbackFun
            callbackFun
          }
        }
        return@_fail fnJS as (arg0: String) -> Unit
      } } else {
        null
      })
    }

    /**
     * All eight keys are required and cast directly, and there are no callbacks to wrap. For
     * example, {kind, x, y, w, h, durationText, peerName, peerChar} becomes a
     * CarfanTrtcMiniOptions with its fields in that order.
     */
    fun createUTSCarfanTrtcMiniOptions(options: UTSJSONObject): CarfanTrtcMiniOptions {
      return CarfanTrtcMiniOptions(options["kind"] as String, options["x"] as Number, options["y"] as Number, options["w"] as Number, options["h"] as Number, options["durationText"] as String, options["peerName"] as String, options["peerChar"] as String)
    }

    /**
     * Casts the required video flag. Optional success and fail callbacks are wrapped and cached in
     * fnJS exactly as for join options.
     */
    fun createUTSCarfanTrtcPermissionOptions(options: UTSJSONObject): CarfanTrtcPermissionOptions {
      return CarfanTrtcPermissionOptions(options["video"] as Boolean, if (options.hasOwnProperty("success") && options["success"] != null) { run success@{
        var fnJS = (options["success"] as UTSCallback).fnJS
        if (fnJS == null) {
          fnJS = run {
            val callbackFun = fun(){
              (options["success"] as UTSCallback).invoke()
            }
            val callback = options["success"] as UTSCallback
            callback.fnJS = callbackFun
            callbackFun
          }
        }
        return@success fnJS as () -> Unit
      } } else {
        null
      }, if (options.hasOwnProperty("fail") && options["fail"] != null) { run _fail@{
        var fnJS = (options["fail"] as UTSCallback).fnJS
        if (fnJS == null) {
          fnJS = run {
            val callbackFun = fun(__utsArg0: String){
              (options["fail"] as UTSCallback).invoke(__utsArg0)
            }
            val callback = options["fail"] as UTSCallback
            callback.fnJS = callbackFun
            callbackFun
          }
        }
        return@_fail fnJS as (arg0: String) -> Unit
      } } else {
        null
      })
    }

    /**
     * Casts the required front flag. Optional success and fail callbacks are wrapped and cached in
     * fnJS exactly as for join options.
     */
    fun createUTSCarfanTrtcPreviewOptions(options: UTSJSONObject): CarfanTrtcPreviewOptions {
      return CarfanTrtcPreviewOptions(options["front"] as Boolean, if (options.hasOwnProperty("success") && options["success"] != null) { run success@{
        var fnJS = (options["success"] as UTSCallback).fnJS
        if (fnJS == null) {
          fnJS = run {
            val callbackFun = fun(){
              (options["success"] as UTSCallback).invoke()
            }
            val callback = options["success"] as UTSCallback
            callback.fnJS = callbackFun
            callbackFun
          }
        }
        return@success fnJS as () -> Unit
      } } else {
        null
      }, if (options.hasOwnProperty("fail") && options["fail"] != null) { run _fail@{
        var fnJS = (options["fail"] as UTSCallback).fnJS
        if (fnJS == null) {
          fnJS = run {
            val callbackFun = fun(__utsArg0: String){
              (options["fail"] as UTSCallback).invoke(__utsArg0)
            }
            val callback = options["fail"] as UTSCallback
            callback.fnJS = callbackFun
            callbackFun
          }
        }
        return@_fail fnJS as (arg0: String) -> Unit
      } } else {
        null
      })
    }

    fun registerUTSMethod() {
      // The dispatcher receives a method id and the positional arguments. Ids are tested one after
      // another until one matches, and each branch returns, so only one target runs per call.
      UTSBridge.registerUTSMethod("carfan-trtc", fun(methodId: Number, args: Array<Any?>): Any? {
        if (numberEquals(methodId, 0)) { // carfanTrtcAvailable()
          // Each function branch first checks the exact argument count and throws a UTSError that
          // names the function and the count it received.
          if (args.size != 0) {
            throw UTSError("carfanTrtcAvailable parameters length error, got " + args.size + " parameters")
          }
          return carfanTrtcAvailable()
        }
        if (numberEquals(methodId, 1)) { // carfanTrtcJoin(CarfanTrtcJoinOptions)
          if (args.size != 1) {
            throw UTSError("carfanTrtcJoin parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcJoin(createUTSCarfanTrtcJoinOptions(args[0] as UTSJSONObject))
          // Void functions return Unit so that the bridge always gets a value back.
          return Unit
        }
        if (numberEquals(methodId, 2)) { // carfanTrtcRequestPermission(CarfanTrtcPermissionOptions)
          if (args.size != 1) {
            throw UTSError("carfanTrtcRequestPermission parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcRequestPermission(createUTSCarfanTrtcPermissionOptions(args[0] as UTSJSONObject))
          return Unit
        }
        if (numberEquals(methodId, 3)) { // carfanTrtcLeave()
          if (args.size != 0) {
            throw UTSError("carfanTrtcLeave parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcLeave()
          return Unit
        }
        if (numberEquals(methodId, 4)) { // carfanTrtcMute(Boolean)
          if (args.size != 1) {
            throw UTSError("carfanTrtcMute parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcMute(args[0] as Boolean)
          return Unit
        }
        if (numberEquals(methodId, 5)) { // carfanTrtcCamera(Boolean)
          if (args.size != 1) {
            throw UTSError("carfanTrtcCamera parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcCamera(args[0] as Boolean)
          return Unit
        }
        if (numberEquals(methodId, 6)) { // carfanTrtcSpeaker(Boolean)
          if (args.size != 1) {
            throw UTSError("carfanTrtcSpeaker parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcSpeaker(args[0] as Boolean)
          return Unit
        }
        if (numberEquals(methodId, 7)) { // carfanTrtcPreviewStart(CarfanTrtcPreviewOptions)
          if (args.size != 1) {
            throw UTSError("carfanTrtcPreviewStart parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcPreviewStart(createUTSCarfanTrtcPreviewOptions(args[0] as UTSJSONObject))
          return Unit
        }
        if (numberEquals(methodId, 8)) { // carfanTrtcPreviewStop()
          if (args.size != 0) {
            throw UTSError("carfanTrtcPreviewStop parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcPreviewStop()
          return Unit
        }
        if (numberEquals(methodId, 9)) { // carfanTrtcRemoteVideoState()
          if (args.size != 0) {
            throw UTSError("carfanTrtcRemoteVideoState parameters length error, got " + args.size + " parameters")
          }
          return carfanTrtcRemoteVideoState()
        }
        if (numberEquals(methodId, 10)) { // carfanTrtcSwitchCamera(Boolean)
          if (args.size != 1) {
            throw UTSError("carfanTrtcSwitchCamera parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcSwitchCamera(args[0] as Boolean)
          return Unit
        }
        // Ids 11 to 18 read or write properties of the CarfanTrtcVideoView passed in args[0].
        // Getters return the value, and setters take the new value from args[1] and return true.
        // These branches check no argument count, so a short args array fails with an index
        // exception instead of a UTSError.
        if (numberEquals(methodId, 11)) { // CarfanTrtcVideoView.$element
          return (args[0] as CarfanTrtcVideoView).`$element`
        }
        if (numberEquals(methodId, 12)) { // CarfanTrtcVideoView.$element = UniNativeViewElement
          (args[0] as CarfanTrtcVideoView).`$element` = args[1] as UniNativeViewElement
          return true
        }
        if (numberEquals(methodId, 13)) { // CarfanTrtcVideoView.mode
          return (args[0] as CarfanTrtcVideoView).mode
        }
        if (numberEquals(methodId, 14)) { // CarfanTrtcVideoView.mode = string
          (args[0] as CarfanTrtcVideoView).mode = args[1] as String
          return true
        }
        if (numberEquals(methodId, 15)) { // CarfanTrtcVideoView.id
          return (args[0] as CarfanTrtcVideoView).id
        }
        if (numberEquals(methodId, 16)) { // CarfanTrtcVideoView.id = string
          (args[0] as CarfanTrtcVideoView).id = args[1] as String
          return true
        }
        if (numberEquals(methodId, 17)) { // CarfanTrtcVideoView.view
          return (args[0] as CarfanTrtcVideoView).view
        }
        // A null in args[1] is accepted here, because the cast target TXCloudVideoView? is
        // nullable.
        if (numberEquals(methodId, 18)) { // CarfanTrtcVideoView.view = TXCloudVideoView?
          (args[0] as CarfanTrtcVideoView).view = args[1] as TXCloudVideoView?
          return true
        }
        // Builds a video view from an element and a string. It returns whatever
        // registerJavaScriptClassInstance returns for the new instance, not the Kotlin object
        // itself.
        if (numberEquals(methodId, 19)) { // CarfanTrtcVideoView.constructor(UniNativeViewElement, string)
          if (args.size != 2) {
            throw UTSError("CarfanTrtcVideoView.constructor parameters length error, got " + args.size + " parameters")
          }
          return UTSBridge.registerJavaScriptClassInstance(CarfanTrtcVideoView(args[0] as UniNativeViewElement, args[1] as String))
        }
        // The instance arrives as args[0], so one element is expected and the message counts only
        // the real parameters. For example, an args array of size 2 reports "got 1 parameters".
        if (numberEquals(methodId, 20)) { // CarfanTrtcVideoView.destroy()
          if (args.size != 1) {
            throw UTSError("CarfanTrtcVideoView.destroy parameters length error, got " + (args.size - 1) + " parameters")
          }
          (args[0] as CarfanTrtcVideoView).destroy()
          return Unit
        }
        // Ids 21 to 27 cover the mini window. Show converts its options object first, while the
        // state, count and tapped queries return their results directly.
        if (numberEquals(methodId, 21)) { // carfanTrtcMiniShow(CarfanTrtcMiniOptions)
          if (args.size != 1) {
            throw UTSError("carfanTrtcMiniShow parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcMiniShow(createUTSCarfanTrtcMiniOptions(args[0] as UTSJSONObject))
          return Unit
        }
        if (numberEquals(methodId, 22)) { // carfanTrtcMiniReanchorCount()
          if (args.size != 0) {
            throw UTSError("carfanTrtcMiniReanchorCount parameters length error, got " + args.size + " parameters")
          }
          return carfanTrtcMiniReanchorCount()
        }
        if (numberEquals(methodId, 23)) { // carfanTrtcReattachRemote()
          if (args.size != 0) {
            throw UTSError("carfanTrtcReattachRemote parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcReattachRemote()
          return Unit
        }
        if (numberEquals(methodId, 24)) { // carfanTrtcMiniHide()
          if (args.size != 0) {
            throw UTSError("carfanTrtcMiniHide parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcMiniHide()
          return Unit
        }
        if (numberEquals(methodId, 25)) { // carfanTrtcMiniState()
          if (args.size != 0) {
            throw UTSError("carfanTrtcMiniState parameters length error, got " + args.size + " parameters")
          }
          return carfanTrtcMiniState()
        }
        if (numberEquals(methodId, 26)) { // carfanTrtcMiniTapped()
          if (args.size != 0) {
            throw UTSError("carfanTrtcMiniTapped parameters length error, got " + args.size + " parameters")
          }
          return carfanTrtcMiniTapped()
        }
        // The duration text is passed through as a String with no format check here.
        if (numberEquals(methodId, 27)) { // carfanTrtcMiniSetDuration(string)
          if (args.size != 1) {
            throw UTSError("carfanTrtcMiniSetDuration parameters length error, got " + args.size + " parameters")
          }
          carfanTrtcMiniSetDuration(args[0] as String)
          return Unit
        }
        // Any id that matched no branch ends here, including ids above 27. The id is written in
        // base 10 in the error message.
        throw UTSError("methodId " + methodId.toString(10) + " not found in module carfan-trtc")
      })
    }
  }
}
