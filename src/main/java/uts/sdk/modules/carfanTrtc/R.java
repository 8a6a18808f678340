package uts.sdk.modules.carfanTrtc;

public final class R {
    private R() {
    }
}
