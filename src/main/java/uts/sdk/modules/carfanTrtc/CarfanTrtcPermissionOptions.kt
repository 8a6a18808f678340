/*
 * Holds permission options: a video flag that defaults to false, plus optional success and fail
 * callbacks.
 */
package uts.sdk.modules.carfanTrtc

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CarfanTrtcPermissionOptions(
	@JsonNotNull
	open var video : Boolean = false,
	open var success : (() -> Unit)? = null,
	open var fail : ((message : String) -> Unit)? = null
) : UTSObject()
