/*
 * Routes TRTC room events to the pending join callbacks and to the video helpers.
 */
package uts.sdk.modules.carfanTrtc

import android.os.Bundle

import com.tencent.trtc.TRTCCloudListener

// TRTC 回调：进房结果、出错与远端画面可用性变化。
open class CarfanTrtcListener : TRTCCloudListener() {

	// 进房结果：>0 为进房耗时（ms，成功），<0 为错误码。
	// 进房成功后开启本地音频（startLocalAudio(2)）。
	override fun onEnterRoom(result : Long) {
		// A positive result means the room was entered. Each handler copies the pending callbacks
		// into locals and clears them before calling, so a join is answered at most once.
		if (result > 0L) {
			val success = pendingSuccess;
			val fail = pendingFail;
			pendingSuccess = null;
			pendingFail = null;
			// If starting audio or the joined hook throws, only fail runs and success is skipped.
			try {
				trtc?.startLocalAudio(2);
				carfanVideoOnJoined();
			} catch (err : Throwable) {
				fail?.invoke("起通话组件失败，请重试");
				return;
			}
			success?.invoke();
		} else {
			val fail = pendingFail;
			pendingSuccess = null;
			pendingFail = null;
			fail?.invoke("接通失败（TRTC " + result + "），请重试");
		}
	}

	// 进房前 / 通话中出错。
	override fun onError(errCode : Int, errMsg : String, extraInfo : Bundle) {
		val fail = pendingFail;
		pendingSuccess = null;
		pendingFail = null;
		fail?.invoke("通话出错（TRTC " + errCode + "），请重试");
	}

	// 远端画面可用性变化，交给 carfanVideoOnUserAvailable 处理。
	override fun onUserVideoAvailable(userId : String, available : Boolean) {
		carfanVideoOnUserAvailable(userId, available);
	}
}
