package cn.pribenix.documentcloud.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class GetSystemInfoUtilTest {

	@Test
	public void uniqueIdJoinsImeisSerialModelAndVersion() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted so that the device ids can be read at all.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(0, "861234567890123");
		shadowOf(telephony).setDeviceId(1, "861234567890124");
		ShadowSystemProperties.override("ro.serialno", "SN0042");

		// The fields are joined with "|", led by a "|": slot 0's IMEI, slot 1's, the serial, then
		// the two Build values.
		assertEquals("|861234567890123|861234567890124|SN0042|robolectric|" + Build.DISPLAY, GetSystemInfoUtil.getUniqueID(app));
	}

	@Test
	public void aHexMeidCountsFourteenDigits() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A1000012345678");

		// Hex letters count as well: "A1000012345678" has 14 characters.
		assertEquals(14, GetSystemInfoUtil.getDeviceIdLength(app));
	}
}
