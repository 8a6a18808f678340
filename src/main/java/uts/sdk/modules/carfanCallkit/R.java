package uts.sdk.modules.carfanCallkit;

public final class R {
    private R() {
    }
}
