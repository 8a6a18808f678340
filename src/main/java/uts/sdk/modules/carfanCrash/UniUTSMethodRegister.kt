package uts.sdk.modules.carfanCrash

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Routes bridge calls for module "carfan-crash" by numeric method id; ids 0 to 5 each map to
 * exactly one function.
 */
public open class UniUTSMethodRegister {
    companion object {
        public fun registerUTSMethod() {
            // Each branch checks the argument count before reading params, so a wrong count throws
            // UTSError instead of an index error.
            UTSBridge.registerUTSMethod("carfan-crash", fun(num: Number, params: Array<Any?>): Any? {
            var paramsSize = 0
            if (numberEquals(num, 0)) {
                    paramsSize = 0
                    if (params.size != paramsSize) {
                        throw UTSError("crashInstall parameters length error, got " + params.size + " parameters")
                    }
                    return crashInstall()
                } else if (numberEquals(num, 1)) {
                    paramsSize = 3
                    if (params.size != paramsSize) {
                        throw UTSError("crashNote parameters length error, got " + params.size + " parameters")
                    }
                    // Arguments are positional; a value of the wrong type fails the cast with
                    // ClassCastException, not UTSError.
                    return crashNote(
                        params[0] as Number,
                        params[1] as String,
                        params[2] as String
                    )
                } else if (numberEquals(num, 2)) {
                    paramsSize = 0
                    if (params.size != paramsSize) {
                        throw UTSError("crashTakeDump parameters length error, got " + params.size + " parameters")
                    }
                    return crashTakeDump()
                } else if (numberEquals(num, 3)) {
                    paramsSize = 0
                    if (params.size != paramsSize) {
                        throw UTSError("crashClearBreadcrumbs parameters length error, got " + params.size + " parameters")
                    }
                    return crashClearBreadcrumbs()
                } else if (numberEquals(num, 4)) {
                    paramsSize = 0
                    if (params.size != paramsSize) {
                        throw UTSError("crashSelfTest parameters length error, got " + params.size + " parameters")
                    }
                    return crashSelfTest()
                } else if (numberEquals(num, 5)) {
                    paramsSize = 0
                    if (params.size != paramsSize) {
                        throw UTSError("crashNetworkType parameters length error, got " + params.size + " parameters")
                    }
                    return crashNetworkType()
                }
            // Any id outside 0 to 5 ends here, e.g. id 6 gives "methodId 6 not found in module
            // carfan-crash".
            throw UTSError("methodId " + num.toString(10) + " not found in module carfan-crash")
        })
        }
    }
}
