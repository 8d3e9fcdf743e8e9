package cn.pribenix.documentcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

	@Test
	public void eachLevelReachesTheLogWithItsPrefix() {
		LogUtil log = LogUtil.getInstance();
		log.info("a");
		log.info("b", OSSUtil.class);
		log.error("c");
		log.error("d", OSSUtil.class);
		log.warn("e");
		log.debug("f");

		String[] prefixes = { "INFO:: ", "INFO::cn.pribenix.documentcloud.util.OSSUtil ", "ERROR:: ",
				"ERROR::cn.pribenix.documentcloud.util.OSSUtil ", "WARN:: ", "DEBUG:: " };
		// Every level logs under the tag "PRIBENIX" at DEBUG priority, in call order.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PRIBENIX");
		assertEquals(prefixes.length, logs.size());
		for (int i = 0; i < prefixes.length; i++) {
			ShadowLog.LogItem item = logs.get(i);
			assertEquals(Log.DEBUG, item.type);
			assertTrue(item.msg, item.msg.startsWith(prefixes[i]));
			// Each message ends with twelve asterisks and then its text, 'a' + i.
			assertTrue(item.msg, item.msg.endsWith("************" + (char) ('a' + i)));
		}
	}

	@Test
	public void traceCarriesTheThrowableClassAndMessage() {
		LogUtil.getInstance().trace("OSS Upload file error: ", new IllegalStateException("refused", new IOException("reset")), OSSUtil.class);

		// Robolectric clears ShadowLog between tests, so entry 0 is this test's trace.
		String msg = ShadowLog.getLogsForTag("PRIBENIX").get(0).msg;
		assertTrue(msg, msg.startsWith("TRACE:: ^^^^"));
		// Format: message, ": ", the outer throwable's class, "::", its message, then a newline.
		assertTrue(msg, msg.contains("OSS Upload file error: : java.lang.IllegalStateException::refused\n"));
	}
}
