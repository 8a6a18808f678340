// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {
    }
}
