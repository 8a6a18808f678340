/*
 * Registers one dispatcher with UTSBridge under the module name "TencentCloud-Push". The
 * dispatcher maps the numeric method IDs 0 to 15 sent from the JavaScript side onto Kotlin calls.
 * Each branch checks how many arguments arrived, casts the untyped args array to the types the
 * target expects, and turns UTSCallback arguments into Kotlin function values. A branch returns a
 * plain value, true, Unit or a registered class instance. Nothing can be dispatched until
 * registerUTSMethod has run, and an unknown ID or a bad argument count throws UTSError.
 */
package uts.sdk.modules.TencentCloudPush

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
	companion object {
		/**
		 * Placed in the companion object, so it is called on the class without creating an
		 * instance.
		 */
		fun registerUTSMethod() {
			// Callbacks reuse the function cached on the UTSCallback (fnJS), creating and caching one on first use.
			UTSBridge.registerUTSMethod("TencentCloud-Push", fun (methodId: Number, args: Array<Any?>): Any? {
				// The branches test methodId in order, and the first match returns or throws, so
				// no ID reaches two branches.
				if (numberEquals(methodId, 0)) {
					if (args.size != 0) {
						throw UTSError("EVENT.constructor parameters length error, got ${args.size} parameters")
					}
					val instance = EVENT()
					// The new EVENT object goes to UTSBridge, and the handle the bridge gives back
					// is returned to the caller in place of the raw object.
					return UTSBridge.registerJavaScriptClassInstance(instance)
				} else if (numberEquals(methodId, 1)) {
					// IDs 1 to 6 are getter/setter pairs for EVENT.MESSAGE_RECEIVED,
					// MESSAGE_REVOKED and NOTIFICATION_CLICKED. The getters ignore args.
					return EVENT.MESSAGE_RECEIVED
				} else if (numberEquals(methodId, 2)) {
					// Setters assign args[0] cast to String and return true. They do no length
					// check.
					EVENT.MESSAGE_RECEIVED = args[0] as String
					return true
				} else if (numberEquals(methodId, 3)) {
					return EVENT.MESSAGE_REVOKED
				} else if (numberEquals(methodId, 4)) {
					EVENT.MESSAGE_REVOKED = args[0] as String
					return true
				} else if (numberEquals(methodId, 5)) {
					return EVENT.NOTIFICATION_CLICKED
				} else if (numberEquals(methodId, 6)) {
					EVENT.NOTIFICATION_CLICKED = args[0] as String
					return true
				} else if (numberEquals(methodId, 7)) {
					if (args.size != 1) {
						throw UTSError("disablePostNotificationInForeground parameters length error, got ${args.size} parameters")
					}
					disablePostNotificationInForeground(args[0] as Boolean)
					// Methods with no result return Unit, so the bridge always gets a value back.
					return Unit
				} else if (numberEquals(methodId, 8)) {
					// The fourth callback is optional. Three arguments pass null for it, and four
					// arguments pass null too when args[3] is null.
					if (args.size == 3) {
						registerPush(args[0] as Number, args[1] as String, ((args[2] as UTSCallback).fnJS ?: (fun(arg0: String) {
							(args[2] as UTSCallback).invoke(arg0)
						}).also { (args[2] as UTSCallback).fnJS = it }) as (arg0: String) -> Unit, null)
						return Unit
					} else if (args.size == 4) {
						registerPush(args[0] as Number, args[1] as String, ((args[2] as UTSCallback).fnJS ?: (fun(arg0: String) {
							(args[2] as UTSCallback).invoke(arg0)
						}).also { (args[2] as UTSCallback).fnJS = it }) as (arg0: String) -> Unit, if (args[3] != null) ((args[3] as UTSCallback).fnJS ?: (fun(arg0: Number, arg1: String) {
							(args[3] as UTSCallback).invoke(arg0, arg1)
						}).also { (args[3] as UTSCallback).fnJS = it }) as (arg0: Number, arg1: String) -> Unit else null)
						return Unit
					} else {
						throw UTSError("registerPush parameters length error, got ${args.size} parameters")
					}
				} else if (numberEquals(methodId, 9)) {
					if (args.size != 2) {
						throw UTSError("setRegistrationID parameters length error, got ${args.size} parameters")
					}
					// The Kotlin function type built for each callback must match the target's
					// parameter list: none here, one String for ID 10, and (Number, String) for
					// the error callbacks.
					setRegistrationID(args[0] as String, ((args[1] as UTSCallback).fnJS ?: (fun() {
						(args[1] as UTSCallback).invoke()
					}).also { (args[1] as UTSCallback).fnJS = it }) as () -> Unit)
					return Unit
				} else if (numberEquals(methodId, 10)) {
					if (args.size != 1) {
						throw UTSError("getRegistrationID parameters length error, got ${args.size} parameters")
					}
					getRegistrationID(((args[0] as UTSCallback).fnJS ?: (fun(arg0: String) {
						(args[0] as UTSCallback).invoke(arg0)
					}).also { (args[0] as UTSCallback).fnJS = it }) as (arg0: String) -> Unit)
					return Unit
				} else if (numberEquals(methodId, 11)) {
					if (args.size == 1) {
						// Only the error callback is optional, as with registerPush. A null
						// args[0] makes the UTSCallback cast throw.
						unRegisterPush(((args[0] as UTSCallback).fnJS ?: (fun() {
							(args[0] as UTSCallback).invoke()
						}).also { (args[0] as UTSCallback).fnJS = it }) as () -> Unit, null)
						return Unit
					} else if (args.size == 2) {
						unRegisterPush(((args[0] as UTSCallback).fnJS ?: (fun() {
							(args[0] as UTSCallback).invoke()
						}).also { (args[0] as UTSCallback).fnJS = it }) as () -> Unit, if (args[1] != null) ((args[1] as UTSCallback).fnJS ?: (fun(arg0: Number, arg1: String) {
							(args[1] as UTSCallback).invoke(arg0, arg1)
						}).also { (args[1] as UTSCallback).fnJS = it }) as (arg0: Number, arg1: String) -> Unit else null)
						return Unit
					} else {
						throw UTSError("unRegisterPush parameters length error, got ${args.size} parameters")
					}
				} else if (numberEquals(methodId, 12)) {
					if (args.size != 2) {
						throw UTSError("createNotificationChannel parameters length error, got ${args.size} parameters")
					}
					// The options object is cast to non-null Any, so a null first argument throws
					// at the cast.
					createNotificationChannel(args[0] as Any, ((args[1] as UTSCallback).fnJS ?: (fun(arg0: String) {
						(args[1] as UTSCallback).invoke(arg0)
					}).also { (args[1] as UTSCallback).fnJS = it }) as (arg0: String) -> Unit)
					return Unit
				} else if (numberEquals(methodId, 13)) {
					if (args.size != 1) {
						throw UTSError("getNotificationExtInfo parameters length error, got ${args.size} parameters")
					}
					getNotificationExtInfo(((args[0] as UTSCallback).fnJS ?: (fun(arg0: String) {
						(args[0] as UTSCallback).invoke(arg0)
					}).also { (args[0] as UTSCallback).fnJS = it }) as (arg0: String) -> Unit)
					return Unit
				} else if (numberEquals(methodId, 14)) {
					if (args.size != 2) {
						throw UTSError("addPushListener parameters length error, got ${args.size} parameters")
					}
					addPushListener(args[0] as String, ((args[1] as UTSCallback).fnJS ?: (fun(arg0: Any) {
						(args[1] as UTSCallback).invoke(arg0)
					}).also { (args[1] as UTSCallback).fnJS = it }) as (arg0: Any) -> Unit)
					return Unit
				} else if (numberEquals(methodId, 15)) {
					if (args.size == 1) {
						// With one argument no listener is passed. With two, a null second
						// argument also passes null.
						removePushListener(args[0] as String, null)
						return Unit
					} else if (args.size == 2) {
						removePushListener(args[0] as String, if (args[1] != null) ((args[1] as UTSCallback).fnJS ?: (fun(arg0: Any) {
							(args[1] as UTSCallback).invoke(arg0)
						}).also { (args[1] as UTSCallback).fnJS = it }) as (arg0: Any) -> Unit else null)
						return Unit
					} else {
						throw UTSError("removePushListener parameters length error, got ${args.size} parameters")
					}
				} else {
					// The ID is printed in base 10. For example, methodId 16 gives "methodId 16
					// not found in module TencentCloud-Push".
					throw UTSError("methodId ${methodId.toString(10)} not found in module TencentCloud-Push")
				}
			})
		}
	}
}
