/*
 * Implements Clock by passing elapsed-realtime reads and sleeps straight through to Android's
 * system clock.
 */
package com.obmelia.android.exoplayer.util;

/* package */ final class SystemClock implements Clock {

  @Override
  public long elapsedRealtime() {
    return android.os.SystemClock.elapsedRealtime();
  }

  @Override
  public void sleep(long sleepTimeMs) {
    android.os.SystemClock.sleep(sleepTimeMs);
  }

}
