package uts.sdk.modules.carfanOpenUrl;

public final class R {
    private R() {
    }
}
