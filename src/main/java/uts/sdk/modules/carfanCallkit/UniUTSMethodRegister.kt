/*
 * Routes calls that arrive from the UTS bridge for module "carfan-callkit" to the callkit
 * functions by numeric method id. registerUTSMethod installs one lambda. It compares the id
 * against 0 through 8, checks the argument count, casts each argument and calls the matching
 * function. The function's value then becomes the lambda's result. An unknown id or a wrong
 * argument count throws UTSError. createUTSCallkitStartOptions turns the JSON object argument of
 * callkitStart into CallkitStartOptions.
 */
package uts.sdk.modules.carfanCallkit

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {

    companion object {
        /**
         * Reads only the appName and ringTimeout keys and ignores other keys; a present value of
         * another type makes the cast throw.
         */
        fun createUTSCallkitStartOptions (options: UTSJSONObject): CallkitStartOptions {
            return CallkitStartOptions(options["appName"] as String?, options["ringTimeout"] as Number?)
        }
        fun registerUTSMethod() {
            // Each numeric id maps to exactly one function, so the ids the caller sends must match
            // this numbering.
            UTSBridge.registerUTSMethod("carfan-callkit", {
                methodId: Number, args: Array<Any?> ->
                return@registerUTSMethod if (numberEquals(methodId, 0)) {
                    if (args.size != 0) {
                        throw UTSError("callkitRequestNotifyPermission parameters length error, got " + args.size + " parameters");
                    }
                    callkitRequestNotifyPermission()
                } else if (numberEquals(methodId, 1)) {
                        if (args.size != 1) {
                            throw UTSError("callkitLog parameters length error, got " + args.size + " parameters");
                        }
                        callkitLog(args[0] as String)
                } else if (numberEquals(methodId, 2)) {
                            // callkitStart takes zero or one argument because its options are
                            // optional; two or more throw.
                            when (args.size) {
                                0 -> {
                                    callkitStart(null)
                                }
                                1 -> {
                                    // A null first argument passes null instead of building
                                    // options, so args = [null] calls callkitStart(null).
                                    callkitStart(if (args[0] != null) createUTSCallkitStartOptions(args[0] as UTSJSONObject) else null)
                                }
                                else -> throw UTSError("callkitStart parameters length error, got " + args.size + " parameters");
                            }
                } else if (numberEquals(methodId, 3)) {
                                if (args.size != 0) {
                                    throw UTSError("callkitVoipToken parameters length error, got " + args.size + " parameters");
                                }
                                callkitVoipToken()
                } else if (numberEquals(methodId, 4)) {
                                if (args.size != 0) {
                                    throw UTSError("callkitTakeEvent parameters length error, got " + args.size + " parameters");
                                }
                                callkitTakeEvent()
                } else if (numberEquals(methodId, 5)) {
                    if (args.size != 0) {
                        throw UTSError("callkitStopRinging parameters length error, got " + args.size + " parameters");
                    }
                    callkitStopRinging()
                } else if (numberEquals(methodId, 6)) {
                    if (args.size != 2) {
                        throw UTSError("callkitEndCall parameters length error, got " + args.size + " parameters");
                    }
                    // A room id that is not a Number or a flag that is not a Boolean fails the
                    // cast with an exception that is not wrapped in UTSError.
                    callkitEndCall(args[0] as Number, args[1] as Boolean)
                } else if (numberEquals(methodId, 7)) {
                    if (args.size != 0) {
                        throw UTSError("callkitAppActive parameters length error, got " + args.size + " parameters");
                    }
                    callkitAppActive()
                } else if (numberEquals(methodId, 8)) {
                    if (args.size != 0) {
                        throw UTSError("callkitRinging parameters length error, got " + args.size + " parameters");
                    }
                    callkitRinging()
                } else
                            throw UTSError("methodId " + methodId.toString(10) + " not found in module carfan-callkit")
            })
        }
    }

}
