package cn.pribenix.documentcloud;

import android.app.IntentService;
import android.content.Intent;

import cn.pribenix.documentcloud.util.DocumentUtils;

/**
 * 后台扫描设备上的文档
 */
public class FileIntentService extends IntentService {

	public FileIntentService() {
		super("FileIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DocumentUtils.getInstance().loopForDocuments(intent.getIntExtra("INTERVAL", 100));
	}
}
