/*
 * Stand-in for RootTools, which no registry here serves. It does the work for real through the su
 * command named by the system property roottools.su (default su); stubs/device/su stands in for
 * a rooted phone's.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {

    private static Shell sShell;

    public static synchronized Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        String su = root ? System.getProperty("roottools.su", "su") : "sh";
        if (sShell == null || !sShell.su.equals(su) || !sShell.isOpen()) sShell = new Shell(su);
        return sShell;
    }

    public static boolean isAccessGiven() {
        return succeeds("[ \"$(id -u)\" = 0 ]");
    }

    public static boolean isBusyboxAvailable() {
        return succeeds("busybox true");
    }

    public static boolean killProcess(String processName) {
        return succeeds("kill -9 $(busybox pidof " + processName + ")");
    }

    private static boolean succeeds(String line) {
        try {
            return getShell(true).add(new Command(0, line)).getExitCode() == 0;
        } catch (IOException | TimeoutException | RootDeniedException e) {
            return false;
        }
    }
}
