/*
 * Holds a kind, an x/y position, a w/h size, a duration text, a peer name and a peer char, all
 * marked JsonNotNull.
 */
package uts.sdk.modules.carfanTrtc

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CarfanTrtcMiniOptions(
	@JsonNotNull
	open var kind : String,
	@JsonNotNull
	open var x : Number,
	@JsonNotNull
	open var y : Number,
	@JsonNotNull
	open var w : Number,
	@JsonNotNull
	open var h : Number,
	@JsonNotNull
	open var durationText : String,
	@JsonNotNull
	open var peerName : String,
	@JsonNotNull
	open var peerChar : String
) : UTSObject()
