/*
 * Stand-in for RootShell's RootDeniedException, which no registry here serves: the su command did
 * not give a shell.
 */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
