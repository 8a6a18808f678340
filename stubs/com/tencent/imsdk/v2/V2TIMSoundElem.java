// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

/** Only read: the stand-in makes no sound messages. */
public class V2TIMSoundElem {
    public int getDataSize() {
        return 0;
    }

    public void getUrl(V2TIMValueCallback<String> callback) {
        V2TIMManager.answer(callback, (String) null);
    }
}
