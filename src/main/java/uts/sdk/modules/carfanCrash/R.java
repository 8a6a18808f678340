package uts.sdk.modules.carfanCrash;

public final class R {
    private R() {
    }
}
