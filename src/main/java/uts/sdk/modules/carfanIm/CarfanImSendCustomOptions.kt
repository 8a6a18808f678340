/*
 * Describes a custom-message send: required target user, payload and short description, optional
 * push title, body and extension, and optional callbacks, with success receiving a String and a
 * Number and fail receiving a String.
 */
package uts.sdk.modules.carfanIm

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Fields without defaults must be supplied; the rest default to null.
 */
open class CarfanImSendCustomOptions (
        /**
         * 目标 UserID
         */
        @JsonNotNull
        open var toUserId: String,
        /**
         * 自定义 payload 字符串
         */		
        @JsonNotNull
        open var `data`: String,
        /**
         * 短描述
         */		
        @JsonNotNull
        open var desc: String,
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
