/*
 * Formats log messages with a level prefix and a timestamp and sends them all to Android's debug
 * log under one tag, so every level shows at debug priority. A single lazily created instance is
 * shared. The trace variants add the throwable's class and message and, optionally, the root
 * cause's stack frames.
 */
package cn.pribenix.documentcloud.util;

import android.util.Log;

import java.util.Date;

public class LogUtil {

    private static LogUtil instance;

    private LogUtil() {

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    /**
     * Null or empty text is dropped, though every caller here adds a non-empty prefix.
     */
    private void log(String text) {
        if (text != null && text.length() > 0) {
            Log.d("PRIBENIX",text);
        }
    }

    /**
     * Prefixes the current Date.toString() value and a row of asterisks.
     */
    private String getText(String message) {
        return new Date().toString() + "************" + message;
    }

    public void info(String message) {
            log("INFO:: " + getText(message));
    }

    public void info(String message, Class<?> clazz) {
            log("INFO::" + (clazz != null ? clazz.getName() : "") + " " + getText(message));
    }

    public void error(String message) {
            log("ERROR:: " + getText(message));
    }

    public void error(String message, Class<?> clazz) {
            log("ERROR::" + (clazz != null ? clazz.getName() : "") + " " + getText(message));
    }

    public void warn(String message) {
            log("WARN:: " + getText(message));
    }

    public void warn(String message, Class<?> clazz) {
            log("WARN:: " + getText(message));
    }

    public void debug(String message) {
            log("DEBUG:: " + getText(message));
    }

    public void debug(String message, Class<?> clazz) {
        log("DEBUG:: " + getText(message));
    }

    public void trace(String message, Throwable throwable) {
            log("TRACE:: ^^^^^^^^^^^^^^^^^^^^^^"
                    + getText(message + getErrorMessage(throwable)));
    }

    public void trace(String message, Throwable throwable, Class<?> clazz) {
            log("TRACE:: ^^^^^^^^^^^^^^^^^^^^^^"
                    + getText(message + ": " + getErrorMessage(throwable)));
    }

    public void trace(Throwable throwable) {
            log("TRACE:: ^^^^^^^^^^^^^^^^^^^^^^"
                    + getText(getErrorMessage(throwable)));
    }

    /**
     * Defaults to including stack frames.
     */
    public void trace(Throwable throwable, Class<?> clazz) {
        trace(throwable, clazz, true);
    }

    public void trace(Throwable throwable, Class<?> clazz, boolean withStackTrace) {
            log("TRACE::" + (clazz != null ? clazz.getName() : "")
                + " ^^^^^^^^^^^^^^^^^^^^^^"
                + getText(getErrorMessage(throwable, withStackTrace)));
    }

    private String getErrorMessage(Throwable throwable) {
        return getErrorMessage(throwable, true);
    }

    /**
     * Walks the cause chain to its deepest cause for the stack frames, but the header uses the
     * outer throwable. A RuntimeException wrapping an IOException prints
     * "java.lang.RuntimeException::<message>" followed by the IOException's frames, one per line.
     * With withStackTrace false, only the header and the dashed separator remain.
     */
    private String getErrorMessage(Throwable throwable, boolean withStackTrace) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        StringBuffer text = new StringBuffer();
        if (withStackTrace) {
            StackTraceElement[] stack = cause.getStackTrace();
            if (stack != null) {
                for (int i = 0; i < stack.length; i++) {
                    text.append(stack[i].toString());
                    text.append("\n");
                }
            }
        }
        return throwable.getClass().getName() + "::" + throwable.getMessage()
                + "\n--------------------\n" + text.toString();
    }
}
