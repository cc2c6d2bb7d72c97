package com.obmelia.android.exoplayer.util;

/**
 * An interface through which system clocks can be read.
 */
public interface Clock {

  /**
   * Default instance based on {@link android.os.SystemClock}.
   */
  Clock DEFAULT = new SystemClock();

  /**
   * See {@link android.os.SystemClock#elapsedRealtime()}.
   */
  long elapsedRealtime();

  /**
   * See {@link android.os.SystemClock#sleep(long)}.
   */
  void sleep(long sleepTimeMs);

}
