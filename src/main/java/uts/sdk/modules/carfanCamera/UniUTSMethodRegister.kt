/*
 * Registers the bridge handler for module "carfan-camera". Its only method, id 0, takes a path
 * string and a ratio number and returns the cropped image path from carfanCameraCropToRatio. A
 * different argument count or an unknown id throws UTSError.
 */
package uts.sdk.modules.carfanCamera

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {

    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("carfan-camera", {
                methodId: Number, args: Array<Any?> ->
                return@registerUTSMethod if (numberEquals(methodId, 0)) {
                    if (args.size != 2) {
                        throw UTSError("carfanCameraCropToRatio parameters length error, got " + args.size + " parameters");
                    }
                    carfanCameraCropToRatio(args[0] as String, args[1] as Number)
                } else
                            throw UTSError("methodId " + methodId.toString(10) + " not found in module carfan-camera")
            })
        }
    }

}
