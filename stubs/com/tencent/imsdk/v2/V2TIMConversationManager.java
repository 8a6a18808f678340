// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.Map;

public class V2TIMConversationManager {
    final Map<String, Integer> unread = new HashMap<>();

    public void cleanConversationUnreadMessageCount(String conversationID, long cleanTimestamp, long cleanSequence, V2TIMCallback callback) {
        unread.remove(conversationID);
        V2TIMManager.answer(callback, 0, null);
    }
}
