package cn.pribenix.documentcloud.util;

/**
 * 分片上传的进度与结果
 */
public class UIDisplayer {

	public void uploadComplete() {
		LogUtil.getInstance().info("upload complete");
	}

	public void uploadFail(String msg) {
		LogUtil.getInstance().error("upload fail: " + msg);
	}

	public void updateProgress(int progress) {
		LogUtil.getInstance().debug("upload progress: " + progress);
	}
}
