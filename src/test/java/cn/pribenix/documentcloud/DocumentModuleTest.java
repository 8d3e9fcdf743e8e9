package cn.pribenix.documentcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import cn.pribenix.documentcloud.util.DocumentUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import oss.OssServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentModuleTest {

	private Device device;
	private DocumentModule module;
	private File storage;

	@Before
	public void start() throws Exception {
		device = new Device(false);
		module = new DocumentModule(device.context);
		// This is the directory of the primary volume that Device mounted.
		storage = Environment.getExternalStorageDirectory();
	}

	@After
	public void stop() throws IOException {
		device.oss.shutdown();
	}

	/**
	 * mkdirs covers nested folders like "Tencent/QQfile_recv". The modification time is set after
	 * writing, because writing resets it to now.
	 */
	private static File write(File file, byte[] content, long lastModified) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		file.setLastModified(lastModified);
		return file;
	}

	/**
	 * "documents" arrives as a JSON string, not as an array.
	 */
	private static List<String> paths(Device.Event update) throws Exception {
		List<String> paths = new ArrayList<String>();
		JSONArray documents = new JSONArray((String) update.data.get("documents"));
		for (int i = 0; i < documents.length(); i++)
			paths.add(documents.getJSONObject(i).getString("absolutePath"));
		return paths;
	}

	/** whether the latest UpdateListener event, within five seconds, lists these files */
	private boolean awaitUpdate(File... files) throws Exception {
		List<String> expected = new ArrayList<String>();
		for (File file : files)
			expected.add(file.getAbsolutePath());
		// Polls 50 × 100 ms = 5 s. Only the latest event counts, and it may list more files than
		// expected.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			List<Device.Event> updates = device.events("UpdateListener");
			if (!updates.isEmpty() && paths(updates.get(updates.size() - 1)).containsAll(expected))
				return true;
		}
		return false;
	}

	/**
	 * Blocks until the promise resolves, for up to 60 s. An unknown method name falls through to
	 * getCreator.
	 */
	private Object call(String method, Object... args) throws Exception {
		Device.Result result = new Device.Result();
		switch (method) {
			case "getDocuments": module.getDocuments((String) args[0], result); break;
			case "check": module.check((String) args[0], result); break;
			case "upload": module.upload((String) args[0], (String) args[1], "user", result); break;
			case "getVersionCode": module.getVersionCode(result); break;
			case "getVersionName": module.getVersionName(result); break;
			default: module.getCreator(result);
		}
		return result.get();
	}

	@Test
	public void listsTheAcceptedDocumentsOfTheDeviceNewestFirst() throws Exception {
		// Before any scan has run, the list is an empty string.
		assertEquals("", call("getDocuments", ""));

		// Truncated to whole seconds, e.g. 12345 ms becomes 12000 ms, so the three files stay
		// exactly one second apart whatever time precision the file system keeps.
		long now = System.currentTimeMillis() / 1000 * 1000;
		File a = write(new File(storage, "a.docx"), new byte[] { 1 }, now - 3000);
		File b = write(new File(storage, "Download/b.pdf"), new byte[] { 1, 2 }, now - 2000);
		File c = write(new File(storage, "Tencent/QQfile_recv/c.xlsx"), new byte[] { 1, 2, 3 }, now - 1000);
		// The newest file, but its extension is not accepted, so it must not be listed.
		write(new File(storage, "d.xyz"), new byte[] { 1 }, now);
		device.runStartedService(FileIntentService.class);
		// the finds reach JavaScript as UpdateListener events, also those of the scan's thread for the Tencent folders
		assertTrue(awaitUpdate(a, b, c));

		JSONArray documents = new JSONArray((String) call("getDocuments", ""));
		assertEquals(3, documents.length());
		File[] newestFirst = { c, b, a };
		for (int i = 0; i < 3; i++) {
			JSONObject document = documents.getJSONObject(i);
			assertEquals(newestFirst[i].getAbsolutePath(), document.getString("absolutePath"));
			assertEquals(newestFirst[i].getName(), document.getString("name"));
			assertEquals(newestFirst[i].length(), document.getLong("size"));
			assertEquals(newestFirst[i].lastModified(), document.getLong("lastModified"));
			// Every listed document starts at progress -1.
			assertEquals(-1, document.getInt("progress"));
			// The token must resolve back to the same file.
			assertEquals(newestFirst[i], DocumentUtils.getInstance().getFile(document.getString("token")));
		}
	}

	@Test
	public void refreshDocumentsWakesTheWaitingScan() throws Exception {
		call("getDocuments", "");
		device.runStartedService(FileIntentService.class);
		File later = write(new File(storage, "Download/later.pptx"), new byte[] { 1 }, System.currentTimeMillis());
		File system = write(new File(Environment.getRootDirectory(), "manual.pdf"), new byte[] { 1 }, System.currentTimeMillis());

		// without a refresh the scan waits a minute, then ten, before the service starts again
		FileIntentService restarted = null;
		for (int i = 0; i < 50 && restarted == null; i++) {
			// Refreshed on every round, because the scan may not be waiting yet when the first
			// refresh is sent.
			module.refreshDocuments();
			Thread.sleep(100);
			restarted = device.runStartedService(FileIntentService.class);
		}
		assertNotNull(restarted);
		// the rescan covers the system's folders again, not only the storage volumes
		try {
			assertTrue(awaitUpdate(later, system));
		} finally {
			system.delete();      // the system's folders outlive the test
		}
	}

	@Test
	public void checkKeepsTheSavedDocumentsWhoseFilesExist() throws Exception {
		File kept = write(new File(storage, "kept.docx"), new byte[] { 1 }, System.currentTimeMillis());
		// One saved entry whose file exists, and one whose file was never written.
		JSONArray saved = new JSONArray()
				.put(new JSONObject().put("token", "kept-token").put("absolutePath", kept.getAbsolutePath()))
				.put(new JSONObject().put("token", "gone-token").put("absolutePath", new File(storage, "gone.docx").getAbsolutePath()));

		JSONArray documents = new JSONArray((String) call("check", saved.toString()));
		assertEquals(1, documents.length());
		assertEquals("kept-token", documents.getJSONObject(0).getString("token"));
		assertEquals(kept.getAbsolutePath(), documents.getJSONObject(0).getString("absolutePath"));
	}

	@Test
	public void insertListsTheFileUnderItsToken() throws Exception {
		File shared = write(new File(storage, "shared.txt"), new byte[] { 1 }, 0);
		String token = DocumentUtils.getInstance().insert(shared, "txt");
		assertNotNull(token);
		assertEquals(shared, DocumentUtils.getInstance().getFile(token));

		Device.Event update = null;
		// Searches every UpdateListener event for this token, for up to 5 s.
		for (int i = 0; i < 50 && update == null; i++) {
			Thread.sleep(100);
			for (Device.Event event : device.events("UpdateListener"))
				if (token.equals(event.data.get("token")))
					update = event;
		}
		assertNotNull(update);
		assertTrue(paths(update).contains(shared.getAbsolutePath()));

		File refused = write(new File(storage, "archive.xyz"), new byte[] { 1 }, 0);
		// An unaccepted extension leaves no file under whatever insert returns.
		assertNull(DocumentUtils.getInstance().getFile(DocumentUtils.getInstance().insert(refused, "xyz")));
	}

	private List<Integer> progress(String token) {
		List<Integer> progress = new ArrayList<Integer>();
		for (Device.Event event : device.events("UpdateDocProgress::" + token))
			progress.add((Integer) event.data.get("progress"));
		return progress;
	}

	@Test
	public void uploadStoresTheDocumentByteForByteAndReportsItsProgress() throws Exception {
		byte[] content = new byte[300 * 1024];      // more than one part
		// A fixed seed keeps the content the same on every run.
		new Random(7).nextBytes(content);
		// Each row holds the file name, the token, and the expected key. A docx is stored under
		// source/<token>.source and a pdf under documents/<token>.pdf.
		String[][] uploads = { { "big.docx", "docx-token", "source/docx-token.source" }, { "big.pdf", "pdf-token", "documents/pdf-token.pdf" } };
		for (String[] upload : uploads) {
			File file = write(new File(storage, upload[0]), content, 0);
			assertEquals(true, call("upload", file.getAbsolutePath(), upload[1]));

			OssServer.StoredObject stored = device.oss.get("pribenix-resources", upload[2]);
			assertNotNull(upload[2], stored);
			assertArrayEquals(content, stored.body);
			List<Integer> progress = progress(upload[1]);
			// The progress must end at 100 and rise strictly on every step.
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
			for (int i = 1; i < progress.size(); i++)
				assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
		}
	}

	@Test
	public void uploadFailsWithoutTheFileOrTheServer() throws Exception {
		assertEquals(false, call("upload", new File(storage, "missing.docx").getAbsolutePath(), "missing-token"));
		// A missing file fails before any progress is reported.
		assertTrue(progress("missing-token").isEmpty());

		device.oss.shutdown();
		File file = write(new File(storage, "offline.docx"), new byte[] { 1 }, 0);
		// With the server down, the failure shows up as a -100 progress event and a toast.
		assertEquals(false, call("upload", file.getAbsolutePath(), "offline-token"));
		assertTrue(progress("offline-token").toString(), progress("offline-token").contains(-100));
		// The toast is posted to the main looper, and it only shows once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("文档上传失败："));
	}

	@Test
	public void answersTheAppVersionAndCreatorAndShowsToasts() throws Exception {
		assertEquals(1, call("getVersionCode"));
		assertEquals("1.0", call("getVersionName"));
		String creator = (String) call("getCreator");
		assertTrue(creator, creator.matches("app_[0-9a-zA-Z]+"));
		assertEquals(creator, call("getCreator"));
		// the Build fields tell devices apart where the serial number reads unknown
		ShadowBuild.setModel("another phone");
		device.oss.shutdown();
		// A new device clears the singletons, so the creator is worked out again from the changed
		// model.
		device = new Device(false);
		module = new DocumentModule(device.context);
		assertNotEquals(creator, call("getCreator"));

		module.showToast("已上传");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已上传", ShadowToast.getTextOfLatestToast());
	}
}
