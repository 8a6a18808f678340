/*
 * Describes a plain text send: required target user and text, optional push title, body and
 * extension, and optional success (String, Number) and fail (String) callbacks.
 */
package uts.sdk.modules.carfanIm

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The five optional fields default to null, so callers may pass only toUserId and text.
 */
open class CarfanImSendTextOptions (
        /**
         * 目标 UserID
         */
        @JsonNotNull
        open var toUserId: String,
        /**
         * 文本内容
         */		
        @JsonNotNull
        open var text: String,
        /**
         * 推送标题
         */		
        open var pushTitle: String? = null,
        /**
         * 推送正文
         */		
        open var pushDesc: String? = null,
        /**
         * 推送扩展字段
         */		
        open var pushExt: String? = null,
        open var success: ((String, Number)->Unit)? = null,
        open var fail: ((String)->Unit)? = null,
): UTSObject()
