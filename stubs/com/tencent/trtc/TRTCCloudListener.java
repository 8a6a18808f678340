// Stand-in for the call SDK (com.tencent.liteav:LiteAVSDK_TRTC), served only as an Android AAR whose
// work is done by native libraries (camera, microphone, renderer) and a media cloud: a plain
// stand-in with the members that carfan-trtc calls; streams show as placeholders on their views.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
    public void onEnterRoom(long result) {
    }

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }
}
