/*
 * Adds up wall-clock milliseconds over start/stop intervals; reset clears the total, and its
 * methods are not synchronized.
 */
package se.dradedex.util;

public class Timer {

  private long startTime = 0;

  private long millis = 0;

  private boolean running = false;

  private String label = "";

  public Timer() {}

  public Timer(String label) {
    this.label = label + ": ";
  }

  public void start() {
    startTime = System.currentTimeMillis();
    running = true;
  }

  public void stop() {
    if (running) {
      millis += System.currentTimeMillis()-startTime;
      running = false;
    }
  }

  public void reset() {
    startTime = System.currentTimeMillis();
    millis = 0;
  }

  public long getMillis() {
    if (running) {
      return System.currentTimeMillis()-startTime+millis;
    } else {
      return millis;
    }
  }

  /**
   * Shows the total in seconds, for example 1234 ms with label "Load" prints "Load: 1.234s".
   */
  public String toString() {
    return label + getMillis()/1000f + "s";
  }

}
