package cn.pribenix.documentcloud.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPool {

	private static ThreadPool instance;

	public static synchronized ThreadPool getInstance() {
		if (instance == null)
			instance = new ThreadPool();
		return instance;
	}

	private final ExecutorService executor;

	private ThreadPool() {
		// 后台线程不阻止程序退出
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "ThreadPool");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void run(Runnable task) {
		executor.execute(task);
	}
}
