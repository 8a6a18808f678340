/*
 * Describes a media send to one user: required media type, local file path and display name,
 * optional push fields, and optional callbacks where success receives a String, a Number and a
 * String.
 */
package uts.sdk.modules.carfanIm

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CarfanImSendMediaOptions (
        /**
         * 目标 UserID
         */
        @JsonNotNull
        open var toUserId: String,
        /**
         * 媒体类型
         */		
        @JsonNotNull
        open var mediaType: String,
        /**
         * 本地文件路径
         */		
        @JsonNotNull
        open var filePath: String,
        /**
         * 发送时的展示名
         */		
        @JsonNotNull
        open var fileName: String,
        open var pushTitle: String? = null,
        open var pushDesc: String? = null,
        open var pushExt: String? = null,
        open var success: ((String, Number, String)->Unit)? = null,
        open var fail: ((String)->Unit)? = null,
): UTSObject()
