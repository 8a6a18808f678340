// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class V2TIMMessageManager {
    private final List<V2TIMAdvancedMsgListener> listeners = new ArrayList<>();

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.add(listener);
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT);
        msg.textElem = new V2TIMTextElem(text);
        return msg;
    }

    /**
     * The extension argument is dropped in this stub, while the SDK's custom element keeps it.
     */
    public V2TIMMessage createCustomMessage(byte[] data, String description, String extension) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM);
        msg.customElem = new V2TIMCustomElem(data, description);
        return msg;
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE);
        msg.imageElem = new V2TIMImageElem(imagePath);
        return msg;
    }

    /**
     * Type, duration and snapshot path are ignored in this stub, while the SDK's video message
     * carries them.
     */
    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO);
        msg.videoElem = new V2TIMVideoElem(videoFilePath);
        return msg;
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_FILE);
        msg.fileElem = new V2TIMFileElem(filePath, fileName);
        return msg;
    }

    /** The server takes the message, stores its media, answers, then delivers it to the receiver if signed in here. */
    public String sendMessage(V2TIMMessage msg, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        // Only one-to-one sends exist in this stub: groupID, priority, onlineUserOnly and
        // offlinePushInfo are ignored, unlike the SDK, which sends to a group when groupID is
        // given.
        V2TIMManager server = V2TIMManager.getInstance();
        String sender = server.loginUser;
        if (sender == null) {
            V2TIMManager.answer(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        if (receiver == null || receiver.isEmpty()) {
            V2TIMManager.answer(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "receiver is empty");
            return null;
        }
        String path = msg.mediaPath();
        if (path != null) {
            File source = new File(path);
            if (!source.isFile()) {
                V2TIMManager.answer(callback, V2TIMManager.ERR_FILE_NOT_FOUND, "file not found: " + path);
                return null;
            }
            String id = UUID.randomUUID().toString();
            File stored = new File(new File(server.storeDir, id), source.getName());
            try {
                stored.getParentFile().mkdirs();
                Files.copy(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                V2TIMManager.answer(callback, V2TIMManager.ERR_FILE_NOT_FOUND, "file not stored: " + e.getMessage());
                return null;
            }
            String url = "file://" + stored.getAbsolutePath();
            int size = (int) stored.length();
            if (msg.imageElem != null) {
                msg.imageElem.imageList.add(new V2TIMImageElem.V2TIMImage(V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN, url, size));
            } else if (msg.videoElem != null) {
                msg.videoElem.url = url;
                msg.videoElem.videoSize = size;
            } else {
                msg.fileElem.url = url;
                msg.fileElem.fileSize = size;
            }
            msg.msgID = id;
        } else {
            msg.msgID = UUID.randomUUID().toString();
        }
        msg.sender = sender;
        msg.userID = receiver;
        msg.timestamp = System.currentTimeMillis() / 1000L;
        V2TIMManager.MAIN.post(() -> {
            if (callback != null) callback.onSuccess(msg);
            if (receiver.equals(server.loginUser)) {
                server.conversations.unread.merge("c2c_" + sender, 1, Integer::sum);
                for (V2TIMAdvancedMsgListener l : new ArrayList<>(listeners)) l.onRecvNewMessage(msg);
            }
        });
        return msg.msgID;
    }
}
