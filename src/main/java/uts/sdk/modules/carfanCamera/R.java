package uts.sdk.modules.carfanCamera;

public final class R {
    private R() {
    }
}
