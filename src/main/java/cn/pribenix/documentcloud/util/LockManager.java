package cn.pribenix.documentcloud.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class LockManager {

	private static final LockManager instance = new LockManager();
	// 每个锁id一个等待对象，wait/notifyAll 用
	private static final Map<String, Object> monitors = new ConcurrentHashMap<String, Object>();

	private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

	public static LockManager getInstance() {
		return instance;
	}

	public static String getLockId(String key) {
		return "LOCK::" + key;
	}

	public void lock(String id) {
		locks.computeIfAbsent(id, k -> new ReentrantLock()).lock();
	}

	public void unlock(String id) {
		locks.get(id).unlock();
	}

	public static void wait(String id, long timeout) {
		Object monitor = monitor(id);
		synchronized (monitor) {
			try {
				monitor.wait(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void notifyAll(String id) {
		Object monitor = monitor(id);
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	private static Object monitor(String id) {
		return monitors.computeIfAbsent(id, k -> new Object());
	}
}
