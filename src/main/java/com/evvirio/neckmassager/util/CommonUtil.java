package com.evvirio.neckmassager.util;

import androidx.annotation.Nullable;

public class CommonUtil {

    private static final String METHOD_NAME = "Log";  // Do not obfuscate must!
    private static final int START_INDEX = 3;
    private static final int MAX_LENGTH = 20;

    /**
    * @desc: cycle to get next object from an Array
    * @return the next object in the array, if input array is empty or null, return null.
    * @param objects the object, if it is null, return null.
    * @param currentIndex current Index
    */
    @Nullable
    public static <T> T cycle(T[] objects, int currentIndex) {
        // Null and empty arrays give null.
        if (objects == null || objects.length < 1) {
            return null;
        }
        int nextIndex = CommonUtil.cycle(currentIndex, objects.length);
        // Wraps past the end. With length 3, index 2 gives objects[0] and index 0 gives
        // objects[1]. currentIndex must be at least -1.
        return objects[nextIndex];
    }

    /**
     * @return the calling method name.
     */
    public static String getCallerName(int start, int maxLength) {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        int numOfPrinted = 0;
        String methodName = "";
        // Frames before start are skipped. Up to maxLength method names follow, nearest caller
        // first, joined by the pointing symbol.
        for (int i = 0; i < stackTraces.length && numOfPrinted < maxLength; i++) {
            if (i >= start) {
                methodName += (i > start ? " \uD83D\uDC48 " : "") + stackTraces[i].getMethodName();
                numOfPrinted++;
            }
        }
        return methodName.isEmpty() ? "None" : methodName + "";
    }

    /**
     * @return the calling method name.
     */
    public static String getCallerName() {
        // START_INDEX skips the stack-walking frames themselves. Callers nested deeper, such as
        // DLog, pass a larger start.
        return getCallerName(START_INDEX, MAX_LENGTH);
    }

    private static String getTag() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTraces.length; i++) {
            // Reports the frame just after the first one named METHOD_NAME, meaning its caller, as
            // "(File.java:line)". Renaming that method stops the match.
            if (stackTraces[i].getMethodName().equals(METHOD_NAME)) {
                int j = i + 1;
                return "(" + stackTraces[j].getFileName() + ":" + stackTraces[j].getLineNumber() + ")";
            }
        }
        return "NONE";
    }

    /**
     * Returns -1 when size is below 1. Otherwise (4, 5) gives 0 and (1, 5) gives 2.
     */
    public static int cycle(int currentIndex, int size) {
        if (size < 1) {
            return -1;
        }
        int nextIndex = currentIndex + 1;
        return nextIndex >= size ? 0 : nextIndex;
    }
}
