/*
 * Gives the current Unix time in whole seconds, truncating the milliseconds.
 */
package com.talnelin.camel.util;

/**
 * 时间工具
 */
public class DateUtils {

    /** 当前时间（秒） */
    public static long dateTolong() {
        return System.currentTimeMillis() / 1000L;
    }
}
