package uts.sdk.modules.uniWebView;

public final class R {
    private R() {
    }

    public static final class string {
        public static int uniappx_webview_certificate_continue = 2131821110;
        public static int uniappx_webview_choose_an_action = 2131821111;
        public static int uniappx_webview_no_camera_permission = 2131821112;
        public static int uniappx_webview_no_location_permission = 2131821113;
        public static int uniappx_webview_safety_warning = 2131821114;

        private string() {
        }
    }
}
