// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

public class V2TIMFileElem {
    final String path;
    private final String fileName;
    String url;
    int fileSize;

    V2TIMFileElem(String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void getUrl(V2TIMValueCallback<String> callback) {
        V2TIMManager.answer(callback, url);
    }
}
