/*
 * Stand-in for RootShell's Command, which no registry here serves: the command lines that a
 * Shell runs, and the exit code that they ended with.
 */
package com.stericson.RootShell.execution;

public class Command {

    final String[] command;
    int exitCode = -1;

    public Command(int id, String... command) {
        this.command = command;
    }

    public int getExitCode() {
        return exitCode;
    }
}
