/*
 * Carries the TRTC room-join parameters. Video defaults to false, and success and fail are
 * optional callbacks, with fail getting a message.
 */
package uts.sdk.modules.carfanTrtc

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CarfanTrtcJoinOptions(
	@JsonNotNull
	open var sdkAppId : Number,
	@JsonNotNull
	open var userId : String,
	@JsonNotNull
	open var userSig : String,
	@JsonNotNull
	open var roomId : Number,
	@JsonNotNull
	open var video : Boolean = false,
	open var success : (() -> Unit)? = null,
	open var fail : ((message : String) -> Unit)? = null
) : UTSObject()
