// Stand-in for Alibaba Cloud's OSS server (it cannot be had here): an HTTP server on 127.0.0.1 that keeps the
// objects sent to it, for the part of the OSS REST protocol that this project's SDK calls use. Path-style
// addresses (/bucket/key); no signature check.
package oss;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class OssServer {

	/** an object as it was sent */
	public static class StoredObject {
		public final byte[] body;
		public final String contentType;
		public final String contentDisposition;

		StoredObject(byte[] body, String contentType, String contentDisposition) {
			this.body = body;
			this.contentType = contentType;
			this.contentDisposition = contentDisposition;
		}
	}

	private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

	private final MockWebServer server = new MockWebServer();
	private final Map<String, StoredObject> objects = new ConcurrentHashMap<String, StoredObject>();
	// uploadId -> the object's headers, and its parts by number
	private final Map<String, StoredObject> uploads = new ConcurrentHashMap<String, StoredObject>();
	private final Map<String, Map<Integer, byte[]>> parts = new ConcurrentHashMap<String, Map<Integer, byte[]>>();

	/** starts on a free port; returns the endpoint, http://127.0.0.1:port */
	public String start() throws IOException {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return OssServer.this.dispatch(request);
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		return "http://127.0.0.1:" + server.getPort();
	}

	public void shutdown() throws IOException {
		server.shutdown();
	}

	public StoredObject get(String bucket, String key) {
		return objects.get(bucket + "/" + key);
	}

	private MockResponse dispatch(RecordedRequest request) {
		HttpUrl url = request.getRequestUrl();
		List<String> segments = url.pathSegments();
		String bucket = segments.get(0);
		String key = String.join("/", segments.subList(1, segments.size()));
		String name = bucket + "/" + key;
		String uploadId = url.queryParameter("uploadId");
		byte[] body = request.getBody().readByteArray();
		String method = request.getMethod();

		if ("PUT".equals(method) && uploadId != null) {                       // upload part
			Map<Integer, byte[]> uploaded = parts.get(uploadId);
			if (uploaded == null)
				return error(404, "NoSuchUpload", "The specified upload does not exist.");
			uploaded.put(Integer.valueOf(url.queryParameter("partNumber")), body);
			return response(200).setHeader("ETag", etag(body));
		}
		if ("PUT".equals(method) && request.getHeader("x-oss-copy-source") != null) {   // copy object
			StoredObject source = objects.get(decode(request.getHeader("x-oss-copy-source")).substring(1));
			if (source == null)
				return error(404, "NoSuchKey", "The specified key does not exist.");
			StoredObject copy = source;
			if ("REPLACE".equalsIgnoreCase(request.getHeader("x-oss-metadata-directive")))
				copy = stored(source.body, request);
			objects.put(name, copy);
			SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
			return xml(200, "<CopyObjectResult><LastModified>" + iso8601.format(new Date()) + "</LastModified><ETag>"
					+ etag(copy.body) + "</ETag></CopyObjectResult>");
		}
		if ("PUT".equals(method)) {                                             // put object
			objects.put(name, stored(body, request));
			return response(200).setHeader("ETag", etag(body));
		}
		if ("POST".equals(method) && url.queryParameterNames().contains("uploads")) {   // initiate multipart upload
			uploadId = UUID.randomUUID().toString().replace("-", "");
			uploads.put(uploadId, stored(null, request));
			parts.put(uploadId, new ConcurrentHashMap<Integer, byte[]>());
			return xml(200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>"
					+ uploadId + "</UploadId></InitiateMultipartUploadResult>");
		}
		if ("POST".equals(method) && uploadId != null) {                      // complete multipart upload
			StoredObject upload = uploads.remove(uploadId);
			Map<Integer, byte[]> uploaded = parts.remove(uploadId);
			if (upload == null)
				return error(404, "NoSuchUpload", "The specified upload does not exist.");
			Buffer whole = new Buffer();
			Matcher number = PART_NUMBER.matcher(new String(body));
			while (number.find()) {
				byte[] part = uploaded.get(Integer.valueOf(number.group(1)));
				if (part == null)
					return error(400, "InvalidPart", "One or more of the specified parts could not be found.");
				whole.write(part);
			}
			StoredObject object = new StoredObject(whole.readByteArray(), upload.contentType, upload.contentDisposition);
			objects.put(name, object);
			return xml(200, "<CompleteMultipartUploadResult><Location>" + url + "</Location><Bucket>" + bucket + "</Bucket><Key>"
					+ key + "</Key><ETag>" + etag(object.body) + "</ETag></CompleteMultipartUploadResult>");
		}

		StoredObject object = objects.get(name);
		if ("HEAD".equals(method) || "GET".equals(method)) {
			if (object == null)
				return "HEAD".equals(method) ? response(404) : error(404, "NoSuchKey", "The specified key does not exist.");
			MockResponse response = response(200).setHeader("ETag", etag(object.body));
			if (object.contentType != null)
				response.setHeader("Content-Type", object.contentType);
			if (object.contentDisposition != null)
				response.setHeader("Content-Disposition", object.contentDisposition);
			if ("GET".equals(method))
				return response.setBody(new Buffer().write(object.body));
			return response.setHeader("Content-Length", object.body.length);
		}
		return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
	}

	/** the body with the headers the request sent for it */
	private static StoredObject stored(byte[] body, RecordedRequest request) {
		return new StoredObject(body, request.getHeader("Content-Type"), request.getHeader("Content-Disposition"));
	}

	private static MockResponse response(int code) {
		return new MockResponse().setResponseCode(code).setHeader("x-oss-request-id", UUID.randomUUID().toString());
	}

	private static MockResponse xml(int code, String xml) {
		return response(code).setHeader("Content-Type", "application/xml")
				.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
	}

	private static MockResponse error(int code, String errorCode, String message) {
		return xml(code, "<Error><Code>" + errorCode + "</Code><Message>" + message + "</Message><RequestId>"
				+ UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>");
	}

	private static String etag(byte[] body) {
		try {
			StringBuilder hex = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("MD5").digest(body))
				hex.append(String.format("%02X", b));
			return hex.append('"').toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
