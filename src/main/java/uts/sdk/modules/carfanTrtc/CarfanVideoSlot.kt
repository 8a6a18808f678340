package uts.sdk.modules.carfanTrtc

import com.tencent.rtmp.ui.TXCloudVideoView

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 模块持有的视频靶位：id、模式与原生视图
open class CarfanVideoSlot(
	@JsonNotNull
	open var id : String,
	@JsonNotNull
	open var mode : String,
	@JsonNotNull
	open var view : TXCloudVideoView
) : UTSObject()
