/*
 * Function values make up the crash module's script-facing API: setup, breadcrumb notes, dump
 * retrieval, a self-test and the network type. They add no argument checks of their own, yet the
 * count errors the tests see carry these values' names, as in "crashNote parameters length error".
 */
package uts.sdk.modules.carfanCrash

// 崩溃捕获：每个桥接函数交给 CarfanCrashNative，原样返回其结果。
val crashInstall: () -> Unit = fun() {
	CarfanCrashNative.install();
};

val crashNote: (Number, String, String) -> Unit = fun(atMs: Number, page: String, action: String) {
	CarfanCrashNative.note(atMs, page, action);
};

val crashTakeDump: () -> String = fun(): String {
	return CarfanCrashNative.takeDump();
};

val crashClearBreadcrumbs: () -> Unit = fun() {
	CarfanCrashNative.clearBreadcrumbs();
};

val crashSelfTest: () -> Unit = fun() {
	CarfanCrashNative.selfTest();
};

val crashNetworkType: () -> String = fun(): String {
	return CarfanCrashNative.networkType();
};
