package cn.pribenix.documentcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class LockManagerTest {

	@Test
	public void oneIdExcludesASecondThreadUntilUnlocked() throws InterruptedException {
		final String id = LockManager.getLockId("OSS_CLIENT");
		// The same name yields the same id, and a different name yields a different one.
		assertEquals(id, LockManager.getLockId("OSS_CLIENT"));
		assertNotEquals(id, LockManager.getLockId("updateUI_Lock_Id"));

		final AtomicBoolean entered = new AtomicBoolean();
		LockManager.getInstance().lock(id);
		Thread second = new Thread(() -> {
			LockManager.getInstance().lock(id);
			entered.set(true);
			LockManager.getInstance().unlock(id);
		});
		second.start();
		// 300 ms gives the second thread time to reach the lock and block there.
		second.join(300);
		assertFalse(entered.get());

		LockManager.getInstance().unlock(id);
		second.join(5000);
		assertTrue(entered.get());
	}

	@Test
	public void waitReturnsOnNotifyAllOrWhenTheTimeIsUp() throws InterruptedException {
		final String id = LockManager.getLockId("loopForDocuments");
		Thread waiter = new Thread(() -> LockManager.wait(id, 60 * 1000L));
		waiter.start();
		// Waits until the waiter is actually waiting, so that notifyAll is not sent before the
		// wait begins and lost.
		while (waiter.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		LockManager.notifyAll(id);
		waiter.join(5000);
		assertFalse(waiter.isAlive());

		long begin = System.nanoTime();
		LockManager.wait(id, 200);
		// 200 ms is 200,000,000 ns.
		assertTrue(System.nanoTime() - begin >= 200 * 1000 * 1000L);
	}
}
