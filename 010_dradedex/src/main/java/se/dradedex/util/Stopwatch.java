/*
 * Accumulates wall-clock time over repeated start/stop intervals, adding the open interval when
 * read; all methods synchronize on the instance.
 */
package se.dradedex.util;

public class Stopwatch {

	private long startTime = 0;
	private long millis = 0;
	private boolean running = false;
	private String label = "";

	public Stopwatch() {
	}

	public Stopwatch(String label) {
		// The ": " suffix separates label from seconds in toString; unlabeled watches print only
		// seconds.
		this.label = label + ": ";
	}

	/**
	 * Start or continue the stopwatch.
	 */
	public synchronized void start() {
		if (!isRunning()) {
			startTime = System.currentTimeMillis();
			running = true;
		}
	}

	/**
	 * Stop the stopwatch.
	 */
	public synchronized void stop() {
		if (isRunning()) {
			millis += System.currentTimeMillis() - startTime;
			running = false;
		}
	}

	/**
	 * Reset the accumulated time; a running stopwatch keeps running from now.
	 */
	public synchronized void reset() {
		startTime = System.currentTimeMillis();
		millis = 0;
	}

	public synchronized long getMillis() {
		if (isRunning()) {
			// Example: 300 ms already stored plus 200 ms since start returns 500.
			return System.currentTimeMillis() - startTime + millis;
		} else {
			return millis;
		}
	}

	@Override
	public synchronized String toString() {
		// Float division turns 1500 ms into "1.5s".
		return label + (((float) getMillis()) / 1000) + "s";
	}

	public synchronized boolean isRunning() {
		return running;
	}
}
