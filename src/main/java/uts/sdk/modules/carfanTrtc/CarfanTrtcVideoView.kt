/*
 * Backs a native video component. The constructor creates a TXCloudVideoView, binds it to the
 * element and registers it with the drawing helper under a unique id. Destroy unbinds that same id
 * and drops the view.
 */
package uts.sdk.modules.carfanTrtc

import com.tencent.rtmp.ui.TXCloudVideoView

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.plus
import io.dcloud.uts.toString

// 视频 component 的原生端：创建 TXCloudVideoView 作为 component 原生视图。
open class CarfanTrtcVideoView {
	open lateinit var `$element` : UniNativeViewElement;
	open lateinit var id : String;
	open lateinit var mode : String;
	open var view : TXCloudVideoView? = null;

	constructor(element : UniNativeViewElement, mode : String) {
		this.`$element` = element;
		this.mode = mode;
		// 每个视图分配自增的 id
		viewSeq = viewSeq + 1;
		// The shared counter is incremented first, so views get ids like "trtcview-1", then
		// "trtcview-2".
		this.id = "trtcview-" + viewSeq.toString(10);
		val view = TXCloudVideoView(UTSAndroid.getAppContext());
		view.setClickable(false);
		this.view = view;
		// bindAndroidView 绑定原生 View 到 component
		element.bindAndroidView(view);
		// 把绘制目标绑到该原生视图
		carfanVideoBindView(view, mode, id);
	}

	// 组件销毁时解绑画面并释放视图引用
	open fun destroy() {
		carfanVideoUnbindView(id);
		this.view = null;
	}
}
