// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

public class V2TIMCustomElem {
    private final byte[] data;
    private final String description;

    V2TIMCustomElem(byte[] data, String description) {
        this.data = data;
        this.description = description;
    }

    public byte[] getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }
}
