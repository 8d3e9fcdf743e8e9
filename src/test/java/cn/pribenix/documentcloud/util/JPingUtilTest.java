package cn.pribenix.documentcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class JPingUtilTest {

	/**
	 * Test mode is static, so it is reset to keep it from leaking into other tests.
	 */
	@After
	public void production() {
		JPingUtil.setTestMode(false);
	}

	@Test
	public void serverAddressAndPortFollowTheServerTypeAndTestMode() {
		assertEquals("mongo.appserver.example:28916", server(JPingUtil.DB_SERVER));
		assertEquals("server.appserver.example:80", server(JPingUtil.NODE_SERVER));
		assertEquals("services.appserver.example:80", server(JPingUtil.JAVA_SERVER));
		assertEquals("127.0.0.1:80", server(0));

		JPingUtil.setTestMode(true);
		assertEquals("dbtest.appserver.example:28916", server(JPingUtil.DB_SERVER));
		assertEquals("db.appserver.example:80", server(JPingUtil.NODE_SERVER));
		assertEquals("pstest.appserver.example:8080", server(JPingUtil.JAVA_SERVER));
	}

	private static String server(int type) {
		return JPingUtil.getServerAddress(type) + ":" + JPingUtil.getServerPort(type);
	}

	@Test
	public void tokensAreDistinctBase62Texts() {
		String token = JPingUtil.generateToken();
		String uuid = JPingUtil.generateUUID();
		// Each result is between 1 and 22 base-62 characters.
		assertTrue(token, token.matches("[0-9a-zA-Z]{1,22}"));
		assertTrue(uuid, uuid.matches("[0-9a-zA-Z]{1,22}"));
		assertNotEquals(token, uuid);
	}

	@Test
	public void validDriverVersionAsANumber() {
		assertEquals(740, JPingUtil.getValidDriverVersionInt());
	}

	@Test
	public void runCommandTellsWhetherTheCommandRan() {
		File here = new File(".");
		// These checks rely on "true" and "ls" being on the PATH.
		assertTrue(JPingUtil.runCommand(new String[] { "true" }));
		assertFalse(JPingUtil.runCommand(new String[] { "no-such-command-here" }));
		assertTrue(JPingUtil.runCommand("ls", here));
		assertFalse(JPingUtil.runCommand("no-such-command-here", here));
	}

	/**
	 * The timeout catches a hang. 5000 lines of 27 bytes is 135000 bytes of error output, more
	 * than a pipe buffer usually holds. A command whose error stream is not drained would block.
	 */
	@Test(timeout = 30000)
	public void runCommandReadsToTheEndOfACommandThatWritesMuchToItsErrors() throws IOException {
		File dir = Files.createTempDirectory("noisy").toFile();
		Files.write(new File(dir, "noisy.sh").toPath(), "for i in $(seq 5000); do echo 'a line on the error stream' >&2; done\n".getBytes());
		assertTrue(JPingUtil.runCommand("sh noisy.sh", dir));
	}

	@Test
	public void webRootIsTheProjectAboveTheClassesFolder() throws JPingException {
		// Expected to match the working directory the tests run from.
		assertEquals(new File("").getAbsolutePath(), JPingUtil.getWebRoot());
	}
}
