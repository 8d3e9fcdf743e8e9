package cn.pribenix.documentcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import cn.pribenix.documentcloud.util.DocumentUtils;
import cn.pribenix.documentcloud.util.OSSUtil;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import oss.OssServer;

/**
 * The host's part under Robolectric: a device with its storage mounted, the OSS stand-in, the React context whose
 * emitter keeps (and may print) the events, and Android's running of the services that the app starts.
 */
public class Device {

	/** an event that reached JavaScript */
	public static class Event {
		public final String name;
		public final Map<String, Object> data;

		Event(String name, Map<String, Object> data) {
			this.name = name;
			this.data = data;
		}
	}

	/** a JavaScript promise that the host can wait for */
	public static class Result implements Promise {
		/**
		 * Opens once, on the first resolve. Later resolves only overwrite the value.
		 */
		private final CountDownLatch resolved = new CountDownLatch(1);
		private volatile Object value;

		@Override
		public void resolve(Object value) {
			this.value = value;
			resolved.countDown();
		}

		public Object get() throws InterruptedException {
			// Fails after 60 seconds instead of hanging the test on a promise that never resolves.
			if (!resolved.await(60, TimeUnit.SECONDS))
				throw new AssertionError("promise not resolved");
			return value;
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final OssServer oss = new OssServer();
	private final List<Event> events = new ArrayList<Event>();
	public final ReactApplicationContext context;

	public Device(final boolean print) throws Exception {
		// a new app: DocumentUtils and OSSUtil are the app's singletons
		setStatic(DocumentUtils.class, "instance", null);
		setStatic(OSSUtil.class, "ossUtil", null);
		setStatic(DocumentUtils.class, "androidID", null);

		// Set after the singletons are cleared and before any DocumentModule is made on this
		// device, so the OSS calls in a test reach this local server.
		OSSUtil.OSS_ENDPOINT = oss.start();
		// the device's storage, mounted and listed among its volumes
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
				Environment.getExternalStorageDirectory(), "storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		context = new ReactApplicationContext(app, new DeviceEventManagerModule.RCTDeviceEventEmitter() {
			@Override
			public void emit(String name, Object data) {
				// Events can be emitted from the scan's own threads while the test thread reads
				// them, so the list is only touched under its lock.
				synchronized (events) {
					// Every event is expected to carry a WritableMap, and other data would fail
					// the cast. The map is copied into a plain HashMap when it is emitted.
					events.add(new Event(name, ((WritableMap) data).toHashMap()));
				}
				if (print)
					System.out.println("event " + name + " " + data);
			}
		});
	}

	public List<Event> events(String name) {
		List<Event> found = new ArrayList<Event>();
		// The matches are copied under the lock, so callers can iterate without holding it.
		synchronized (events) {
			for (Event event : events)
				if (event.name.equals(name))
					found.add(event);
		}
		return found;
	}

	/** runs the next service that the app started, as Android would, until it stops itself; null when none was started */
	public <T extends IntentService> T runStartedService(Class<T> type) throws InterruptedException {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null)
			return null;
		// Flags 0 and start id 1. The polling allows at most 600 × 100 ms = 60 s. A service still
		// running after that is returned anyway, without failing.
		IntentServiceController<T> controller = Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
		for (int i = 0; i < 600 && !shadowOf(controller.get()).isStoppedBySelf(); i++)
			Thread.sleep(100);
		return controller.get();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		// Needed because the fields are private.
		field.setAccessible(true);
		field.set(null, value);
	}
}
