package cn.pribenix.documentcloud.android_upgrade;

import android.content.Context;
import android.content.Intent;

public class UpdateDialog {

	/**
	 * 后台下载并安装新版本
	 */
	public static void goToDownload(Context context, String url) {
		Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
		intent.putExtra(DownloadService.URL, url);
		context.startService(intent);
	}
}
