package cn.pribenix.documentcloud.util;

import static cn.pribenix.documentcloud.util.OSSUtil.DOCUMENTS_BUCKET_NAME;
import static cn.pribenix.documentcloud.util.OSSUtil.IMAGES_BUCKET_NAME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.pribenix.documentcloud.Device;
import cn.pribenix.documentcloud.DocumentModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oss.OssServer;

@RunWith(RobolectricTestRunner.class)
public class OSSUtilTest {

	private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	private static final byte[] BYTES = "stored bytes".getBytes();

	private Device device;
	private OSSUtil util;

	@Before
	public void start() throws Exception {
		device = new Device(false);
		new DocumentModule(device.context);
		// The module is built first, so DocumentUtils holds a client for this device's server.
		util = OSSUtil.getInstance(DocumentUtils.getInstance().getOSSClient());
	}

	@After
	public void stop() throws IOException {
		device.oss.shutdown();
	}

	private static ByteArrayInputStream stream() {
		return new ByteArrayInputStream(BYTES);
	}

	private void assertStored(String bucket, String key, String type, String disposition) {
		OssServer.StoredObject stored = device.oss.get(bucket, key);
		assertArrayEquals(key, BYTES, stored.body);
		assertEquals(type, stored.contentType);
		if (disposition != null)
			assertEquals(disposition, stored.contentDisposition);
	}

	@Test
	public void uploadFileStoresThePdfAndTheSourceFile() throws IOException {
		// The name is taken after the last backslash, and its extension is replaced by the type's.
		util.uploadFile("pdf", "h1", "C:\\docs\\年报 2026.docx", stream(), BYTES.length);
		// The name is UTF-8 percent-encoded with spaces as "+", e.g. 年 becomes %E5%B9%B4 and the
		// space between words becomes +.
		assertStored(DOCUMENTS_BUCKET_NAME, "documents/h1.pdf", "application/pdf", "attachment;filename*=UTF-8''%E5%B9%B4%E6%8A%A5+2026.pdf");
		util.uploadFile("source", "h1", "C:\\docs\\年报 2026.docx", stream(), BYTES.length);
		// A source file keeps its own extension, and its MIME type comes from that extension.
		assertStored(DOCUMENTS_BUCKET_NAME, "source/h1.source", DOCX, "attachment;filename*=UTF-8''%E5%B9%B4%E6%8A%A5+2026.docx");

		// A null stream of length 0 stores nothing and throws nothing.
		util.uploadFile("pdf", "h2", "a.docx", null, 0);
		assertNull(device.oss.get(DOCUMENTS_BUCKET_NAME, "documents/h2.pdf"));
	}

	@Test
	public void uploadsThatStoreNothingThrow() throws IOException {
		// An unknown upload type throws, and so does any upload when the server is down.
		assertThrows(IOException.class, () -> util.uploadFile("docx", "h10", "a.docx", stream(), BYTES.length));
		device.oss.shutdown();
		assertThrows(IOException.class, () -> util.uploadStream("png", "openid.png", stream(), BYTES.length));
	}

	@Test
	public void uploadStreamsLandInTheirCallersFolder() throws IOException {
		util.uploadStream("png", "openid.png", stream(), BYTES.length);
		// Each caller has its own bucket, folder and disposition. User thumbs are stored inline in
		// the images bucket, and merged images as attachments in the documents bucket.
		assertStored(IMAGES_BUCKET_NAME, "userThumbs/openid.png", "image/png", "inline");
		util.uploadMergedImage("jpg", "h3.jpg", stream(), BYTES.length, "merged.jpg");
		assertStored(DOCUMENTS_BUCKET_NAME, "mergedImages/h3.jpg", "image/jpeg", "attachment;filename*=UTF-8''merged.jpg");
		util.uploadImageForThird(OSSUtil.WECHAT_IMAGES_FOLDER, "svg", "h3_page1.svg", stream(), BYTES.length);
		assertStored(IMAGES_BUCKET_NAME, "wechatImages/h3_page1.svg", "image/svg+xml", "inline");
	}

	@Test
	public void existenceAndLengthFollowTheUploads() throws IOException {
		// In round 0 nothing exists and every length is 0. In round 1, after the uploads,
		// everything exists with the 12 bytes of BYTES.
		for (int round = 0; round < 2; round++) {
			boolean uploaded = round > 0;
			assertEquals(uploaded, util.doesDocumentExist("h4"));
			assertEquals(uploaded, util.doesSourceFileExist("h4"));
			assertEquals(uploaded, util.doesPageExist("h4", "svg", 2));
			assertEquals(uploaded, util.doesMergedImageExist("h4", "jpg"));
			assertEquals(uploaded ? BYTES.length : 0, util.getDocumentLength("h4"));
			assertEquals(uploaded ? BYTES.length : 0, util.getSourceFileLength("h4"));

			util.uploadFile("pdf", "h4", "a.docx", stream(), BYTES.length);
			util.uploadFile("source", "h4", "a.docx", stream(), BYTES.length);
			// The key "svg_h4_page2.svg" in folder "svg" is what doesPageExist("h4", "svg", 2)
			// looks for.
			util.uploadStream(DOCUMENTS_BUCKET_NAME, "svg", "svg", "svg_h4_page2.svg", stream(), BYTES.length);
			util.uploadMergedImage("jpg", "h4.jpg", stream(), BYTES.length, "a.jpg");
		}
	}

	@Test
	public void downloadNamesChangeOnlyOnStoredFiles() throws IOException {
		// Renaming a PDF that was never stored still reports true and creates nothing. Setting a
		// missing source file's content reports false.
		assertTrue(util.updatePDFDownloadName("h5", "new.docx"));
		assertNull(device.oss.get(DOCUMENTS_BUCKET_NAME, "documents/h5.pdf"));
		assertFalse(util.setSourceFileContent("h5", "new.docx"));

		util.uploadFile("pdf", "h5", "old.docx", stream(), BYTES.length);
		util.uploadFile("source", "h5", "old.docx", stream(), BYTES.length);
		// The name may come from a Windows or a Unix path. Only the last segment is used, with the
		// PDF's extension.
		assertTrue(util.updatePDFDownloadName("h5", "D:\\new name.docx"));
		assertStored(DOCUMENTS_BUCKET_NAME, "documents/h5.pdf", "application/pdf", "attachment;filename*=UTF-8''new+name.pdf");
		assertTrue(util.setSourceFileContent("h5", "/sdcard/new.docx"));
		assertStored(DOCUMENTS_BUCKET_NAME, "source/h5.source", DOCX, "attachment;filename*=UTF-8''new.docx");
	}

	@Test
	public void urlsArePresignedForTheBucketAndKeyOfEachType() throws IOException {
		util.uploadFile("pdf", "h6", "a.docx", stream(), BYTES.length);
		util.uploadFile("source", "h6", "a.docx", stream(), BYTES.length);
		util.uploadStream(DOCUMENTS_BUCKET_NAME, "svg", "svg", "svg_h6_page3.svg", stream(), BYTES.length);
		util.uploadMergedImage("jpg", "h6.jpg", stream(), BYTES.length, "a.jpg");
		util.uploadImageForThird(OSSUtil.TOUTIAO_IMAGES_FOLDER, "png", "h6_page2.png", stream(), BYTES.length);

		// The URLs use https even though the local endpoint is http, with the bucket as the first
		// path segment.
		String https = OSSUtil.OSS_ENDPOINT.replaceFirst("http:", "https:") + "/";
		String[][] expected = {
				{ util.getOSSURL("h6", null), DOCUMENTS_BUCKET_NAME + "/documents/h6.pdf?" },
				{ util.getSourceOSSURL("h6", null), DOCUMENTS_BUCKET_NAME + "/source/h6.source?" },
				{ util.getOSSURL("h6", "svg", 3, null), DOCUMENTS_BUCKET_NAME + "/svg/svg_h6_page3.svg?" },
				{ util.getURL("h6", "mergedImages", 1, -1, null, "jpg"), DOCUMENTS_BUCKET_NAME + "/mergedImages/h6.jpg?" },
				{ util.getURL("h6", "toutiaoImages", 2, -1, null, "png"), IMAGES_BUCKET_NAME + "/toutiaoImages/h6_page2.png?" } };
		for (String[] url : expected)
			assertTrue(url[0], url[0].startsWith(https + url[1]) && url[0].contains("Signature="));
		// An empty hash gives no URL.
		assertNull(util.getOSSURL("", "pdf", null));

		// without a duration the link lasts long
		String lasting = util.getOSSURL("h6", "pdf", null);
		// Without a duration, Expires lies more than an hour after now.
		assertTrue(lasting, Long.parseLong(lasting.replaceAll(".*[?&]Expires=(\\d+).*", "$1")) > System.currentTimeMillis() / 1000 + 3600);
	}

	@Test
	public void aSvgPageThatNeverAppearsFallsBackToThePngThenToTheWaitingImage() throws IOException {
		util.uploadStream(DOCUMENTS_BUCKET_NAME, "png", "png", "png_h7_page1.png", stream(), BYTES.length);
		String png = util.getOSSURL("h7", "svg", 1, null);
		assertTrue(png, png.contains("/" + DOCUMENTS_BUCKET_NAME + "/png/png_h7_page1.png?"));
		// If neither the SVG nor the PNG page exists, the fixed waiting image is returned.
		assertEquals(OSSUtil.OSS_RESOURCE_BASE + "resources/waiting.png", util.getOSSURL("h8", "svg", 1, null));
	}

	@Test
	public void thirdPartyImagesUseTheCustomDomains() {
		// Safe to change here, because the next test's Device sets the endpoint again.
		OSSUtil.OSS_ENDPOINT = "oss-cn-hangzhou.aliyuncs.com";
		assertEquals("https://" + IMAGES_BUCKET_NAME + ".oss-cn-hangzhou.aliyuncs.com/toutiaoImages/h9_page2.png",
				util.getImageURLForThird("toutiaoImages", "png", "h9", 2, null));
		// The "9yuntu" argument switches to a custom domain, and test mode switches that domain
		// again.
		assertEquals("https://oss.cloud-docs.example/toutiaoImages/h9_page2.png", util.getImageURLForThird("toutiaoImages", "png", "h9", 2, "9yuntu"));
		JPingUtil.setTestMode(true);
		try {
			assertEquals("https://image-test.cloud-docs.example/toutiaoImages/h9_page2.png", util.getImageURLForThird("toutiaoImages", "png", "h9", 2, "9yuntu"));
		} finally {
			// Restored even if the assertion fails, since the mode is static.
			JPingUtil.setTestMode(false);
		}
	}
}
