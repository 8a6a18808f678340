/*
 * Wraps the Tencent IM V2 SDK's callback-driven C2C messaging in a polling interface: every public
 * call returns at once, and its outcome is written into shared state that the front end reads
 * later. Login writes loginResult, text and custom sends write sendResults, and media sends write
 * the sendMedia* tables, all keyed by a caller-supplied seq. Incoming messages become JSON strings
 * in a bounded queue that takeReceived drains. Result strings use "" for pending, "ok..." for
 * success and "ERR:code|desc" for failure. A caller polls a seq until it is non-empty and then
 * clears it, because nothing else removes entries.
 */
package uts.sdk.modules.carfanIm

import android.util.Log

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.dcloud.uts.UTSAndroid

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * 腾讯云 IM SDK V2 纯 Native（无 UI）封装。
 *
 * - 仅 C2C 直发。
 * - 接收统一转换为 JSON 字符串队列，前端 JS 轮询消费。
 * - 发送结果写入结果表，前端轮询。
 */
object CarfanImNative {
	/**
	 * Holds the SDK init call's return value, so a failed or context-less attempt leaves it false
	 * and can be retried.
	 */
	private var inited: Boolean = false
	/**
	 * Guards startReceive so the message listener is added only once; nothing here resets it.
	 */
	private var receiveStarted: Boolean = false
	/**
	 * Holds "" while a login is pending or after a reset, then "ok" or "ERR:code|desc" from the
	 * login callback.
	 */
	private var loginResult: String = ""
	/**
	 * Maps seq to "" (pending), "ok:msgKey|seconds" or "ERR:code|desc" for text and custom sends.
	 */
	private val sendResults = ConcurrentHashMap<String, String>()
	// 多媒体发送结果(seq -> ok | ERR:code|desc),前端轮询;拿到 key/时间后回填
	private val sendMediaResults = ConcurrentHashMap<String, String>()
	// 多媒体回填：key(用作 msgKey)/时间戳/媒体 URL
	private val sendMediaKeys = ConcurrentHashMap<String, String>()
	private val sendMediaTimes = ConcurrentHashMap<String, String>()
	private val sendMediaUrls = ConcurrentHashMap<String, String>()
	/**
	 * writeMediaOk and clearSendMediaResult both hold this lock, so the four media maps for one
	 * seq are filled or emptied together.
	 */
	private val mediaLock = Any()
	/**
	 * Holds incoming messages as JSON strings, oldest first; SDK callbacks write to it and the
	 * front end polls it.
	 */
	private val received = ConcurrentLinkedQueue<String>()
	/**
	 * Caps the queue; any extra message evicts the oldest one.
	 */
	private val maxReceived = 200

	// 通用推送入队，字段
	// fromUserId/peerUserId/msgType/text/cdnUrl/fileName/fileSize/customData/customDesc/msgTime/msgKey
	private fun push(
		msg: V2TIMMessage,
		msgType: String,
		text: String,
		cdnUrl: String,
		fileName: String,
		fileSize: Int,
		customData: String = "",
		customDesc: String = ""
	) {
		// A timestamp above 10^12 is treated as milliseconds and divided, so 1234567890123 becomes
		// 1234567890, while 1234567890 stays as it is. After adding, the oldest entries are polled
		// until at most maxReceived remain, so the 201st message pushes out the first. Negative
		// sizes are written as 0.
		val ts = msg.timestamp.toLong()
		val msgTime = if (ts > 1000000000000L) (ts / 1000L) else ts
		val js = JSONObject()
		js.put("msgKey", msg.msgID ?: "")
		js.put("msgTime", msgTime)
		js.put("fromUserId", msg.sender ?: "")
		js.put("peerUserId", msg.userID ?: "")
		js.put("msgType", msgType)
		js.put("text", text)
		js.put("cdnUrl", cdnUrl)
		js.put("fileName", fileName)
		js.put("fileSize", if (fileSize > 0) fileSize else 0)
		js.put("customData", customData)
		js.put("customDesc", customDesc)
		received.add(js.toString())
		while (received.size > maxReceived) {
			received.poll()
		}
	}

	/**
	 * Only logs connection failure, kick-off and signature expiry; none of these change
	 * loginResult or any other state here.
	 */
	private val sdkListener = object : V2TIMSDKListener() {
		override fun onConnectFailed(code: Int, err: String?) {
			Log.e("carfan-im", "connect failed code=" + code + " err=" + (err ?: ""))
		}

		override fun onKickedOffline() {
			Log.e("carfan-im", "kicked offline (同一账号在其它端登录)")
		}

		override fun onUserSigExpired() {
			Log.e("carfan-im", "usersig expired")
		}
	}

	// 初始化 SDK（幂等）
	fun initSDK(sdkAppID: Int): Boolean {
		// Once a success has been recorded, repeat calls return true without initialising again.
		if (inited) return true
		val ctx = UTSAndroid.getAppContext()
		if (ctx == null) return false
		val config = V2TIMSDKConfig()
		inited = V2TIMManager.getInstance().initSDK(ctx, sdkAppID, config, sdkListener)
		return inited
	}

	// 登录（结果写入 loginResult，前端轮询）
	fun resetLoginResult() {
		// Lets the front end clear a previous outcome before it starts polling again.
		loginResult = ""
	}
	fun loginResultText(): String {
		return loginResult
	}

	// 查询当前 IM 登录态："logined" | "logining" | "logout"
	fun loginStatusText(): String {
		return when (V2TIMManager.getInstance().loginStatus) {
			V2TIMManager.V2TIM_STATUS_LOGINED -> "logined"
			V2TIMManager.V2TIM_STATUS_LOGINING -> "logining"
			else -> "logout"
		}
	}

	/**
	 * Cleared first so a poll cannot see the previous attempt's result; the callback overwrites it
	 * later.
	 */
	fun login(userID: String, userSig: String) {
		loginResult = ""
		V2TIMManager.getInstance().login(userID, userSig, object : V2TIMCallback {
			override fun onSuccess() {
				loginResult = "ok"
			}
			override fun onError(code: Int, desc: String?) {
				loginResult = "ERR:" + code + "|" + (desc ?: "")
			}
		})
	}

	/**
	 * Pending incoming messages are dropped before logging out, so the next session does not
	 * receive them; the send result tables are left as they are.
	 */
	fun logout() {
		received.clear()
		V2TIMManager.getInstance().logout(null)
	}

	// 注册全局接收监听（仅一次）
	fun startReceive() {
		// Each new message goes to enqueueReceived, which may push it asynchronously for media
		// types.
		if (receiveStarted) return
		V2TIMManager.getMessageManager().addAdvancedMsgListener(object : V2TIMAdvancedMsgListener() {
			override fun onRecvNewMessage(msg: V2TIMMessage) {
				enqueueReceived(msg)
			}
		})
		receiveStarted = true
	}

	// 取一条已收消息 JSON（前端轮询）
	fun takeReceived(): String {
		// Returns "" when the queue is empty, so the caller treats "" as "nothing yet".
		return received.poll() ?: ""
	}

	// 把一条 V2TIMMessage 转成 JSON 放入队列；媒体类先查 URL 再入队。
	private fun enqueueReceived(msg: V2TIMMessage) {
		// Text, custom and image records are pushed at once. Video, sound and file records are
		// pushed only from the URL callback, so they can reach the queue after later messages. A
		// URL lookup error still pushes the record with an empty cdnUrl. Other element types are
		// ignored, and any exception drops just this message.
		try {
			when (msg.elemType) {
				V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
					val text = msg.textElem?.text ?: ""
					push(msg, "text", text, "", "", 0)
				}
				V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
					val data = msg.customElem?.data
					val cd = if (data != null) String(data, Charsets.UTF_8) else ""
					val desc = msg.customElem?.description ?: ""
					// Custom messages are delivered as msgType "text". They show the description
					// when there is one, else the UTF-8 decoded data, and both are also kept raw.
					val text = if (desc.length > 0) desc else cd
					push(msg, "text", text, "", "", 0, cd, desc)
				}
				V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
					val list = msg.imageElem?.imageList
					var url = ""
					var size = 0
					// Takes the first non-empty URL, then replaces it with the ORIGIN one when
					// found and stops. For example, [thumb, large, origin] yields origin and
					// [thumb, large] yields thumb.
					if (list != null) for (item in list) {
						val u = item.url ?: ""
						if (u.length == 0) continue
						val isOrigin = item.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN
						if (url.length == 0 || isOrigin) {
							url = u
							size = item.size
						}
						if (isOrigin) break
					}
					push(msg, "image", "", url, "", size)
				}
				V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
					val elem = msg.videoElem
					if (elem == null) {
						push(msg, "video", "", "", "", 0)
					} else {
						val size = elem.videoSize
						elem.getVideoUrl(object : V2TIMValueCallback<String> {
							override fun onSuccess(url: String?) {
								push(msg, "video", "", url ?: "", "", size)
							}
							override fun onError(code: Int, desc: String?) {
								push(msg, "video", "", "", "", size)
							}
						})
					}
				}
				V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> {
					val elem = msg.soundElem
					if (elem == null) {
						push(msg, "audio", "", "", "", 0)
					} else {
						val size = elem.dataSize
						elem.getUrl(object : V2TIMValueCallback<String> {
							override fun onSuccess(url: String?) {
								push(msg, "audio", "", url ?: "", "", size)
							}
							override fun onError(code: Int, desc: String?) {
								push(msg, "audio", "", "", "", size)
							}
						})
					}
				}
				V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> {
					val elem = msg.fileElem
					if (elem == null) {
						push(msg, "file", "", "", "", 0)
					} else {
						val fileName = elem.fileName ?: ""
						val size = elem.fileSize
						elem.getUrl(object : V2TIMValueCallback<String> {
							override fun onSuccess(url: String?) {
								push(msg, "file", "", url ?: "", fileName, size)
							}
							override fun onError(code: Int, desc: String?) {
								push(msg, "file", "", "", fileName, size)
							}
						})
					}
				}
				else -> {
				}
			}
		} catch (e: Throwable) {
			// 单条入队失败丢弃
		}
	}

	// 离线推送展示标题/正文/扩展（为空不设）
	private fun offlinePushInfo(title: String, desc: String, ext: String): V2TIMOfflinePushInfo? {
		// Returns null when all three are empty; otherwise only the non-empty fields are set, and
		// ext is stored as UTF-8 bytes.
		if (title.isEmpty() && desc.isEmpty() && ext.isEmpty()) return null
		val info = V2TIMOfflinePushInfo()
		if (title.isNotEmpty()) info.title = title
		if (desc.isNotEmpty()) info.desc = desc
		if (ext.isNotEmpty()) {
			info.ext = ext.toByteArray(Charsets.UTF_8)
		}
		return info
	}

	fun markConversationRead(peerUserID: String) {
		// The conversation ID is "c2c_" plus the peer's user ID; no callback is passed, so the
		// outcome is not reported.
		V2TIMManager.getConversationManager().cleanConversationUnreadMessageCount("c2c_" + peerUserID, 0L, 0L, null)
	}

	// 多媒体真发送：通用入口，按 mediaType(image/video/file) 决定创建哪种消息。
	// SDK 回调拿到 key(msgID)/时间戳后解析媒体 URL 写入回填，前端轮询取 key/时间/url。
	fun sendMedia(
		toUserID: String,
		mediaType: String,
		filePath: String,
		fileName: String,
		seq: String,
		pushTitle: String,
		pushDesc: String,
		pushExt: String
	) {
		// "" marks the seq as pending; it turns into "ok" only after the URL lookup returns, so
		// polling can outlast the send itself.
		sendMediaResults[seq] = ""
		val mgr = V2TIMManager.getMessageManager()
		var msg: V2TIMMessage? = null
		when (mediaType) {
			"image" -> msg = mgr.createImageMessage(filePath)
			"video" -> {
				// 时长传 0，封面截图路径不传(null)
				var extName = ""
				// 取文件路径的扩展名，取不到时默认 mp4
				if (filePath.lastIndexOf('.') >= 0 && filePath.lastIndexOf('.') < filePath.length - 1) {
					// The extension is the text after the last dot, lowercased: "/a/clip.MOV"
					// gives "mov", while "/a/clip." and "/a/clip" fall back to "mp4".
					extName = filePath.substring(filePath.lastIndexOf('.') + 1).lowercase()
				}
				if (extName.length == 0) {
					extName = "mp4"
				}
				msg = mgr.createVideoMessage(filePath, extName, 0, null)
			}
			"file" -> {
				msg = mgr.createFileMessage(filePath, fileName)
			}
			else -> {
				// An unknown mediaType leaves msg null and is reported as the createMessage error
				// below.
				msg = null
			}
		}
		if (msg == null) {
			sendMediaResults[seq] = "ERR:-1|createMessage failed"
			return
		}
		mgr.sendMessage(msg, toUserID, null, V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, offlinePushInfo(pushTitle, pushDesc, pushExt), object : V2TIMSendCallback<V2TIMMessage> {
			override fun onSuccess(message: V2TIMMessage?) {
				// Unlike in sendText, a null message counts as a failure here because key and URL
				// cannot be filled in.
				if (message == null) {
					sendMediaResults[seq] = "ERR:-1|empty message"
					return
				}
				// msgKey = msgID；msgTime = 秒级时间戳
				val key = message.msgID ?: ""
				val ts = message.timestamp.toLong()
				val msgTime = if (ts > 1000000000000L) (ts / 1000L) else ts
				// writeMediaOk runs even when the URL lookup fails, and then the seq reports "ok"
				// with an empty URL.
				resolveMediaUrl(message, mediaType) { url: String ->
					writeMediaOk(seq, key, msgTime.toString(), url)
				}
			}
			override fun onError(code: Int, desc: String?) {
				sendMediaResults[seq] = "ERR:" + code + "|" + (desc ?: "")
			}
			override fun onProgress(progress: Int) {
			}
		})
	}

	// 解析媒体消息 URL：图片取图片列表中的 url；视频/文件向 SDK 查询下载 URL
	private fun resolveMediaUrl(message: V2TIMMessage, type: String, cb: (url: String) -> Unit) {
		// 图片：取 ORIGIN 原图 url；无则取最后一个非空的其它尺寸 url
		if (type == "image") {
			// Picks the ORIGIN URL if present, otherwise the last non-empty URL in list order;
			// with no list or no image element the callback gets "". The receive path differs
			// here, since it falls back to the first URL.
			var chosen = ""
			if (message.imageElem != null) {
				val list = message.imageElem!!.imageList
				if (list != null) {
					var fallback = ""
					for (item in list) {
						val u = item.url ?: ""
						if (u.length == 0) continue
						if (item.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN) {
							chosen = u
							break
						}
						fallback = u
					}
					if (chosen.length == 0) chosen = fallback
				}
			}
			cb(chosen)
			return
		}
		// 视频：向 SDK 查询视频 URL
		if (type == "video") {
			val vElem = message.videoElem
			if (vElem == null) {
				cb("")
				return
			}
			vElem.getVideoUrl(object : V2TIMValueCallback<String> {
				override fun onSuccess(u: String?) {
					cb(u ?: "")
				}
				override fun onError(c: Int, d: String?) {
					cb("")
				}
			})
			return
		}
		// 其它（文件）：向 SDK 查询文件 URL
		val fElem = message.fileElem
		// Any type that is neither image nor video ends up here and is resolved as a file; a
		// missing file element gives "".
		if (fElem == null) {
			cb("")
			return
		}
		fElem.getUrl(object : V2TIMValueCallback<String> {
			override fun onSuccess(u: String?) {
				cb(u ?: "")
			}
			override fun onError(c: Int, d: String?) {
				cb("")
			}
		})
	}

	/**
	 * The result is written last, so a poller that sees "ok" will find key, time and URL already
	 * stored for that seq.
	 */
	private fun writeMediaOk(seq: String, mediaKey: String, mediaTime: String, url: String) {
		synchronized(mediaLock) {
			sendMediaKeys[seq] = mediaKey
			sendMediaTimes[seq] = mediaTime
			sendMediaUrls[seq] = url
			sendMediaResults[seq] = "ok"
		}
	}

	// 多媒体发送结果与回填查询（前端轮询）
	fun sendMediaResultText(seq: String): String {
		// These getters read without the lock, and each returns "" for an unknown or cleared seq.
		return sendMediaResults[seq] ?: ""
	}
	fun sendMediaKeyText(seq: String): String {
		return sendMediaKeys[seq] ?: ""
	}
	fun sendMediaTimeText(seq: String): String {
		return sendMediaTimes[seq] ?: ""
	}
	fun sendMediaUrlText(seq: String): String {
		return sendMediaUrls[seq] ?: ""
	}
	/**
	 * Removes all four entries for the seq; call it after reading, since nothing else evicts them.
	 */
	fun clearSendMediaResult(seq: String) {
		synchronized(mediaLock) {
			sendMediaResults.remove(seq)
			sendMediaKeys.remove(seq)
			sendMediaTimes.remove(seq)
			sendMediaUrls.remove(seq)
		}
	}

	// 真发送：成功写入 "ok:msgKey|timestampSec"，失败 "ERR:code|desc"
	fun sendText(toUserID: String, text: String, seq: String, pushTitle: String, pushDesc: String, pushExt: String) {
		// The outcome is encoded in one string, and a success with a null message still yields
		// "ok:|0".
		sendResults[seq] = ""
		val msg = V2TIMManager.getMessageManager().createTextMessage(text)
		if (msg == null) {
			sendResults[seq] = "ERR:-1|createTextMessage failed"
			return
		}
		V2TIMManager.getMessageManager().sendMessage(msg, toUserID, null, V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, offlinePushInfo(pushTitle, pushDesc, pushExt), object : V2TIMSendCallback<V2TIMMessage> {
			override fun onSuccess(message: V2TIMMessage?) {
				var msgKey = ""
				var ts: Long = 0
				if (message != null) {
					msgKey = message.msgID ?: ""
					ts = message.timestamp.toLong()
				}
				// timestamp 可能为秒 (10 位) 或毫秒 (13 位)，统一毫秒 -> 秒
				val tsSec = if (ts > 1000000000000L) (ts / 1000L) else ts
				sendResults[seq] = "ok:" + msgKey + "|" + tsSec
			}
			override fun onError(code: Int, desc: String?) {
				sendResults[seq] = "ERR:" + code + "|" + (desc ?: "")
			}
			override fun onProgress(progress: Int) {
			}
		})
	}

	// 自定义消息：data 为消息数据，desc 为描述
	fun sendCustom(toUserID: String, data: String, desc: String, seq: String, pushTitle: String, pushDesc: String, pushExt: String) {
		// The data string is sent as UTF-8 bytes with desc as the description. Results share
		// sendResults with sendText, so a seq used by both would overwrite the other's entry.
		sendResults[seq] = ""
		val bytes = data.toByteArray(Charsets.UTF_8)
		val msg = V2TIMManager.getMessageManager().createCustomMessage(bytes, desc, null)
		if (msg == null) {
			sendResults[seq] = "ERR:-1|createCustomMessage failed"
			return
		}
		V2TIMManager.getMessageManager().sendMessage(msg, toUserID, null, V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, offlinePushInfo(pushTitle, pushDesc, pushExt), object : V2TIMSendCallback<V2TIMMessage> {
			override fun onSuccess(message: V2TIMMessage?) {
				var msgKey = ""
				var ts: Long = 0
				if (message != null) {
					msgKey = message.msgID ?: ""
					ts = message.timestamp.toLong()
				}
				val tsSec = if (ts > 1000000000000L) (ts / 1000L) else ts
				sendResults[seq] = "ok:" + msgKey + "|" + tsSec
			}
			override fun onError(code: Int, desc: String?) {
				sendResults[seq] = "ERR:" + code + "|" + (desc ?: "")
			}
			override fun onProgress(progress: Int) {
			}
		})
	}

	/**
	 * Returns "" both for a pending seq and for an unknown or cleared one.
	 */
	fun sendResultText(seq: String): String {
		return sendResults[seq] ?: ""
	}

	/**
	 * Needed after each read, because entries otherwise stay in the map.
	 */
	fun clearSendResult(seq: String) {
		sendResults.remove(seq)
	}

	// Android 端不处理角标
	fun setBadge(badge: Int) {
	}
}
