package com.aliyun.oss.service;

import com.alibaba.sdk.android.oss.OSS;

/**
 * 持有 OSS 客户端，后台分片上传
 */
public class OssService {

	private final OSS oss;

	public OssService(OSS oss) {
		this.oss = oss;
	}

	public OSS getOSSClient() {
		return oss;
	}

	/**
	 * 立即返回，文件在后台上传
	 */
	public void asyncMultiPartUpload(String objectKey, String filePath, MultiPartUploadManager manager) {
		manager.asyncUpload(objectKey, filePath);
	}
}
