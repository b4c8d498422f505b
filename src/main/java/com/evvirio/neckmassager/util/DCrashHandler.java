/*
 * Minimal uncaught-exception handler: logs the full stack trace, then ends the process with exit
 * status 0, without passing to any earlier handler.
 */
package com.evvirio.neckmassager.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

public class DCrashHandler implements UncaughtExceptionHandler {
  public static final String TAG = "DCrashHandler";

  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    DLog.e(TAG, getStackTraceInfo(e));
    System.exit(0);
  }

  /**
   * Renders the trace into a string. If printing fails, returns that failure's message.
   */
  private String getStackTraceInfo(final Throwable throwable) {
    StringWriter writer = new StringWriter();
    try (PrintWriter pw = new PrintWriter(writer)) {
      throwable.printStackTrace(pw);
    } catch (Exception e) {
      return e.getMessage();
    }
    return writer.toString();
  }
}
