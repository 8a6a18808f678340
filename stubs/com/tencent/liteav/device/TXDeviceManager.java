// Stand-in for the call SDK (com.tencent.liteav:LiteAVSDK_TRTC), served only as an Android AAR whose
// work is done by native libraries (camera, microphone, renderer) and a media cloud: a plain
// stand-in with the members that carfan-trtc calls; streams show as placeholders on their views.
package com.tencent.liteav.device;

import android.util.Log;

public class TXDeviceManager {
    private final Runnable onSwitch;
    private boolean front = true;

    public TXDeviceManager(Runnable onSwitch) {
        this.onSwitch = onSwitch;
    }

    public boolean isFrontCamera() {
        return front;
    }

    public int switchCamera(boolean frontCamera) {
        front = frontCamera;
        Log.i("TRTCCloud", "switchCamera front=" + frontCamera);
        onSwitch.run();
        return 0;
    }
}
