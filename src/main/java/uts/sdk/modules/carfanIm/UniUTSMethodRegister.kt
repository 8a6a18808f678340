/*
 * Converts calls from the JavaScript side of the UTS bridge into Kotlin calls on the carfan-im
 * functions. registerUTSMethod installs one handler under the module name "carfan-im". Each call
 * carries a numeric method id and an argument list, and the handler checks the argument count
 * before dispatching. For methods that take an options object, the createUTS… helpers read typed
 * fields from the UTSJSONObject and turn JS callbacks into Kotlin function values. Each wrapper is
 * cached on its UTSCallback's fnJS field, so converting the same callback again reuses the first
 * wrapper.
 */
package uts.sdk.modules.carfanIm

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state: every member sits in the companion object, so callers use it through
 * the class name.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Required fields are read with plain casts, so a missing or wrongly typed sdkAppId,
         * userId or userSig fails the cast and aborts the bridge call. The success and fail
         * callbacks are optional and stay null when absent.
         */
        fun createUTSCarfanImLoginOptions(options: UTSJSONObject): CarfanImLoginOptions {
            // Kept as a generic Number, with no narrowing to Int or Long here.
            val sdkAppId = options.get("sdkAppId") as Number
            val userId = options.get("userId") as String
            val userSig = options.get("userSig") as String
            var success: (() -> Unit)? = null
            // Checks both presence and non-null, so a key explicitly set to null is treated like a
            // missing one and never reaches the UTSCallback cast.
            if (options.hasOwnProperty("success") && options.get("success") != null) {
                // A non-null fnJS means a wrapper was already built for this same callback object,
                // and that wrapper is reused instead of making a new lambda.
                var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                if (fnJS == null) {
                    // Wrap the JS callback once and cache the wrapper on it
                    val wrapper: () -> Unit = { (options.get("success") as UTSCallback).invoke() }
                    // Storing the wrapper back on the callback makes later conversions of the same
                    // options object hand out an identical function instance.
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                // Only the outer function type is checked at runtime, not its parameter types.
                // This cast assumes whatever was cached in fnJS was stored with this zero-argument
                // shape.
                success = fnJS as () -> Unit
            }
            var fail: ((arg0: String) -> Unit)? = null
            if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                if (fnJS == null) {
                    // The Kotlin side reports failure with one String, which is passed through
                    // unchanged as the JS callback's only argument.
                    val wrapper: (String) -> Unit = { arg0 -> (options.get("fail") as UTSCallback).invoke(arg0) }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fail = fnJS as (String) -> Unit
            }
            // The callbacks may be null here, so the receiving code has to tolerate a login
            // request with no success or fail handler.
            return CarfanImLoginOptions(
                sdkAppId = sdkAppId,
                userId = userId,
                userSig = userSig,
                success = success,
                fail = fail
            )
        }

        /**
         * toUserId, data and desc are required Strings. The three push fields are cast to String?,
         * so an absent key yields null instead of failing.
         */
        fun createUTSCarfanImSendCustomOptions(options: UTSJSONObject): CarfanImSendCustomOptions {
            val toUserId = options.get("toUserId") as String
            val data = options.get("data") as String
            val desc = options.get("desc") as String
            // `as String?` lets null through, while a value of another type still fails the cast.
            val pushTitle = options.get("pushTitle") as String?
            val pushDesc = options.get("pushDesc") as String?
            val pushExt = options.get("pushExt") as String?
            var success: ((arg0: String, arg1: Number) -> Unit)? = null
            if (options.hasOwnProperty("success") && options.get("success") != null) {
                var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                if (fnJS == null) {
                    // The success callback forwards a String and a Number to JS in that order.
                    val wrapper: (String, Number) -> Unit = { arg0, arg1 ->
                        (options.get("success") as UTSCallback).invoke(arg0, arg1)
                    }
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                success = fnJS as (String, Number) -> Unit
            }
            var fail: ((arg0: String) -> Unit)? = null
            if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                if (fnJS == null) {
                    val wrapper: (String) -> Unit = { arg0 -> (options.get("fail") as UTSCallback).invoke(arg0) }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fail = fnJS as (String) -> Unit
            }
            return CarfanImSendCustomOptions(
                toUserId = toUserId,
                data = data,
                desc = desc,
                pushTitle = pushTitle,
                pushDesc = pushDesc,
                pushExt = pushExt,
                success = success,
                fail = fail
            )
        }

        /**
         * This follows the same pattern as the other option builders. Here four required Strings
         * (toUserId, mediaType, filePath, fileName) are followed by the three optional push
         * fields.
         */
        fun createUTSCarfanImSendMediaOptions(options: UTSJSONObject): CarfanImSendMediaOptions {
            val toUserId = options.get("toUserId") as String
            val mediaType = options.get("mediaType") as String
            val filePath = options.get("filePath") as String
            val fileName = options.get("fileName") as String
            val pushTitle = options.get("pushTitle") as String?
            val pushDesc = options.get("pushDesc") as String?
            val pushExt = options.get("pushExt") as String?
            var success: ((arg0: String, arg1: Number, arg2: String) -> Unit)? = null
            if (options.hasOwnProperty("success") && options.get("success") != null) {
                var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                if (fnJS == null) {
                    // This success wrapper takes three arguments (String, Number, String), unlike
                    // the two-argument success of the text and custom sends. A wrapper cached on
                    // fnJS must match this shape for the cast below.
                    val wrapper: (String, Number, String) -> Unit = { arg0, arg1, arg2 ->
                        (options.get("success") as UTSCallback).invoke(arg0, arg1, arg2)
                    }
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                success = fnJS as (String, Number, String) -> Unit
            }
            var fail: ((arg0: String) -> Unit)? = null
            if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                if (fnJS == null) {
                    val wrapper: (String) -> Unit = { arg0 -> (options.get("fail") as UTSCallback).invoke(arg0) }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fail = fnJS as (String) -> Unit
            }
            return CarfanImSendMediaOptions(
                toUserId = toUserId,
                mediaType = mediaType,
                filePath = filePath,
                fileName = fileName,
                pushTitle = pushTitle,
                pushDesc = pushDesc,
                pushExt = pushExt,
                success = success,
                fail = fail
            )
        }

        /**
         * Requires toUserId and text, and treats the push fields and both callbacks as optional.
         */
        fun createUTSCarfanImSendTextOptions(options: UTSJSONObject): CarfanImSendTextOptions {
            val toUserId = options.get("toUserId") as String
            val text = options.get("text") as String
            val pushTitle = options.get("pushTitle") as String?
            val pushDesc = options.get("pushDesc") as String?
            val pushExt = options.get("pushExt") as String?
            var success: ((arg0: String, arg1: Number) -> Unit)? = null
            if (options.hasOwnProperty("success") && options.get("success") != null) {
                var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                if (fnJS == null) {
                    // The two-argument (String, Number) success shape is shared with the
                    // custom-message builder.
                    val wrapper: (String, Number) -> Unit = { arg0, arg1 ->
                        (options.get("success") as UTSCallback).invoke(arg0, arg1)
                    }
                    fnJS = wrapper
                    (options.get("success") as UTSCallback).fnJS = fnJS
                }
                success = fnJS as (String, Number) -> Unit
            }
            var fail: ((arg0: String) -> Unit)? = null
            if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                if (fnJS == null) {
                    val wrapper: (String) -> Unit = { arg0 -> (options.get("fail") as UTSCallback).invoke(arg0) }
                    fnJS = wrapper
                    (options.get("fail") as UTSCallback).fnJS = fnJS
                }
                fail = fnJS as (String) -> Unit
            }
            return CarfanImSendTextOptions(
                toUserId = toUserId,
                text = text,
                pushTitle = pushTitle,
                pushDesc = pushDesc,
                pushExt = pushExt,
                success = success,
                fail = fail
            )
        }

        /**
         * The bridge can reach none of the module functions until this has run, because the
         * dispatch lambda is only registered here.
         */
        fun registerUTSMethod() {
            // Dispatches bridge calls by method id to the module's functions
            UTSBridge.registerUTSMethod("carfan-im") { methodId, args ->
                when {
                    // numberEquals compares the incoming method id numerically with the literal,
                    // since the id arrives as a Number and not as a fixed Kotlin type.
                    numberEquals(methodId, 0) -> {
                        // Arity is exact: carfanImAvailable takes no arguments. A call with two
                        // arguments throws a UTSError reading "…got 2 parameters" before anything
                        // runs.
                        if (args.size != 0) {
                            throw UTSError("carfanImAvailable parameters length error, got " + args.size + " parameters")
                        }
                        // The function's result becomes the branch value, so it is what the bridge
                        // returns to the JS caller.
                        carfanImAvailable()
                    }
                    numberEquals(methodId, 1) -> {
                        if (args.size != 1) {
                            throw UTSError("carfanImLogin parameters length error, got " + args.size + " parameters")
                        }
                        carfanImLogin(createUTSCarfanImLoginOptions(args[0] as UTSJSONObject))
                        // The explicit Unit makes this branch return nothing to JS, whatever
                        // carfanImLogin returns. The outcome reaches JS through the success or
                        // fail callbacks.
                        Unit
                    }
                    numberEquals(methodId, 2) -> {
                        if (args.size != 0) {
                            throw UTSError("carfanImLoggedIn parameters length error, got " + args.size + " parameters")
                        }
                        // Like id 0, this returns the function's value directly to the caller.
                        carfanImLoggedIn()
                    }
                    numberEquals(methodId, 3) -> {
                        if (args.size != 1) {
                            throw UTSError("carfanImSendText parameters length error, got " + args.size + " parameters")
                        }
                        // The single argument must be a UTSJSONObject, or the cast fails before
                        // the options builder runs.
                        carfanImSendText(createUTSCarfanImSendTextOptions(args[0] as UTSJSONObject))
                        Unit
                    }
                    numberEquals(methodId, 4) -> {
                        if (args.size != 1) {
                            throw UTSError("carfanImSendCustom parameters length error, got " + args.size + " parameters")
                        }
                        carfanImSendCustom(createUTSCarfanImSendCustomOptions(args[0] as UTSJSONObject))
                        Unit
                    }
                    numberEquals(methodId, 5) -> {
                        if (args.size != 1) {
                            throw UTSError("carfanImSendMedia parameters length error, got " + args.size + " parameters")
                        }
                        // The media options go through the three-argument success wrapper built
                        // above.
                        carfanImSendMedia(createUTSCarfanImSendMediaOptions(args[0] as UTSJSONObject))
                        Unit
                    }
                    numberEquals(methodId, 6) -> {
                        if (args.size != 0) {
                            throw UTSError("carfanImStartReceive parameters length error, got " + args.size + " parameters")
                        }
                        // No arguments are passed and nothing is returned, so any effect must show
                        // up through later calls such as id 7.
                        carfanImStartReceive()
                        Unit
                    }
                    numberEquals(methodId, 7) -> {
                        if (args.size != 0) {
                            throw UTSError("carfanImTakeReceived parameters length error, got " + args.size + " parameters")
                        }
                        // This is one of three ids (0, 2, 7) whose result is passed back to JS;
                        // every other branch ends in Unit.
                        carfanImTakeReceived()
                    }
                    numberEquals(methodId, 8) -> {
                        if (args.size != 0) {
                            throw UTSError("carfanImLogout parameters length error, got " + args.size + " parameters")
                        }
                        carfanImLogout()
                        Unit
                    }
                    numberEquals(methodId, 9) -> {
                        if (args.size != 1) {
                            throw UTSError("carfanImSetBadge parameters length error, got " + args.size + " parameters")
                        }
                        // The badge value is passed as a raw Number, with no integer conversion or
                        // range check here.
                        carfanImSetBadge(args[0] as Number)
                        Unit
                    }
                    // Any id without a branch, for example 11, falls to the else branch. That
                    // throws "methodId 11 not found in module carfan-im", using the base-10 text
                    // of the id.
                    numberEquals(methodId, 10) -> {
                        if (args.size != 1) {
                            throw UTSError("carfanImMarkConversationRead parameters length error, got " + args.size + " parameters")
                        }
                        // The one argument is cast straight to String, so passing a non-string
                        // conversation id fails before the function is called.
                        carfanImMarkConversationRead(args[0] as String)
                        Unit
                    }
                    else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module carfan-im")
                }
            }
        }
    }
}
