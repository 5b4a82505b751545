package se.dradedex.util;

/**
 * A thread safe stopwatch class.
 * <P>
 * The <code>Stopwatch</code> class accumulates time while it is running
 * When stopped time will not accumulate.
 */

public class Stopwatch {

  private long startTime = 0;

  private long millis = 0;

  private boolean running = false;

  private String label = "";

  /**
   * Stopped and reset construction method.
   */

  public Stopwatch() {}

  /**
   * Stopped and reset construction method.
   *
   * @param label Prepended to toString
   */

  public Stopwatch(String label) {
    this.label = label + ": ";
  }

  /**
   * Start or resume.
   */

  public synchronized void start() {
    // Starting while running is ignored, so time already counted is not lost.
    if (!isRunning()) {
      startTime = System.currentTimeMillis();
      running = true;
    }
  }

  /**
   * Stop or pause. No more time will be added.
   */

  public synchronized void stop() {
    if (isRunning()) {
      // Time adds up across start/stop pairs.
      millis += System.currentTimeMillis()-startTime;
      running = false;
    }
  }

  /**
   * Reset to zero.
   */

  public synchronized void reset() {
    // Reset while running keeps it running, counting from now.
    startTime = System.currentTimeMillis();
    millis = 0;
  }

  public synchronized long getMillis() {
    if (isRunning()) {
      return System.currentTimeMillis()-startTime+millis;
    } else {
      return millis;
    }
  }

  /**
   * Get time as seconds.
   * @return Seconds and fraction, ex. "Time: 1.234s"
   */

  public synchronized String toString() {
    // 1234 ms with label "Time" gives "Time: 1.234s".
    return label + getMillis()/1000f + "s";
  }

  public synchronized boolean isRunning() {
    return running;
  }

}
