/*
 * Stores documents, original source files and images in Alibaba OSS buckets and returns presigned
 * links to them; the bucket names switch to test buckets when debug or test mode is on. Uploads
 * read the whole stream into a byte array, set length, content type and Content-Disposition
 * metadata, then put the object. Download names are changed by copying an object onto itself with
 * new metadata. Client calls made while checking, uploading, copying or reading metadata are
 * wrapped in one shared LockManager lock that is released in finally. Keys follow fixed patterns
 * such as documents/<hash>.pdf, source/<hash>.source and <type>/<type>_<hash>_page<n>.<type>, and
 * the lookup methods rebuild those same keys.
 */
package cn.pribenix.documentcloud.util;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class OSSUtil {
	/**
	 * Prefix for the static waiting image that getOSSURL returns when neither an svg nor a png
	 * page link can be produced.
	 */
	public static final String OSS_RESOURCE_BASE = "https://oss.cloud-docs.example/";
	public static final String OSS_RESOURCE_HOST = "oss.cloud-docs.example";
	// OSS存储桶
	public static final String IMAGES_BUCKET_NAME = (JPingUtil.getDebugMode() || JPingUtil.getTestMode()) ? "docs-images-test" : "docs-images";
	/**
	 * Both bucket names are static finals, so the debug/test check runs once when the class is
	 * initialised; a mode change after that does not switch buckets.
	 */
	public static final String DOCUMENTS_BUCKET_NAME = (JPingUtil.getDebugMode() || JPingUtil.getTestMode()) ? "docs-resources-test" : "docs-resources";
	// OSS一级目录
	private static final String OSS_DOCUMENTS_FOLDER = "documents";
	private static final String OSS_SOURCE_FOLDER = "source";
	private static final String USER_THUMBS_PATH = "userThumbs";
	public static final String WECHAT_IMAGES_FOLDER = "wechatImages";
	public static final String TOUTIAO_IMAGES_FOLDER = "toutiaoImages";
	public static final String YOUDAO_IMAGE_PATH = "youdaoImage";
	public static final String BINDING_QRCODE_IMAGE_PATH = "bindingQRCodeImage";
	/**
	 * Besides being a folder, this value is also accepted as a type by getURL to select the
	 * merged-image key pattern.
	 */
	static final String MERGED_IMAGES_FOLDER = "mergedImages";
	
	public static final String DOCUMENT_TYPE = "pdf";
	public static final String SVG_TYPE = "svg";
	public static final String JPG_TYPE = "jpg";
	public static final String PNG_TYPE = "png";
	/**
	 * Used both as a type selector and as the fixed extension of every stored source object,
	 * whatever the original file's format.
	 */
	public static final String SOURCE_TYPE = "source";
	

	private OSS client = null;
	/**
	 * Singleton created by getInstance; the client it wraps is fixed by the first call.
	 */
	private static OSSUtil ossUtil;
	/**
	 * Part of the default host names that generateURL and getImageURLForThird match before
	 * swapping in custom domains.
	 */
	public static String OSS_ENDPOINT             = "oss-cn-hangzhou-internal.aliyuncs.com";
	// 访问 OSS 客户端时使用的锁
	private static final String OSS_CLIENT_LOCK_ID = LockManager.getLockId("OSS_CLIENT");

	private  OSSUtil(OSS client) {
		this.client = client;
	}
	
	/**
	 * After the first call the client argument is ignored and the existing instance is returned.
	 */
	public static OSSUtil getInstance(OSS client) {
		if (ossUtil == null) {
			ossUtil = new OSSUtil(client);
		}
		return ossUtil;
	}
	
	/**
	 * 上传第三方文件
	 * @param type 上传文件类型(pdf, source)
	 * @param hash 文件名
	 * @param uploadFileName 上传的文件名
	 * @param input 文件内容流
	 */
	public void uploadFile(String type, String hash, String uploadFileName, final InputStream input, final int length) throws IOException {
		// 如果输入流为空，则直接返回
		if (input == null) {
			// A null stream uploads nothing and raises no error, so callers cannot tell it apart
			// from a successful upload.
			return;
		}
		
		// 上传文件
		BufferedInputStream bis = null;
		
		try {
			// available() is overridden so the content length set below is the caller's length
			// when positive; for length 0 or less it falls back to the underlying stream's
			// available count.
			bis = new BufferedInputStream(input) {
				@Override
				public synchronized int available() throws IOException {
					return length > 0 ? length : input.available();
				}
			};
			
			ObjectMetadata meta = new ObjectMetadata();
			// Only "pdf" and "source" (case-insensitive) assign a key and bucket; for any other
			// type both stay empty strings.
			String key = "";
    		String bucketName = "";
			
			// 设置内容长度
			meta.setContentLength(bis.available());
			
			// 设置文件默认名称
			if (DOCUMENT_TYPE.equalsIgnoreCase(type)) {// pdf文件
				// 文件的约束名称
				String constrainName = StringUtil.getFileName(uploadFileName);
				// 文件的约束名称utf-8编码
				String constrainNameUtf8 = (constrainName == null) ? null : URLEncoder.encode(constrainName, "UTF-8");
				// 下载文件时显示的名称
				String downloadName = (constrainNameUtf8 == null || constrainNameUtf8.length() <= 0) ? hash : constrainNameUtf8;
				
				meta.setContentType(MimeTypes.getMimeType(DOCUMENT_TYPE));
				// If the encoded name is null or empty, downloadName falls back to the hash,
				// giving "attachment;filename*=UTF-8''<hash>.pdf".
				meta.setContentDisposition("attachment;filename*=UTF-8''" + downloadName + "." + DOCUMENT_TYPE);//文件下载时显示的文件名称
				
				// getURL, getObjectLength, doesDocumentExist and updatePDFDownloadName rebuild
				// this same key, so the pattern must stay in step with them.
				key = OSS_DOCUMENTS_FOLDER + "/" + hash + "." + DOCUMENT_TYPE;
				bucketName = DOCUMENTS_BUCKET_NAME;
				
			} else if (SOURCE_TYPE.equalsIgnoreCase(type)) {// 原文件
				// 下载文件时显示的文件名称 utf-8编码
				String downloadName = URLEncoder.encode(StringUtil.getFileName(uploadFileName, false), "UTF-8");
				
				// An empty encoded name is replaced by "<hash>.source" so that the MIME lookup and
				// extension split below still get a value.
				if (downloadName == null || downloadName.length() <= 0) {
					downloadName = hash + "." + SOURCE_TYPE;
				}
				
				meta.setContentType(MimeTypes.getMimeType(downloadName)); // 文件原格式
				
				// Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the
				// whole name is kept, e.g. "a.b.docx" gives "docx".
				String fileType = downloadName.substring(downloadName.lastIndexOf('.') + 1);
				meta.setContentDisposition("attachment;filename*=UTF-8''" + StringUtil.getFileName(downloadName) + "." + fileType); // UTF-8编码

				// The original extension is kept only in the Content-Disposition; the stored key
				// always ends in ".source".
				key = OSS_SOURCE_FOLDER + "/" + hash + "." + SOURCE_TYPE;
				bucketName = DOCUMENTS_BUCKET_NAME;
			} 
			
	        try {
	        	// The stream is read by getBytes inside this locked section, so the lock is held
	        	// for the whole read as well as the put request.
	        	LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
				// 上传文件
	        	client.putObject(new PutObjectRequest(bucketName, key, getBytes(bis), meta));
	        } finally {
	        	LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
	        }
			
			LogUtil.getInstance().info("OSS Uploaded file: " + key);
		} catch (Throwable e) {
			// Any failure, including encoding or stream errors, is logged and rethrown wrapped in
			// an IOException. The stream is not closed here.
			LogUtil.getInstance().trace("OSS Upload file error: ", e, OSSUtil.class);
			throw new IOException(e);
		}
	}
	
	/**
	 * 上传用户的头像的二进制流到OSS
	 * @param type 图片类型(jgp, png, svg等)
	 * @param openid 微信用户openid
	 * @param inputStream 头像图片的二进制流
	 * @throws IOException 
	 */
	public void uploadStream(String type, String openid, InputStream inputStream, final int length) throws IOException {
		// Avatars go to the images bucket as userThumbs/<openid> with inline disposition; no
		// extension is added to the key, and type only sets the MIME type.
		uploadStream(IMAGES_BUCKET_NAME, USER_THUMBS_PATH, type, openid, inputStream, length);
	}
	
	/**
	 * 上传合并后的图片到OSS
	 * @param type 图片类型(jgp, png, svg等)
	 * @param filePath 图片名称
	 * @param inputStream 图片的二进制流
	 * @param dispositionName 文件下载时显示的文件名（客户自定义名字）
	 * @throws IOException 
	 */
	public void uploadMergedImage(String type, String filePath, InputStream inputStream, final int length, String dispositionName) throws IOException {
		// Stored in the documents bucket as mergedImages/<filePath>; dispositionName is appended
		// exactly as given, with no encoding done here.
		uploadStream(DOCUMENTS_BUCKET_NAME, MERGED_IMAGES_FOLDER, type, filePath, inputStream, length, "attachment;filename*=UTF-8''" + dispositionName);
	}
	
	/**
	 * 上传第三方渠道的图片
	 * @param channel 第三方渠道
	 * @param type 图片类型(jgp, png, svg等)
	 * @param filePath 图片名称
	 * @param inputStream 图片的二进制流
	 * @throws IOException 
	 */
	public void uploadImageForThird(String channel, String type, String filePath, InputStream inputStream, final int length) throws IOException {
		// The channel string becomes the top-level folder inside the images bucket.
		uploadStream(IMAGES_BUCKET_NAME, channel, type, filePath, inputStream, length);
	}
	
	/**
	 * 上传图片的二进制流到OSS
	 * @param bucketName OSS存储桶名称
	 * @param path 图片保存在OSS的路径
	 * @param type 图片类型(jgp, png, svg等)
	 * @param filePath 图片名称
	 * @param inputStream 图片的二进制流
	 * @throws IOException 
	 */
	public void uploadStream(String bucketName, String path, String type, String filePath, InputStream inputStream, final int length) throws IOException {
		// Inline disposition, so a browser can show the image rather than download it.
		uploadStream(bucketName, path, type, filePath, inputStream, length, "inline");
	}
	/**
	 * 上传图片的二进制流到OSS
	 * @param bucketName OSS存储桶名称
	 * @param path 图片保存在OSS的路径
	 * @param type 图片类型(jgp, png, svg等)
	 * @param filePath 图片名称
	 * @param inputStream 图片的二进制流
	 * @throws IOException
	 */
	public void uploadStream(String bucketName, String path, String type, String filePath, InputStream inputStream, final int length, String contentDisposition) throws IOException {
		// 如果输入流为空，则直接返回
		if (inputStream == null) {
			return;
		}
		
		// 上传文件
		BufferedInputStream bis = null;
		
		try {
			// Unlike uploadFile, available() always returns the caller's length, so the content
			// length is exactly that value and never comes from the stream.
			bis = new BufferedInputStream(inputStream) {
				@Override
				public synchronized int available() throws IOException {
					return length;
				}
			};

			// OSS Object Meta
			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentLength(bis.available());
			meta.setContentType(MimeTypes.getMimeType(type));
			meta.setContentDisposition(contentDisposition);


			// The key is path/filePath as given; type is not appended.
			String key = path + "/" + filePath;
			// 字节流转换
			byte[] bs = getBytes(bis);

			try {
				LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
				client.putObject(new PutObjectRequest(bucketName, key, bs, meta));
			} finally {
				LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
			}
		} catch (Throwable e) {
			LogUtil.getInstance().trace("OSS uploadStream error: ", e, OSSUtil.class);
			throw new IOException(e);
		}
	}
	/**
	 * 流转为字节数组
	 * @param input
	 * @return
	 * @throws IOException
	 */
	private byte[] getBytes(InputStream input) throws IOException {
		// Reads up to 4096 bytes per call until read returns -1 at end of stream; a 10,000-byte
		// stream therefore needs at least three reads.
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		for (int n = 0; (n = input.read(buffer)) > 0; ) {
			output.write(buffer, 0, n);
		}

		byte[] bytes = output.toByteArray();
		output.close();

		return bytes;
	}
	
	/**
	 * 获取OSS上转换好的文件（第一页）地址
	 * @param hash 文档的hash值
	 * @return 文档的OSS地址
	 */
	public String getOSSURL(String hash, String provider) {
		// 返回默认的集成文档地址
		return getOSSURL(hash, DOCUMENT_TYPE, 1, (int) TimeUnit.HOURS.toMillis(4), provider);
	}
	
	/**
	 * 获取源文档地址
	 * @param hash 源文档的hash值
	 * @return 源文档的OSS地址
	 */
	public String getSourceOSSURL(String hash, String provider) {
		// Four hours is 14,400,000 ms, which fits in an int.
		return getOSSURL(hash, SOURCE_TYPE, 1, (int) TimeUnit.HOURS.toMillis(4), provider);
	}
	
	public String getOSSURL(String hash, String type, String provider) {
		// Passes a null extension, so only the pdf, source and page-image keys in getURL resolve
		// meaningfully.
		return getOSSURL(hash, type, provider, null);
	}

	/**
	 * Duration -1 makes generateURL use a ten-year expiry; extensionName reaches getURL as
	 * constrainName and is used only as the extension of merged and toutiao image keys.
	 */
	public String getOSSURL(String hash, String type, String provider, String extensionName) {
		// 不设置时效性（使用默认时效性）
		return getOSSURL(hash, type, 1, -1, provider, extensionName);
	}
	
	/**
	 * 获取前端传过来文档动态url
	 * @param hash
	 * @param type
	 * @return
	 */
	public String getOSSURL(String hash, String type, int version, String provider) {
		// Uses the default ten-year expiry with no extension.
		return getOSSURL(hash, type, version, provider, null);
	}
	
	public String getOSSURL(String hash, String type, int version, String provider, String extensionName) {
		// 返回默认的集成文档地址
		return getOSSURL(hash, type, version, -1, provider, extensionName);
	}
	
	/**
	 * 获取OSS上转换好的文档地址
	 * @param hash 文档的hash值
	 * @param version 页码
	 * @return 文档的OSS地址
	 */
	public String getOSSURL(String hash, String type, int version, int duration, String provider) {
		// No extension is passed, so merged and toutiao keys would end in ".null".
		return getOSSURL(hash, type, version, duration, provider, null);
	}
	
	public String getOSSURL(String hash, String type, int version, int duration, String provider, String constrainName) {
        // Null or empty input returns null before any OSS request is made.
        if (hash == null || type == null || hash.length() <= 0 || type.length() <= 0) {
            return null;
        }
        
        // svg地址不可用时改用png地址
        String url = getURL(hash, type, version, duration, provider, constrainName);
        // isConnect only tests for a non-empty string, so the png fallback runs only when getURL
        // returned null, meaning the svg object was not found after the retries or an error
        // occurred.
        if (SVG_TYPE.equalsIgnoreCase(type) && !isConnect(url)) {
            // Falls back to the png of the same page, with the same duration and provider.
            url = getURL(hash, PNG_TYPE, version, duration, provider);
            if (!isConnect(url)) {
                // The waiting image is a fixed unsigned URL; no existence check is made for it.
                url = OSS_RESOURCE_BASE + "resources/waiting.png";
            }
        }
        
        return url;

    }
	
	/**
	 * 获取OSS上转换好的文档地址
	 * @param hash 文档的hash值
	 * @param version 页码
	 * @return 文档的OSS地址
	 */
	public String getURL(String hash, String type, int version, int duration, String provider) {
			// 返回默认的集成文档地址
			return getURL(hash, type, version, duration, provider, null);

		}
	
	public String getImageURLForThird(String channel, String type, String objectKey, int page, String provider) {
        String domainName = IMAGES_BUCKET_NAME + "." + OSS_ENDPOINT;
        
        // 将OSS默认域名替换为自定义域名
        String key = domainName + "/" + channel + "/" + objectKey + "_page" + page + "." + type;
        // replaceFirst treats domainName as a regular expression; its dots match any character,
        // which still matches the literal host at the start of key.
        if ( "9yuntu".equalsIgnoreCase(provider) ){
            String domainForDebug = "image-test.cloud-docs.example";
            String domainForProd = "oss.cloud-docs.example";
            if (JPingUtil.getDebugMode() || JPingUtil.getTestMode()) {
                key = key.replaceFirst(domainName, domainForDebug);
            } else {
                key = key.replaceFirst(domainName, domainForProd);
            }
        }
        
        key = "https://" + key;
        
        return key;
		}
	
	/**
	 * 获取OSS上转换好的文档地址
	 * @param hash 文档的hash值
	 * @param duration 时间性
	 * @return 文档的OSS地址
	 */
	public String getURL(String hash, String type, int version, int duration, String provider, String constrainName) {
		// Null or empty hash or type returns null with no OSS call.
		if (hash == null || type == null || hash.length() <= 0 || type.length() <= 0) {
			return null;
		}
		
		// 设置bucket与object名称
		String bucketName = DOCUMENTS_BUCKET_NAME;
		// Any type not matched below, including "pdf", resolves to the converted PDF in the
		// documents bucket.
		String key = OSS_DOCUMENTS_FOLDER + "/" + hash + "." + DOCUMENT_TYPE;
		if (SVG_TYPE.equalsIgnoreCase(type) || JPG_TYPE.equalsIgnoreCase(type) ||  PNG_TYPE.equalsIgnoreCase(type)) {// 图片类型，按页命名（type_hash_page1.type）
			// Page images are keyed per page; type "png", hash "h", version 3 gives
			// "png/png_h_page3.png".
			key = type + "/" + type + "_" + hash + "_page" + version + "." + type;
		} else if (SOURCE_TYPE.equalsIgnoreCase(type)) {
			// 使用源文件存储路径访问 oss
			key = OSS_SOURCE_FOLDER + "/" + hash + "." + SOURCE_TYPE;
		} else if (MERGED_IMAGES_FOLDER.equalsIgnoreCase(type)) {
			// The key uses type exactly as passed, so a different letter case in type changes the
			// folder name; constrainName supplies the extension.
			key = type + "/" + hash + "." + constrainName;
		} else if (TOUTIAO_IMAGES_FOLDER.equalsIgnoreCase(type)) {
			// Toutiao images are the only case here that reads from the images bucket.
			bucketName = IMAGES_BUCKET_NAME;
			key = type + "/" + hash + "_page" + version + "." + constrainName;
		}

		return generateURL(bucketName, key, duration, provider);
	}

	public String generateURL(String bucketName, String key, int duration, String provider)
	{
		// i is decremented at the top of each pass, so at most nine existence checks run, with 500
		// ms sleeps between misses (about 4.5 s in all). On the tenth pass i is 0, both blocks are
		// skipped and null is returned.
		int i = 10;
		while (true) {
			i--;
			String url = null;
			try {
				// 查找指定bucket中是否存在指定的object，不存在时间隔500毫秒重试
				if (i > 0) {
					boolean doesObjectExist;
					try {
						LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);

						// Every retry takes and releases the shared lock, so other OSS calls can
						// proceed during the sleeps.
						doesObjectExist = _doesObjectExist(bucketName, key);
					} finally {
						LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
					}

					if (!doesObjectExist) {
						Thread.sleep(500);
						continue;
					}
				}
				
				// 如果存在就生成URL，否则返回null
				if (i > 0) {
					// 获取时效性时间
					Date expiration;
					if (duration > 0) {
						// A positive duration is in milliseconds from now; four hours gives now +
						// 14,400,000 ms.
						expiration = new Date(new Date().getTime() + duration);
					} else {
						// 设置较大的默认时效性
						Calendar calendar = Calendar.getInstance();
						// A duration of zero or less gives a link valid for ten years.
						calendar.add(Calendar.YEAR, 10);
						expiration = calendar.getTime();
					}
					
					// 生成URL
					GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, key);
					req.setExpiration(expiration.getTime());
					// Presigning runs outside the shared lock.
					String uri = client.presignConstrainedObjectURL(req);
					if (uri != null) {
						// 将URL中的 http 替换为 https
						url = uri.replaceFirst("http:", "https:");
						
						// 使用自定义域名替换OSS默认域名
						if ( "9yuntu".equalsIgnoreCase(provider) ){
							// Both hosts are replaced because getURL may point into either bucket;
							// this happens only when the provider equals "9yuntu", ignoring case.
							String domainName = DOCUMENTS_BUCKET_NAME + "." + OSS_ENDPOINT;
							String domainNameForImages = IMAGES_BUCKET_NAME + "." + OSS_ENDPOINT;

							if (JPingUtil.getDebugMode() || JPingUtil.getTestMode()) {
								String documentDebugUrl = url.replaceFirst(domainName, "resourcetest.cloud-docs.example");
								url = documentDebugUrl.replaceFirst(domainNameForImages, "image-test.cloud-docs.example");
							} else {
								String documentProdUrl = url.replaceFirst(domainName, "resource2.cloud-docs.example");
								url = documentProdUrl.replaceFirst(domainNameForImages, "oss.cloud-docs.example");
							}
						}
					}
				}
			} catch (Throwable e) {
				// Errors are logged but not rethrown; the method returns url as it stood, which is
				// null if the failure came before the assignment.
				LogUtil.getInstance().trace("OSS generateURL error: ", e, OSSUtil.class);
			} 
			
			// Reached on the first pass where the object exists, or on the tenth pass with url
			// still null.
			return url;
		}
	}

	/**
	 * Checks only that the string is non-empty; it makes no network request.
	 */
	public boolean isConnect(String url) {
		if (url == null || url.length() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * 获得oss锁id
	 * @param key
	 * @return
	 */
	public String getLockId(String key) {
		// Derives a lock id by appending "_in_OSS" to the key, giving a name distinct from
		// OSS_CLIENT_LOCK_ID.
		return LockManager.getLockId(key + "_in_OSS");
	}

	/**
	 * 更新上传PDF文件内容时的文件名称
	 * @param hash
	 * @param uploadFileName
	 * @return 操作是否成功
	 * @throws IOException 
	 */
	public Boolean updatePDFDownloadName(String hash, String uploadFileName) throws IOException {
		String bucketName = DOCUMENTS_BUCKET_NAME;
		String key = OSS_DOCUMENTS_FOLDER + "/" + hash + "." + DOCUMENT_TYPE;
		
		boolean doesObjectExist = false;

		try {
			LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
			// 可以读取文件（判断文件是否存在）
			doesObjectExist = _doesObjectExist(bucketName, key);
			
			// 若文件不存在，则返回（不做任何设置，直接返回成功（true））
			if ( !doesObjectExist ) {
				// A missing PDF counts as success and nothing is changed; the finally block still
				// releases the lock on this return.
				return true;
			}
		} finally {
			LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
		}
		
		// Computed outside the try below, so a failure here is not caught by it and propagates to
		// the caller.
		String constrainName = StringUtil.getFileName(uploadFileName);
		// 文件的约束名称
		try {
			// Source and destination are the same key, so the copy only replaces the object's
			// metadata.
			CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, key, bucketName, key);

			ObjectMetadata objectMetadata = null;

			try {
				LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
				// 获取原合并文件的metadata
				objectMetadata = client.headObject(new HeadObjectRequest(bucketName, key)).getMetadata();
			} finally {
				LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
			}

			final ObjectMetadata meta = new ObjectMetadata(); // 拷贝后object的metadata

			// 设置新文件（拷贝后的object）长度等参数
			meta.setContentLength(objectMetadata.getContentLength());
			meta.setContentType(objectMetadata.getContentType());

			String constrainNameUtf8 = null;
			try {
				constrainNameUtf8 = URLEncoder.encode(constrainName, "UTF-8");
			} catch (Throwable e) {
			}

			if (constrainNameUtf8 != null && constrainNameUtf8.length() > 0) {
				constrainName = constrainNameUtf8;
			}

			if (constrainName == null || constrainName.length() <= 0) {
				constrainName = hash;
			}

			meta.setContentDisposition("attachment;filename*=UTF-8''" + constrainName + "." + DOCUMENT_TYPE);

			copyObjectRequest.setNewObjectMetadata(meta);

			try {
				LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
				// 执行操作
				CopyObjectResult copyObjectResult = client.copyObject(copyObjectRequest);

				return (copyObjectResult != null);
			} finally {
				LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
			}

		} catch (Throwable e) {
			// Any failure, including a null metadata result, is logged at debug level and reported
			// as false.
			LogUtil.getInstance().debug(constrainName + ": OSS updatePDFDownloadName error->"
					+ e.getMessage());
			return false;
		}
	}

	/**
	 * 获取文档大小
	 * @param hash 文档hash值
	 * @return
	 */
	public int getDocumentLength(String hash) {
		return getObjectLength(hash, false);
	}
	
	/**
	 * 获取源文件文档大小
	 * @param hash 文档hash值
	 * @return
	 */
	public int getSourceFileLength(String hash) {
		return getObjectLength(hash, true);
	}
	
	private int getObjectLength(String hash, Boolean isSourceFile) {
		// The key is chosen by the flag and matches the upload keys: source/<hash>.source or
		// documents/<hash>.pdf.
		String key = isSourceFile ? OSS_SOURCE_FOLDER + "/" + hash + "." + SOURCE_TYPE
									: OSS_DOCUMENTS_FOLDER + "/" + hash + "." + DOCUMENT_TYPE;
		String bucketName = DOCUMENTS_BUCKET_NAME;
		
		// Returns -1 if the metadata is null, 0 if any exception occurs (such as a missing
		// object), and otherwise the content length cast to int.
		int length = -1;
		
		try {
			LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
			ObjectMetadata objectMetadata = client.headObject(new HeadObjectRequest(bucketName, key)).getMetadata();
			
			if (objectMetadata != null) {
				length = (int) objectMetadata.getContentLength();
			}
		} catch (Throwable e) {
			length = 0;
		} finally {
			LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
		}
		
		return length;
	}
	
	/**
	 * 判断源文档是否存在
	 * @param hash
	 * @return
	 */
	public boolean doesSourceFileExist(String hash) {
		String key = OSS_SOURCE_FOLDER + "/" + hash + "." + SOURCE_TYPE;
		String bucketName = DOCUMENTS_BUCKET_NAME;
		
		try {
			LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
			// 可以读取文件（判断文件是否存在）
			return _doesObjectExist(bucketName, key);
		} finally {
			LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
		}
	}
	
	/**
	 * 判断文档是否存在
	 * @param hash
	 * @return
	 */
	public boolean doesDocumentExist(String hash) {
		// The shared lock is held while the existence check runs; the finally block releases it
		// after the return value is computed.
		String key = OSS_DOCUMENTS_FOLDER + "/" + hash + "." + DOCUMENT_TYPE;
		String bucketName = DOCUMENTS_BUCKET_NAME;
		
		try {
			LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
			// 可以读取文件（判断文件是否存在）
			return _doesObjectExist(bucketName, key);
		} finally {
			LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
		}
	}
	
	/**
	 * 设置源文件内容
	 * @param hash
	 * @param uploadFileName
	 * @return
	 */
	public Boolean setSourceFileContent(String hash, String uploadFileName) {
		String key = OSS_SOURCE_FOLDER + "/" + hash + "." + SOURCE_TYPE;
		
		String bucketName = DOCUMENTS_BUCKET_NAME;
		
		try {
			CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, key, bucketName, key);
			ObjectMetadata headObject = null;
			
			try {
				LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
				headObject = client.headObject(new HeadObjectRequest(bucketName, key)).getMetadata();
			} finally {
				LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
			}
			
			// Null metadata leads to the false at the end with no copy.
			if (headObject != null) {
				final ObjectMetadata objectMetadata = new ObjectMetadata();
				
				objectMetadata.setContentLength(headObject.getContentLength());
				objectMetadata.setContentType(headObject.getContentType());
				// 下载文件时显示的文件名称
				String constrainName = URLEncoder.encode(StringUtil.getFileName(uploadFileName, false), "UTF-8");
				
				if (constrainName == null || constrainName.length() <= 0) {
					constrainName = hash;
				}

				// Unlike the PDF case, no extension is appended; the encoded name, or the hash
				// when that is empty, is used as is.
				objectMetadata.setContentDisposition("attachment;filename*=UTF-8''" + constrainName);
				copyObjectRequest.setNewObjectMetadata(objectMetadata);
				
				try {
					LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
					// 执行操作
					CopyObjectResult copyObjectResult = client.copyObject(copyObjectRequest);
					
					return (copyObjectResult != null);
				} finally {
					LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
				}
			}
		} catch (Throwable e) {
			// Failures are logged and fall through to return false.
			LogUtil.getInstance().trace("OSS setUploadFileContent error: ", e, OSSUtil.class);
		}

		return false;
	}
	
	/**
	 * 判断对应页的图片是否存在
	 * @param hash
	 * @param type
	 * @param version
	 * @return
	 */
	public boolean doesPageExist(String hash, String type, int version) {
		// Same page key as getURL builds for image types, but always looked up in the documents
		// bucket.
		String key = type + "/" + type + "_" + hash + "_page" + version + "." + type;
		String bucketName = DOCUMENTS_BUCKET_NAME;
		
		try {
			LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
			// 可以读取文件（判断文件是否存在）
			return _doesObjectExist(bucketName, key);
		} finally {
			LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
		}
	}
	
	/**
	 * 判断合并图片是否存在
	 * @param hash
	 * @param extName
	 * @return
	 */
	public boolean doesMergedImageExist(String hash, String extName) {
		// Matches the mergedImages key that getURL builds from hash and constrainName.
		String key = MERGED_IMAGES_FOLDER + "/" + hash + "." + extName;
		String bucketName = DOCUMENTS_BUCKET_NAME;
		
		try {
			LockManager.getInstance().lock(OSS_CLIENT_LOCK_ID);
			// 可以读取文件（判断文件是否存在）
			return _doesObjectExist(bucketName, key);
		} finally {
			LockManager.getInstance().unlock(OSS_CLIENT_LOCK_ID);
		}
	}

	/**
	 * Callers hold the shared lock before calling this. Client and service exceptions both become
	 * false, so a network failure looks the same as a missing object; other runtime exceptions
	 * still propagate.
	 */
	private boolean _doesObjectExist(String bucketName, String key) {
		try {
			return client.doesObjectExist(bucketName, key);
		} catch (ClientException e) {
			return false;
		} catch (ServiceException e) {
			return false;
		}

	}
}
