/*
 * Stand-in for RootShell's Shell, which no registry here serves: a su (or sh) process whose
 * standard input takes each added command. After each one it echoes a marker with the exit code,
 * and add returns once that marker is read.
 */
package com.stericson.RootShell.execution;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Shell {

    private static final String DONE = "--command-done--";

    public final String su;
    private final Process mProcess;
    private final Writer mInput;
    private final BufferedReader mOutput;

    public Shell(String su) throws IOException, RootDeniedException {
        this.su = su;
        mProcess = new ProcessBuilder(su).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        mInput = new OutputStreamWriter(mProcess.getOutputStream());
        mOutput = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
        try {
            add(new Command(0, "true"));
        } catch (IOException e) {
            mProcess.destroy();
            throw new RootDeniedException(su + " gave no shell: " + e.getMessage());
        }
    }

    public boolean isOpen() {
        return mProcess.isAlive();
    }

    public synchronized Command add(Command command) throws IOException {
        mInput.write(String.join("; ", command.command) + "; echo " + DONE + " $?\n");
        mInput.flush();
        for (String line; (line = mOutput.readLine()) != null; ) {
            if (line.startsWith(DONE)) {
                command.exitCode = Integer.parseInt(line.substring(DONE.length()).trim());
                return command;
            }
        }
        throw new IOException(su + " closed");
    }
}
