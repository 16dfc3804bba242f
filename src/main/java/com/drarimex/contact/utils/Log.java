/*
 * A logging facade whose methods all have empty bodies, so calls produce no output.
 */
package com.drarimex.contact.utils;

public class Log {
    public static void info(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void warn(String tag, String msg) {
    }

    public static void error(String tag, String msg, Throwable tr) {
    }
}
