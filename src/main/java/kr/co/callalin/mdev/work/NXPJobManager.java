/*
 * Runs queued jobs one at a time on a single background thread shared through getInstance. Callers
 * add work with enQueue, which blocks while two items are already waiting. The thread takes each
 * item in order and calls exec, and a killer marker put by destory ends the loop.
 */
package kr.co.callalin.mdev.work;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NXPJobManager extends Thread {

	public interface NXPWorkJob {
		public void exec();
	}

	public interface NXPJobManagerKiller {
	}

	/**
	 * Static, so every instance shares this one two-slot queue.
	 */
	private static BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(2);
	private static volatile NXPJobManager instance = null;
	private volatile boolean isSuspended = false;

	public NXPJobManager() {
		// Building the object starts its thread at once, so no separate start call is needed.
		if (!this.isAlive()) {
			this.start();
		}
	}

	public static NXPJobManager getInstance() {
		if (instance == null) {
			synchronized (NXPJobManager.class) {
				if (instance == null) {
					instance = new NXPJobManager();
				}
			}
		}
		return instance;
	}

	public void enQueue(NXPWorkJob job) {
		try {
			queue.put(job);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void deQueue(NXPWorkJob job) {
		queue.remove(job);
	}

	@Override
	public void run() {
		while (true) {
			// While suspended, jobs stay in the queue and the loop keeps checking the flag.
			if (!isSuspended) {
				try {
					Object jobObject = queue.take();
					if (jobObject instanceof NXPJobManagerKiller) {
						// Returning ends run and stops the thread, and after that nothing takes
						// items from the queue.
						return;
					}
					NXPWorkJob job = (NXPWorkJob) jobObject;
					// A job that throws does not end the worker; the next job runs.
					job.exec();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void suspended() {
		this.isSuspended = true;
	}

	public void resumed() {
		this.isSuspended = false;
	}

	public void destory() {
		try {
			queue.put(new NXPJobManagerKiller() {
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finalize() {
		this.destory();
	}
}
