package uts.sdk.modules.carfanOpenUrl

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.dcloud.uts.UTSAndroid

// Android 原生端：用系统意图把 deeplink 交给其它 App 去打开。
// 没有匹配到任何应用、系统无法处理这个意图时返回 false。
val carfanOpenUrl : (url : String) -> Boolean = fun(url : String) : Boolean {
	// An empty url returns false without building an intent.
	if (url.length == 0) return false;
	// Without a current Activity nothing can start the intent, so this also returns false.
	val activity : Activity = UTSAndroid.getUniActivity() ?: return false;
	try {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// 从 Activity 之外启动时需要 NEW_TASK（从 Activity 启动时加了也无害）
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		return true;
	} catch (err : Throwable) {
		// 机型上没有任何应用能处理该 scheme 时会抛 ActivityNotFoundException
		return false;
	}
}
