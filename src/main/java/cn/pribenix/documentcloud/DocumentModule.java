package cn.pribenix.documentcloud;

import android.content.Intent;

import cn.pribenix.documentcloud.util.DocumentUtils;
import cn.pribenix.documentcloud.util.OSSUtil;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.aliyun.oss.service.OssService;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 供 JavaScript 调用的原生模块
 */
public class DocumentModule extends ReactContextBaseJavaModule {

	public DocumentModule(ReactApplicationContext reactContext) {
		super(reactContext);
		DocumentUtils utils = DocumentUtils.getInstance();
		utils.setContext(reactContext);
		OSSClient client = new OSSClient(reactContext, OSSUtil.OSS_ENDPOINT, new OSSPlainTextAKSKCredentialProvider(
				utils.getAppMetaData("OSS_ACCESS_KEY_ID"), utils.getAppMetaData("OSS_ACCESS_KEY_SECRET")));
		utils.setOSSService(new OssService(client));

		Intent intent = new Intent(reactContext, FileIntentService.class);
		intent.putExtra("INTERVAL", 100);
		reactContext.startService(intent);
	}

	@Override
	public String getName() {
		return "DocumentModule";
	}

	@ReactMethod
	public void getDocuments(String extensions, Promise promise) {
		DocumentUtils.getInstance().setPromise(promise, extensions);
	}

	@ReactMethod
	public void refreshDocuments() {
		DocumentUtils.getInstance().refreshDocuments();
	}

	@ReactMethod
	public void check(String json, Promise promise) {
		DocumentUtils.getInstance().check(json, promise);
	}

	@ReactMethod
	public void upload(String filePath, String token, String userID, Promise promise) {
		DocumentUtils.getInstance().upload(filePath, token, userID, promise);
	}

	@ReactMethod
	public void installAPP(String fileName) {
		DocumentUtils.getInstance().installAPP(fileName);
	}

	@ReactMethod
	public void showToast(String msg) {
		DocumentUtils.showToast(msg);
	}

	@ReactMethod
	public void getVersionCode(Promise promise) {
		promise.resolve(DocumentUtils.getInstance().getVersionCode());
	}

	@ReactMethod
	public void getVersionName(Promise promise) {
		promise.resolve(DocumentUtils.getInstance().getVersionName());
	}

	@ReactMethod
	public void getCreator(Promise promise) {
		promise.resolve(DocumentUtils.getInstance().getCreator());
	}
}
