package cn.pribenix.documentcloud.android_upgrade;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import cn.pribenix.documentcloud.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载（extra url）并安装（extra file）APK
 */
public class DownloadService extends IntentService {

	static final String URL = "url";
	private static final String FILE = "file";

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String path = intent.getStringExtra(FILE);
		// A file extra takes precedence, and only without one is the url extra downloaded.
		File apk = path != null ? new File(path) : download(intent.getStringExtra(URL));
		if (apk != null)
			install(apk);
	}

	private File download(String url) {
		// The file is named after the URL's last path segment, e.g. ".../releases/app-2.0.apk"
		// gives "app-2.0.apk", so a later download of the same name overwrites it.
		File apk = new File(getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} finally {
				connection.disconnect();
			}
			return apk;
		} catch (IOException e) {
			LogUtil.getInstance().trace("APK download error: ", e, DownloadService.class);
			// A partial file is removed, and null means nothing gets installed.
			apk.delete();
			return null;
		}
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because the activity is started from a service, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
