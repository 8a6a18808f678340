/*
 * Registers one bridge handler under the module name "carfan-crash" that routes numeric method ids
 * to six functions: 0 crashInstall, 1 crashNote, 2 crashTakeDump, 3 crashClearBreadcrumbs, 4
 * crashSelfTest, 5 crashNetworkType. The handler checks the argument count, unpacks the arguments,
 * calls the matching function and returns its result. Nothing is routed until registerUTSMethod
 * has run.
 */
package uts.sdk.modules.carfanCrash

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

public open class UniUTSMethodRegister {
    companion object {
        public fun registerUTSMethod() {
            // Each branch checks the argument count before reading args, so a wrong count throws
            // UTSError instead of an index error.
            UTSBridge.registerUTSMethod("carfan-crash", fun(methodId: Number, args: Array<Any?>): Any? {
            // Ids are compared with numberEquals rather than ==, because boxed numbers of
            // different classes, such as an Int 0 and a Double 0.0, are not equal under Kotlin's
            // ==.
            if (numberEquals(methodId, 0)) {
                    if (args.size != 0) {
                        throw UTSError("crashInstall parameters length error, got " + args.size + " parameters")
                    }
                    return crashInstall()
                } else if (numberEquals(methodId, 1)) {
                    if (args.size != 3) {
                        throw UTSError("crashNote parameters length error, got " + args.size + " parameters")
                    }
                    // Only crashNote takes arguments, in the order Number, String, String; these
                    // casts throw something other than UTSError when an element has another type
                    // or is null, e.g. a String at index 0.
                    return crashNote(
                        args[0] as Number,
                        args[1] as String,
                        args[2] as String
                    )
                } else if (numberEquals(methodId, 2)) {
                    if (args.size != 0) {
                        throw UTSError("crashTakeDump parameters length error, got " + args.size + " parameters")
                    }
                    return crashTakeDump()
                } else if (numberEquals(methodId, 3)) {
                    if (args.size != 0) {
                        throw UTSError("crashClearBreadcrumbs parameters length error, got " + args.size + " parameters")
                    }
                    return crashClearBreadcrumbs()
                } else if (numberEquals(methodId, 4)) {
                    if (args.size != 0) {
                        throw UTSError("crashSelfTest parameters length error, got " + args.size + " parameters")
                    }
                    return crashSelfTest()
                } else if (numberEquals(methodId, 5)) {
                    if (args.size != 0) {
                        throw UTSError("crashNetworkType parameters length error, got " + args.size + " parameters")
                    }
                    return crashNetworkType()
                }
            // Reached only when no branch matched, so any id outside 0 to 5, such as 6, ends here.
            throw UTSError("methodId " + methodId.toString(10) + " not found in module carfan-crash")
        })
        }
    }
}
