package cn.pribenix.documentcloud.android_upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import cn.pribenix.documentcloud.Device;
import cn.pribenix.documentcloud.DocumentModule;
import cn.pribenix.documentcloud.util.DocumentUtils;
import cn.pribenix.documentcloud.util.OSSUtil;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * Any bytes will do, because only the copy's content is compared.
	 */
	private static final byte[] APK = "PK apk bytes".getBytes();

	private Device device;
	private DocumentModule module;

	@Before
	public void start() throws Exception {
		device = new Device(false);
		module = new DocumentModule(device.context);
		shadowOf(device.app).clearStartedServices();      // the scanning service
	}

	@After
	public void stop() throws Exception {
		device.oss.shutdown();
	}

	private void assertInstalls(File apk) throws Exception {
		// Fails if DownloadService was never started.
		assertNotNull(device.runStartedService(DownloadService.class));
		Intent install = shadowOf(device.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Other flags may be set too, so only the NEW_TASK bit is checked.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void installAppOfAFileInstallsThatApk() throws Exception {
		// Passed as a file, so nothing is downloaded.
		File apk = new File(device.app.getCacheDir(), "update.apk");
		Files.write(apk.toPath(), APK);
		DocumentUtils.getInstance().installAPP(apk);
		assertInstalls(apk);
	}

	@Test
	public void installAppOfAnAddressDownloadsThenInstalls() throws Exception {
		// Places the APK in the local OSS server under bucket "releases".
		DocumentUtils.getInstance().getOSSClient().putObject(new PutObjectRequest("releases", "app-2.0.apk", APK));
		module.installAPP(OSSUtil.OSS_ENDPOINT + "/releases/app-2.0.apk");
		// The download is saved under the URL's last segment in the external files directory.
		assertInstalls(new File(device.app.getExternalFilesDir(null), "app-2.0.apk"));

		module.installAPP(OSSUtil.OSS_ENDPOINT + "/releases/missing.apk");
		// The service still runs for a missing object, but its failed download starts no install.
		assertNotNull(device.runStartedService(DownloadService.class));
		assertNull(shadowOf(device.app).getNextStartedActivity());
	}
}
