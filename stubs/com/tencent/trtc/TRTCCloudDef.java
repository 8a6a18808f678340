// Stand-in for the call SDK (com.tencent.liteav:LiteAVSDK_TRTC), served only as an Android AAR whose
// work is done by native libraries (camera, microphone, renderer) and a media cloud: a plain
// stand-in with the members that carfan-trtc calls; streams show as placeholders on their views.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public int role;
    }
}
