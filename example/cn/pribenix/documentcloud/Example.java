package cn.pribenix.documentcloud;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric and plays its JavaScript side:
 * mvn -B test -Dtest=Example [-Ddocs=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Device device = new Device(true);

		File storage = Environment.getExternalStorageDirectory();
		for (File doc : new File(System.getProperty("docs", "example/docs")).listFiles())
			Files.copy(doc.toPath(), new File(storage, doc.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

		DocumentModule module = new DocumentModule(device.context);
		Device.Result list = new Device.Result();
		module.getDocuments("", list);
		System.out.println("getDocuments: \"" + list.get() + "\"");

		device.runStartedService(FileIntentService.class);
		for (Device.Event event : device.events("UpdateListener")) {
			JSONArray documents = new JSONArray((String) event.data.get("documents"));
			System.out.println("UpdateListener:");
			for (int i = 0; i < documents.length(); i++)
				System.out.println("  " + documents.getJSONObject(i));
		}

		list = new Device.Result();
		module.getDocuments("", list);
		JSONObject first = new JSONArray((String) list.get()).getJSONObject(0);
		System.out.println("upload " + first.getString("absolutePath"));
		Device.Result uploaded = new Device.Result();
		module.upload(first.getString("absolutePath"), first.getString("token"), "example-user", uploaded);
		System.out.println("upload result: " + uploaded.get());
		device.oss.shutdown();
	}
}
