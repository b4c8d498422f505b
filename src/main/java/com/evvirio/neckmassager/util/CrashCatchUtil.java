/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it writes a text
 * report to external storage, logs the stack trace, and then passes control to the handler that
 * was installed before it. A report holds a timestamp, app, OS and device details, and the stack
 * trace. init must be called once, usually at application start, before any of this works, because
 * it captures the previous handler and the context.
 */
package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashCatchUtil implements UncaughtExceptionHandler {

  private static final boolean DEBUG = true;
  private static final String TAG = "CrashHandler";
  /**
   * Resolved once at class load from the external storage root.
   */
  private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/CrashLogs/";
  private static final String FILE_NAME_SUFFIX = ".txt";
  /**
   * Created eagerly, so getInstance never returns null.
   */
  private static CrashCatchUtil sInstance = new CrashCatchUtil();
  private UncaughtExceptionHandler mDefaultCrashHandler;
  private Context mContext;

  private CrashCatchUtil() {

  }

  public static CrashCatchUtil getInstance() {
    return sInstance;
  }

  /**
   * The previous default handler is read before this one replaces it, so it can still be chained
   * to later. Keeping the application context ties the stored context to the process rather than
   * to one activity.
   */
  public void init(Context context) {
    mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
    mContext = context.getApplicationContext();
    initLogsDir();
  }

  /**
   * 确保日志目录存在
   */
  private void initLogsDir() {
    File dir = new File(PATH);
    if (!dir.exists()) {
      dir.mkdirs();
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    // Write failures are mostly handled inside dumpExceptionToSDCard, so this catch only sees
    // IOExceptions that escape it.
    try {
      dumpExceptionToSDCard(throwable);
      uploadExceptionToServer();
    } catch (IOException e) {
      e.printStackTrace();
    }
    throwable.printStackTrace();
    DLog.e(TAG, getStackTraceInfo(throwable));

    // Delegating keeps the platform's normal crash handling. With no earlier handler, the process
    // is killed so it does not keep running in a broken state.
    if (mDefaultCrashHandler != null) {
      mDefaultCrashHandler.uncaughtException(thread, throwable);
    } else {
      Process.killProcess(Process.myPid());
    }
  }

  /**
   * 将错误的消息持久化到本地
   */
  private void dumpExceptionToSDCard(Throwable e) throws IOException {
    if (!DEBUG) {
      return;
    }
    // When storage is not mounted, no file is written, but the logging in uncaughtException still
    // runs.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      if (DEBUG) {
        Log.w(TAG, "sdcard unmounted,skip dump exception");
        return;
      }
    }
    initLogsDir();
    long current = System.currentTimeMillis();
    Date currentDate = new Date(current);
    // One file per second of crash time. A second crash in the same second produces the same name,
    // and FileWriter replaces the earlier file.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    String time = sdf.format(currentDate);
    String packageName = mContext.getPackageName();
    File file = new File(PATH + packageName + "_" + time + FILE_NAME_SUFFIX);
    try {
      PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      pw.println(time);
      dumpPhoneInfo(pw);
      pw.println();
      e.printStackTrace(pw);
      pw.close();
    } catch (Exception e1) {
      // Catches any failure while writing, including a package-lookup failure in dumpPhoneInfo.
      // The file may then be left partly written.
      Log.e(TAG, "dump crash info failed");
    }
  }

  /**
   * Each value is printed as a labelled line, with name and number joined by an underscore, for
   * example "App Version: " followed by versionName, "_" and versionCode.
   */
  private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
    // App版本
    PackageManager pm = mContext.getPackageManager();
    PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
    pw.print("App Version: ");
    pw.print(pi.versionName);
    pw.print('_');
    pw.println(pi.versionCode);

    // Android版本
    pw.print("OS Version: ");
    pw.print(Build.VERSION.RELEASE);
    pw.print("_");
    pw.println(Build.VERSION.SDK_INT);

    // 手机制造商
    pw.print("Vendor: ");
    pw.println(Build.MANUFACTURER);

    // 手机型号
    pw.print("Model: ");
    pw.println(Build.MODEL);

    // CPU架构
    pw.print("CPU ABI: ");
    pw.println(Build.CPU_ABI);
  }

  private void uploadExceptionToServer() {
  }

  /**
   * If printing the trace throws, the exception's message is returned instead of the trace.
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
