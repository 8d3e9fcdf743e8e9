/*
 * Static helpers for a fixed driver version, random tokens, server host and port chosen by a type
 * constant, sleeping, and starting external commands. The mutable static testMode switches
 * getServerAddress and getServerPort to test values, so setTestMode must run before those lookups
 * for them to see it.
 */
package cn.pribenix.documentcloud.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.UUID;

public class JPingUtil {

    public static String DEFAULT_USERID = "DEFAULT_USERID";
    public static final int DB_SERVER = 1;
    public static final int NODE_SERVER = 2;
    public static final int JAVA_SERVER = 3;
    private static final String VALID_DRIVER_VERSION = "7.4.0";

    private static final boolean debugMode = false;

    private static boolean testMode = false;

    /**
     * Removes the dots and parses the rest, so "7.4.0" becomes 740.
     */
    public static int getValidDriverVersionInt() {
        return Integer.parseInt(JPingUtil.VALID_DRIVER_VERSION
                .replaceAll("\\.", ""));
    }

    public static String generateToken() {
        return generateUUID();
    }

    /**
     * Passes the hyphenated 36-character random UUID text to Base62Util.convertTo62.
     */
    public static String generateUUID() {
        return Base62Util.convertTo62(UUID.randomUUID().toString());
    }

    /**
     * With the "/" separator this gives "d:/resource/".
     */
    public static String getResourcePath() {
        return "d:" + File.separator + "resource" + File.separator;
    }

    public static boolean getTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        JPingUtil.testMode = testMode;
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static String getValidDriverVersion() {
        return JPingUtil.VALID_DRIVER_VERSION;
    }

    /**
     * Resolves the class-path root directory and climbs two parents; a malformed URI is wrapped in
     * JPingException.
     */
    public static String getWebRoot() throws JPingException {
        try {
            return new File(JPingUtil.class.getResource("/").toURI())
                    .getParentFile().getParentFile().getAbsolutePath();
        } catch (URISyntaxException e) {
            throw new JPingException(e);
        }
    }

    public static String getServerAddress(int serverType) {
        String serverAddress = "127.0.0.1";
        switch (serverType) {
            case DB_SERVER:
                serverAddress = "mongo.appserver.example";
                if (testMode)
                    serverAddress = "dbtest.appserver.example";
                break;
            case NODE_SERVER:
                serverAddress = "server.appserver.example";
                if (testMode)
                    serverAddress = "db.appserver.example";
                break;
            case JAVA_SERVER:
                serverAddress = "services.appserver.example";
                if (testMode)
                    serverAddress = "pstest.appserver.example";
                break;
        }
        return serverAddress;
    }

    /**
     * DB_SERVER is 28916 in both modes, JAVA_SERVER switches to 8080 only in test mode, and
     * NODE_SERVER and unknown types stay at 80.
     */
    public static int getServerPort(int serverType) {
        int serverPort = 80;
        switch (serverType) {
            case DB_SERVER:
                serverPort = 28916;
                break;
            case NODE_SERVER:
                break;
            case JAVA_SERVER:
                if (testMode)
                    serverPort = 8080;
                break;
        }
        return serverPort;
    }

    public static void waiting(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            LogUtil.getInstance().trace("waiting interrupted::", e,
                    JPingUtil.class);
            // Restores the interrupt flag cleared by the catch so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Returns true as soon as the process starts, without waiting for it or reading its output;
     * any throwable gives false.
     */
    public static boolean runCommand(String[] args) {
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(args);
            return true;
        } catch (Throwable e) {
        }

        return false;
    }

    public static boolean runCommand(String command, File path) {
        BufferedReader bufferedReader = null;
        try {
            // Splits on runs of whitespace, so "ls  -l" becomes ["ls","-l"] and quoted arguments
            // are split apart. Merging stderr into stdout lets the one reader drain both streams.
            Process process = new ProcessBuilder(command.trim().split("\\s+")).directory(path).redirectErrorStream(true).start();
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // drain the process output until it ends
            while ((line = bufferedReader.readLine()) != null) {

            }
            // True means the output reached its end, not that the command exited with zero.
            return true;
        } catch (Throwable e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }
}
