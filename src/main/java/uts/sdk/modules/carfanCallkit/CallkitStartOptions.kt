/*
 * Holds the optional app name and ring timeout given to callkitStart.
 */
package uts.sdk.modules.carfanCallkit

import io.dcloud.uts.UTSObject

open class CallkitStartOptions (
    var appName: String? = null,
    var ringTimeout: Number? = null

) : UTSObject() {

}
