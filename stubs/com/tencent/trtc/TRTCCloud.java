// Stand-in for the call SDK (com.tencent.liteav:LiteAVSDK_TRTC), served only as an Android AAR whose
// work is done by native libraries (camera, microphone, renderer) and a media cloud: a plain
// stand-in with the members that carfan-trtc calls; streams show as placeholders on their views.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps call state in memory and paints placeholder streams on views instead of capturing or
 * sending media; enterRoom answers on the main looper with elapsed milliseconds, at least 1, or a
 * negative code.
 */
public class TRTCCloud {
    private static final String TAG = "TRTCCloud";
    private static final int ERR_ENTER_ROOM_PARAM = -3316; // the stand-in's own code
    private static TRTCCloud instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TXDeviceManager deviceManager = new TXDeviceManager(this::showLocal);
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private TRTCCloudListener listener;
    private TXCloudVideoView localView;
    private boolean audioOn;
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean speaker = true;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = SystemClock.uptimeMillis();
        // Only the fields are checked and no server is asked, so any non-empty userSig enters,
        // unlike the real SDK.
        boolean ok = params.sdkAppId > 0 && params.roomId > 0 && params.userId != null && !params.userId.isEmpty()
                && params.userSig != null && !params.userSig.isEmpty();
        Log.i(TAG, "enterRoom room=" + params.roomId + " user=" + params.userId + " ok=" + ok);
        main.post(() -> {
            if (listener != null) listener.onEnterRoom(ok ? Math.max(1L, SystemClock.uptimeMillis() - start) : ERR_ENTER_ROOM_PARAM);
        });
    }

    /**
     * Only logs here; the real SDK leaves the room and reports it through onExitRoom.
     */
    public void exitRoom() {
        Log.i(TAG, "exitRoom");
    }

    public void startLocalAudio(int quality) {
        audioOn = true;
        logAudio();
    }

    public void stopLocalAudio() {
        audioOn = false;
        logAudio();
    }

    public void muteLocalAudio(boolean mute) {
        audioMuted = mute;
        logAudio();
    }

    public void muteLocalVideo(boolean mute) {
        videoMuted = mute;
        Log.i(TAG, "local video muted=" + videoMuted);
    }

    /** 0 speaker, 1 earpiece. */
    public void setAudioRoute(int route) {
        speaker = route == 0;
        logAudio();
    }

    private void logAudio() {
        Log.i(TAG, "local audio on=" + audioOn + " muted=" + audioMuted + " route=" + (speaker ? "speaker" : "earpiece"));
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        moveLocal(view);
        deviceManager.switchCamera(frontCamera);
    }

    public void updateLocalView(TXCloudVideoView view) {
        moveLocal(view);
        showLocal();
    }

    private void moveLocal(TXCloudVideoView view) {
        if (localView != null && localView != view) localView.showStream(null, 0);
        localView = view;
    }

    private void showLocal() {
        if (localView == null) return;
        String label = deviceManager.isFrontCamera() ? "local front" : "local back";
        Log.i(TAG, "local preview: " + label);
        localView.showStream(label, TXCloudVideoView.LOCAL_COLOR);
    }

    public void stopLocalPreview() {
        Log.i(TAG, "stopLocalPreview");
        moveLocal(null);
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        Log.i(TAG, "startRemoteView " + userId);
        stopRemoteView(userId);
        remoteViews.put(userId, view);
        view.showStream(userId, TXCloudVideoView.REMOTE_COLOR);
    }

    public void stopRemoteView(String userId) {
        TXCloudVideoView view = remoteViews.remove(userId);
        if (view != null) view.showStream(null, 0);
    }

    public void stopAllRemoteView() {
        for (TXCloudVideoView view : remoteViews.values()) view.showStream(null, 0);
        remoteViews.clear();
    }
}
