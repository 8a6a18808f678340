// Stand-in for the chat SDK (com.tencent.imsdk:imsdk), served only as an Android AAR with native
// code talking to the vendor's chat server: a small in-process chat server, with the members that
// carfan-im calls.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;

    final String path;
    final List<V2TIMImage> imageList = new ArrayList<>();

    V2TIMImageElem(String path) {
        this.path = path;
    }

    public List<V2TIMImage> getImageList() {
        return imageList;
    }

    public static class V2TIMImage {
        private final int type;
        private final String url;
        private final int size;

        V2TIMImage(int type, String url, int size) {
            this.type = type;
            this.url = url;
            this.size = size;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public int getSize() {
            return size;
        }
    }
}
