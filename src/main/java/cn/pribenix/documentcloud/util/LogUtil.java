package cn.pribenix.documentcloud.util;

import android.util.Log;

import java.util.Date;

public class LogUtil {

    private static LogUtil factory;

    private LogUtil() {

    }

    public static synchronized LogUtil getInstance() {
        if (factory == null) {
            factory = new LogUtil();
        }
        return factory;
    }

    private void log(String text) {
        if (text != null && text.length() > 0) {
            Log.d("PRIBENIX",text);
        }
    }

    private String getText(String message) {
        return new Date().toString() + "************" + message;
    }

    public void info(String message) {
            log("INFO:: " + getText(message));
    }

    public void info(String message, Class<?> p) {
            log("INFO::" + (p != null ? p.getName() : "") + " " + getText(message));
    }

    public void error(String message) {
            log("ERROR:: " + getText(message));
    }

    public void error(String message, Class<?> p) {
            log("ERROR::" + (p != null ? p.getName() : "") + " " + getText(message));
    }

    public void warn(String message) {
            log("WARN:: " + getText(message));
    }

    public void warn(String message, Class<?> p) {
            log("WARN:: " + getText(message));
    }

    public void debug(String message) {
            log("DEBUG:: " + getText(message));
    }

    public void debug(String message, Class<?> p) {
        log("DEBUG:: " + getText(message));
    }

    public void trace(String message, Throwable throwable) {
            log("TRACE:: ^^^^^^^^^^^^^^^^^^^^^^"
                    + getText(message + getErrorMessage(throwable)));
    }

    public void trace(String message, Throwable throwable, Class<?> p) {
            log("TRACE:: ^^^^^^^^^^^^^^^^^^^^^^"
                    + getText(message + ": " + getErrorMessage(throwable)));
    }

    public void trace(Throwable throwable) {
            log("TRACE:: ^^^^^^^^^^^^^^^^^^^^^^"
                    + getText(getErrorMessage(throwable)));
    }

    public void trace(Throwable throwable, Class<?> p) {
        trace(throwable, p, true);
    }

    public void trace(Throwable throwable, Class<?> p, boolean checkDone) {
            log("TRACE::" + (p != null ? p.getName() : "")
                + " ^^^^^^^^^^^^^^^^^^^^^^"
                + getText(getErrorMessage(throwable, checkDone)));
    }

    private String getErrorMessage(Throwable throwable) {
        return getErrorMessage(throwable, true);
    }

    private String getErrorMessage(Throwable throwable, boolean checkDone) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        StringBuffer text = new StringBuffer();
        if (checkDone) {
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
