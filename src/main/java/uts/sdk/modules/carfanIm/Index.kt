/*
 * Wraps the CarfanImNative calls in callback-style functions: each async operation starts a native
 * call, then polls a native result string every IM_POLL_INTERVAL_MS with setTimeout until it is
 * non-empty or the try limit is reached. Login state lives in module-level variables.
 * loggedInUserId is set only when a login poll sees "ok", and the send functions refuse to start
 * while it is empty. loginSeq ties each login poll to its request, so a later login or logout
 * stops an older poll. Send results are keyed by a string sequence number, so each send reads and
 * clears only its own slot.
 */
package uts.sdk.modules.carfanIm

import io.dcloud.uts.compareTo
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.substring
import io.dcloud.uts.toString

/**
 * Each poll waits this long. With IM_POLL_MAX_TRIES of 100, a login or text send gives up after
 * 101 reads, about 15 seconds.
 */
val IM_POLL_INTERVAL_MS: Number = 150;
val IM_POLL_MAX_TRIES: Number = 100;
val IM_MEDIA_POLL_MAX_TRIES: Number = 300;
val IM_ERR_PLUGIN: String = "ERR_IM_PLUGIN";
val IM_ERR_INIT: String = "ERR_IM_INIT";
val IM_ERR_TIMEOUT: String = "ERR_IM_TIMEOUT";
val IM_ERR_NOT_LOGIN: String = "ERR_IM_NOT_LOGIN";
val IM_SDK_ERR_PREFIX: String = "ERR:";
val IM_SEND_OK_PREFIX: String = "ok:";
val IM_MEDIA_OK: String = "ok";
val IM_STATUS_LOGOUT: String = "logout";

// 当前已登录的 userId
var loggedInUserId: String = "";
/**
 * Every login and logout bumps this. A login poll keeps running only while its captured value
 * still equals it.
 */
var loginSeq: Number = 0;
/**
 * Text and custom sends share this counter, so their result keys never collide. Media sends use
 * their own counter and their own native result calls.
 */
var sendSeq: Number = 0;
var sendMediaSeq: Number = 0;

var pendingLoginOk: (() -> Unit)? = null;
var pendingLoginFail: ((reason: String) -> Unit)? = null;
/**
 * Once initSDK returns true it is not called again, until a thrown error in carfanImLogin resets
 * this to false.
 */
var sdkReady: Boolean = false;

// 'ERR:xxx' -> 'xxx'；非错误前缀则原样返回
fun reasonOf(raw: String): String {
	// The length check is strict, so a bare "ERR:" is returned unchanged. For example, "ERR:busy"
	// gives "busy".
	if (raw.length > IM_SDK_ERR_PREFIX.length && raw.substring(0, IM_SDK_ERR_PREFIX.length) == IM_SDK_ERR_PREFIX) {
		return raw.substring(IM_SDK_ERR_PREFIX.length);
	}
	return raw;
}

val carfanImAvailable: () -> Boolean = { true };

/**
 * 初始化 + 登录（幂等，同 userId 已登录则直接回调 success，不重复 initSDK/login）。
 * 先 initSDK，失败则回调 ERR_IM_INIT。
 * 登录异步：resetLoginResult 清态 → 发起 login → 定时轮询 loginResultText。
 */
val carfanImLogin: (CarfanImLoginOptions) -> Unit = fun(options: CarfanImLoginOptions) {
	// The early return needs all three conditions: a cached id, the same id, and a native status
	// other than "logout". Otherwise a full login runs.
	if (loggedInUserId.length > 0 && loggedInUserId == options.userId && carfanImLoggedIn()) {
		if (options.success != null) { options.success!!(); }
		return;
	}
	try {
		if (!sdkReady) {
			// sdkAppId goes through toInt, so any fraction is dropped before initSDK sees it.
			sdkReady = CarfanImNative.initSDK(options.sdkAppId.toInt());
		}
		if (!sdkReady) {
			if (options.fail != null) { options.fail!!(IM_ERR_INIT); }
			return;
		}
		// 切换账号：先退出当前会话并清态
		if (loggedInUserId.length > 0) {
			// Only the native session is closed here. The loginSeq bump below is what stops any
			// earlier poll still running.
			CarfanImNative.logout();
			loggedInUserId = "";
		}
		// Callbacks live in shared state, so a newer login or a logout drops these without calling
		// them (both bump loginSeq, which stops the poll).
		pendingLoginOk = options.success;
		pendingLoginFail = options.fail;
		// The stored result is reset before login, so the first poll cannot read a result left by
		// a previous login.
		CarfanImNative.resetLoginResult();
		// The sequence is taken after the reset and before login, so the poll started below
		// matches this request only.
		loginSeq = loginSeq + 1;
		val seq = loginSeq;
		CarfanImNative.login(options.userId, options.userSig);
		pollLoginResult(seq, options.userId, 0);
	} catch (e: Throwable) {
		// Clearing sdkReady makes the next login call initSDK again.
		sdkReady = false;
		if (options.fail != null) { options.fail!!(IM_ERR_PLUGIN); }
	}
};

/**
 * 查询真实登录态：缓存已登录 且 loginStatusText 非 'logout'。
 * 状态查询自身异常按未登录处理，返回 false。
 */
val carfanImLoggedIn: () -> Boolean = fun(): Boolean {
	if (loggedInUserId.length == 0) { return false; }
	try {
		return CarfanImNative.loginStatusText() != IM_STATUS_LOGOUT;
	} catch (e: Throwable) {
		return false;
	}
};

/**
 * Gives up when a newer login has started or carfanImLogout has run; a login with no callbacks
 * still polls, so its userId is cached on "ok".
 */
fun pollLoginResult(seq: Number, userId: String, tries: Number) {
	// 已被新的登录请求取代或已退出则不再轮询
	if (!numberEquals(seq, loginSeq)) { return; }
	// An empty string means there is no result yet. "ok" means success, and any other text is a
	// failure reason.
	val r = CarfanImNative.loginResultText();
	if (r == "ok") {
		// Both pending callbacks are cleared before the chosen one runs, so each login reports at
		// most once.
		val ok = pendingLoginOk;
		pendingLoginOk = null;
		pendingLoginFail = null;
		// The userId is cached only here, and this is what lets the send functions proceed.
		loggedInUserId = userId;
		if (ok != null) { ok(); }
		return;
	}
	if (r.length > 0) {
		val fail = pendingLoginFail;
		pendingLoginOk = null;
		pendingLoginFail = null;
		if (fail != null) { fail(reasonOf(r)); }
		return;
	}
	// Because tries starts at 0, the timeout fires on the 101st empty read.
	if (tries >= IM_POLL_MAX_TRIES) {
		val fail = pendingLoginFail;
		pendingLoginOk = null;
		pendingLoginFail = null;
		if (fail != null) { fail(IM_ERR_TIMEOUT); }
		return;
	}
	setTimeout({
		pollLoginResult(seq, userId, tries + 1);
	}, IM_POLL_INTERVAL_MS);
}

/**
 * 发送文本消息。
 * 调用 sendText 后轮询 sendResultText 取 'ok:msgId|timestamp' 或 'ERR:reason'。
 * 未登录直接报 ERR_IM_NOT_LOGIN，不发起底层调用。
 */
val carfanImSendText: (CarfanImSendTextOptions) -> Unit = fun(options: CarfanImSendTextOptions) {
	if (loggedInUserId.length == 0) {
		if (options.fail != null) { options.fail!!(IM_ERR_NOT_LOGIN); }
		return;
	}
	try {
		sendSeq = sendSeq + 1;
		// The decimal string of the counter, for example "3" for the third send, is the key for
		// sendResultText and clearSendResult.
		val seq = sendSeq.toString(10);
		CarfanImNative.sendText(options.toUserId, options.text, seq, options.pushTitle ?: "", options.pushDesc ?: "", options.pushExt ?: "");
		pollSendResult(seq, { msgId: String, timestamp: Number ->
			if (options.success != null) { options.success!!(msgId, timestamp); }
		}, { reason: String ->
			if (options.fail != null) { options.fail!!(reason); }
		}, 0);
	} catch (e: Throwable) {
		if (options.fail != null) { options.fail!!(IM_ERR_PLUGIN); }
	}
};

fun pollSendResult(seq: String, onOk: (msgId: String, timestamp: Number) -> Unit, onFail: (reason: String) -> Unit, tries: Number) {
	// Unlike login polling, there is no sequence check here. A send poll keeps running after
	// logout until its result arrives or it times out.
	val r = CarfanImNative.sendResultText(seq);
	if (r.length > 0) {
		// The slot is cleared as soon as any result is seen, before parsing, so success and
		// failure both free it.
		CarfanImNative.clearSendResult(seq);
		if (r.length > IM_SEND_OK_PREFIX.length && r.substring(0, IM_SEND_OK_PREFIX.length) == IM_SEND_OK_PREFIX) {
			// 'ok:msgId|timestamp' -> msgId / timestamp
			val body = r.substring(IM_SEND_OK_PREFIX.length);
			// Using the last "|" keeps any earlier "|" inside the id. For example, "ok:a|b|42"
			// gives msgId "a|b" and timestamp 42.
			val cut = body.lastIndexOf("|");
			// A cut of 0 (leading "|") or -1 (no "|") keeps the whole body as msgId, with
			// timestamp 0.
			val msgId = if (cut > 0) body.substring(0, cut) else body;
			val tsStr = if (cut > 0) body.substring(cut + 1) else "";
			// A timestamp that parses to NaN or is not positive is reported as 0 by the check
			// below.
			val ts: Number = if (tsStr.length > 0) parseInt(tsStr) else 0;
			onOk(msgId, if (ts > 0) ts else 0);
		} else {
			onFail(reasonOf(r));
		}
		return;
	}
	// 超过轮询上限按超时失败
	if (tries >= IM_POLL_MAX_TRIES) {
		CarfanImNative.clearSendResult(seq);
		onFail(IM_ERR_TIMEOUT);
		return;
	}
	setTimeout({
		pollSendResult(seq, onOk, onFail, tries + 1);
	}, IM_POLL_INTERVAL_MS);
}

/**
 * 发送自定义消息。
 * 走与文本同一套 sendResult 轮询，结果同为 ok:msgId|timestamp / ERR:reason。
 */
val carfanImSendCustom: (CarfanImSendCustomOptions) -> Unit = fun(options: CarfanImSendCustomOptions) {
	if (loggedInUserId.length == 0) {
		if (options.fail != null) { options.fail!!(IM_ERR_NOT_LOGIN); }
		return;
	}
	try {
		sendSeq = sendSeq + 1;
		val seq = sendSeq.toString(10);
		// This uses the same key space and polling as text sends, so the callbacks receive the
		// same shapes.
		CarfanImNative.sendCustom(options.toUserId, options.data, options.desc, seq, options.pushTitle ?: "", options.pushDesc ?: "", options.pushExt ?: "");
		pollSendResult(seq, { msgId: String, timestamp: Number ->
			if (options.success != null) { options.success!!(msgId, timestamp); }
		}, { reason: String ->
			if (options.fail != null) { options.fail!!(reason); }
		}, 0);
	} catch (e: Throwable) {
		if (options.fail != null) { options.fail!!(IM_ERR_PLUGIN); }
	}
};

/**
 * 发送图片/文件消息。
 * 轮询 sendMediaResultText 取 'ok' / 'ERR:reason'，成功后读 msgKey / timestamp / fileUrl。
 */
val carfanImSendMedia: (CarfanImSendMediaOptions) -> Unit = fun(options: CarfanImSendMediaOptions) {
	if (loggedInUserId.length == 0) {
		if (options.fail != null) { options.fail!!(IM_ERR_NOT_LOGIN); }
		return;
	}
	try {
		sendMediaSeq = sendMediaSeq + 1;
		val seq = sendMediaSeq.toString(10);
		CarfanImNative.sendMedia(options.toUserId, options.mediaType, options.filePath, options.fileName, seq, options.pushTitle ?: "", options.pushDesc ?: "", options.pushExt ?: "");
		// The whole options object is passed so the poll can call the three-argument success
		// directly.
		pollSendMediaResult(seq, options, 0);
	} catch (e: Throwable) {
		if (options.fail != null) { options.fail!!(IM_ERR_PLUGIN); }
	}
};

fun pollSendMediaResult(seq: String, options: CarfanImSendMediaOptions, tries: Number) {
	val r = CarfanImNative.sendMediaResultText(seq);
	if (r.length > 0) {
		// Key, time and URL are read for every result, failed or not, and before the slot is
		// cleared.
		val msgKey = CarfanImNative.sendMediaKeyText(seq);
		val timestamp = CarfanImNative.sendMediaTimeText(seq);
		val fileUrl = CarfanImNative.sendMediaUrlText(seq);
		CarfanImNative.clearSendMediaResult(seq);
		// Success here is an exact match with "ok". Text sends instead expect the "ok:" prefix
		// followed by a payload.
		if (r == IM_MEDIA_OK) {
			val ts: Number = if (timestamp.length > 0) parseInt(timestamp) else 0;
			if (options.success != null) { options.success!!(msgKey, if (ts > 0) ts else 0, fileUrl); }
		} else {
			if (options.fail != null) { options.fail!!(reasonOf(r)); }
		}
		return;
	}
	// 媒体发送使用更长的轮询窗口（约 45s）。
	if (tries >= IM_MEDIA_POLL_MAX_TRIES) {
		CarfanImNative.clearSendMediaResult(seq);
		if (options.fail != null) { options.fail!!(IM_ERR_TIMEOUT); }
		return;
	}
	setTimeout({
		pollSendMediaResult(seq, options, tries + 1);
	}, IM_POLL_INTERVAL_MS);
}

/**
 * 注册实时消息监听，收到的消息由 takeReceived 轮询取出。
 * 异常时静默忽略。
 */
val carfanImStartReceive: () -> Unit = {
	try { CarfanImNative.startReceive(); } catch (e: Throwable) { }
};

/**
 * 取出收到的消息；异常时返回空串。
 */
val carfanImTakeReceived: () -> String = fun(): String {
	// The empty string stands for both "nothing received" and "native call failed", so the return
	// value cannot tell these cases apart.
	try { return CarfanImNative.takeReceived(); } catch (e: Throwable) { return ""; }
};

/**
 * 退出登录：清缓存态，并 logout 当前 SDK 会话。
 */
val carfanImLogout: () -> Unit = {
	loggedInUserId = "";
	loginSeq = loginSeq + 1;
	pendingLoginOk = null;
	pendingLoginFail = null;
	try {
		// Cached state is cleared before this call, so even if logout throws, the send functions
		// refuse. The loginSeq bump above stops any login poll in flight and drops its callbacks
		// uncalled.
		CarfanImNative.logout();
	} catch (e: Throwable) { }
};

/**
 * 设置角标，异常时忽略。
 */
val carfanImSetBadge: (Number) -> Unit = { count: Number ->
	try {
		// count is truncated to Int before it is passed.
		CarfanImNative.setBadge(count.toInt());
	} catch (e: Throwable) { }
};

/**
 * 将会话标记为已读，异常时忽略。
 */
val carfanImMarkConversationRead: (String) -> Unit = { conv: String ->
	try {
		// conv is passed through unchanged. Nothing checks that it is non-empty.
		CarfanImNative.markConversationRead(conv);
	} catch (e: Throwable) { }
};
