package uts.sdk.modules.carfanIm;

public final class R {
    private R() {
    }
}
