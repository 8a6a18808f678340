/*
 * Holds IM login input: app id, user id and user signature, all required via @JsonNotNull, plus
 * optional success and fail callbacks.
 */
package uts.sdk.modules.carfanIm

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CarfanImLoginOptions (
        @JsonNotNull
        open var sdkAppId: Number,
        @JsonNotNull
        open var userId: String,
        @JsonNotNull
        open var userSig: String,
        open var success: (()->Unit)? = null,
        open var fail: ((String)->Unit)? = null,
): UTSObject()
