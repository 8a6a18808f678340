// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    // The stand-in's own error codes.
    static final int ERR_NOT_INITIALIZED = 1001;
    static final int ERR_INVALID_PARAMETERS = 1002;
    static final int ERR_NOT_LOGGED_IN = 1003;
    static final int ERR_FILE_NOT_FOUND = 1004;

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMMessageManager MESSAGES = new V2TIMMessageManager();

    final V2TIMConversationManager conversations = new V2TIMConversationManager();
    File storeDir;
    String loginUser;
    private int status = V2TIM_STATUS_LOGOUT;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return MESSAGES;
    }

    public static V2TIMConversationManager getConversationManager() {
        return INSTANCE.conversations;
    }

    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        if (context == null || sdkAppID <= 0) return false;
        storeDir = new File(context.getFilesDir(), "imsdk-server");
        return true;
    }

    /** Signing in is a plain stand-in: any non-empty userSig passes. */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (storeDir == null) {
            answer(callback, ERR_NOT_INITIALIZED, "sdk not initialized");
            return;
        }
        if (userID == null || userID.isEmpty() || userSig == null || userSig.isEmpty()) {
            answer(callback, ERR_INVALID_PARAMETERS, "userID or userSig is empty");
            return;
        }
        status = V2TIM_STATUS_LOGINING;
        MAIN.post(() -> {
            loginUser = userID;
            status = V2TIM_STATUS_LOGINED;
            if (callback != null) callback.onSuccess();
        });
    }

    public int getLoginStatus() {
        return status;
    }

    public void logout(V2TIMCallback callback) {
        loginUser = null;
        status = V2TIM_STATUS_LOGOUT;
        answer(callback, 0, null);
    }

    /** Answers on the main looper: onSuccess when desc is null, else onError. */
    static void answer(V2TIMCallback callback, int code, String desc) {
        if (callback == null) return;
        MAIN.post(() -> {
            if (desc == null) callback.onSuccess();
            else callback.onError(code, desc);
        });
    }

    static <T> void answer(V2TIMValueCallback<T> callback, int code, String desc) {
        if (callback != null) MAIN.post(() -> callback.onError(code, desc));
    }

    /** Gives a stored media file's URL on the main looper. */
    static void answer(V2TIMValueCallback<String> callback, String url) {
        if (url == null) answer(callback, ERR_FILE_NOT_FOUND, "no url");
        else MAIN.post(() -> callback.onSuccess(url));
    }
}
