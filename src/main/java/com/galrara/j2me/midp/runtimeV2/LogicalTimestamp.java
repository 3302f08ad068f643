package com.galrara.j2me.midp.runtimeV2;

/**
 * This is a helper class to generate time stamps. In contrast to clock based
 * timestamps, which are out of our control, in this implemention we generate
 * a strictly monotonic incrementing number as time stamp.
 */
final class LogicalTimestamp
{
  private static Object sMonitor = new Object();
  private static long sTimestamp;
  
  
  /**
   * Returns a timestamp value.
   * @return A timestamp value.
   */
  static long timestamp()
  {
    // Each call returns a unique value that is strictly greater than the last one, across all
    // threads.
    synchronized(sMonitor)
    {
      return ++sTimestamp;
    }
  }
}
