package com.aliyun.oss.service;

import cn.pribenix.documentcloud.util.UIDisplayer;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;

/**
 * 分片上传到一个存储桶，进度与结果交给 UIDisplayer
 */
public class MultiPartUploadManager {

	private final OSS oss;
	private final String bucket;
	private final UIDisplayer displayer;

	public MultiPartUploadManager(OSS oss, String bucket, UIDisplayer displayer) {
		this.oss = oss;
		this.bucket = bucket;
		this.displayer = displayer;
	}

	void asyncUpload(String objectKey, String filePath) {
		MultipartUploadRequest request = new MultipartUploadRequest(bucket, objectKey, filePath);
		request.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
			@Override
			public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
				displayer.updateProgress((int) (currentSize * 100 / totalSize));
			}
		});
		oss.asyncMultipartUpload(request, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
			@Override
			public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
				displayer.uploadComplete();
			}

			@Override
			public void onFailure(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {
				displayer.uploadFail(clientException != null ? clientException.getMessage() : serviceException.getMessage());
			}
		});
	}
}
