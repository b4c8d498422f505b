/*
 * Thin wrappers over android.util.Log in two families. The plain e/w/d/i methods prefix the
 * message with a head, DEFAULT_FLAG by default. The c-prefixed methods also append the chain of
 * calling method names read from the current stack, which costs a stack capture on every call.
 */
package com.evvirio.neckmassager.util;

import android.util.Log;

public class DLog {
    public static final String DEFAULT_FLAG = "===> ";

    /**
     * Builds the message through formatCallerMsg, which lists at most 10 method names starting at
     * stack index 5. That start index is fixed, so calling through a two-argument overload adds
     * one frame and shifts which caller is listed first.
     */
    public static void ce(String tag, String flag, String msg) {
        Log.e(tag, formatCallerMsg(flag, msg));
    }

    public static void cw(String tag, String flag, String msg) {
        Log.w(tag, formatCallerMsg(flag, msg));
    }

    public static void cd(String tag, String flag, String msg) {
        Log.d(tag, formatCallerMsg(flag, msg));
    }

    public static void ci(String tag, String flag, String msg) {
        Log.i(tag, formatCallerMsg(flag, msg));
    }

    public static void ce(String tag, String msg) {
        ce(tag, DEFAULT_FLAG, msg);
    }

    public static void cw(String tag, String msg) {
        cw(tag, DEFAULT_FLAG, msg);
    }

    public static void cd(String tag, String msg) {
        cd(tag, DEFAULT_FLAG, msg);
    }

    public static void ci(String tag, String msg) {
        ci(tag, DEFAULT_FLAG, msg);
    }

    /**
     * Head and message are joined by a single space. For example, e("T", "x") becomes "===> " + "
     * " + "x" = "===>  x", with two spaces, because DEFAULT_FLAG already ends in a space.
     */
    public static void e(String tag, String head, String msg) {
        Log.e(tag, head + " " + msg);
    }

    public static void w(String tag, String head, String msg) {
        Log.w(tag, head + " " + msg);
    }

    public static void d(String tag, String head, String msg) {
        Log.d(tag, head + " " + msg);
    }

    public static void i(String tag, String head, String msg) {
        Log.i(tag, head + " " + msg);
    }

    public static void e(String tag, String msg) {
        e(tag, DEFAULT_FLAG, msg);
    }

    public static void w(String tag, String msg) {
        w(tag, DEFAULT_FLAG, msg);
    }

    public static void d(String tag, String msg) {
        d(tag, DEFAULT_FLAG, msg);
    }

    public static void i(String tag, String msg) {
        i(tag, DEFAULT_FLAG, msg);
    }

    private static String formatCallerMsg(String head, String msg) {
        return head + " " + msg + " 【from " + CommonUtil.getCallerName(5, 10) + "】";
    }

    private static String formatCallerMsg(String msg) {
        return DEFAULT_FLAG + msg + " 【from " + CommonUtil.getCallerName(5, 10) + "】";
    }
}
