/*
 * Registers the carfan-open-url module with the UTS bridge. Method id 0 with exactly one argument
 * goes to carfanOpenUrl, and its Boolean is returned. Any other id or argument count throws
 * UTSError.
 */
package uts.sdk.modules.carfanOpenUrl

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

// deeplink：尝试用系统意图打开 url。Android 端返回 true/false 表示是否成功跳转。
open class UniUTSMethodRegister {

	companion object {
		fun registerUTSMethod() : Unit {
			UTSBridge.registerUTSMethod("carfan-open-url", fun(methodId : Number, args : Array<Any?>) : Any? {
				if (!numberEquals(methodId, 0)) throw UTSError("methodId " + methodId.toString(10) + " not found in module carfan-open-url");
				if (args.size != 1) throw UTSError("carfanOpenUrl parameters length error, got " + args.size + " parameters");
				return carfanOpenUrl(
					args[0] as String
				);
			});
		}
	}
}
