/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.Serializable;
import java.net.URI;

/**
 * A command line run on the node in a client-installed runtime. The node copies the required
 * elements into the working folder under their names, runs the command there and keeps its
 * stdout (stdout.txt) and exit value (the results object); output files stay in the working
 * folder for RuntimeResult.
 */
public class NativeTaskSpec extends TaskSpec {
    private static final long serialVersionUID = 1L;

    private String[] command;
    private String[] environment;

    public NativeTaskSpec(Job job, String name) {
        super(job, name);
    }

    /** The runtime the node must have; the stand-in's node is this machine, as it is. */
    public void setRuntime(String runtimeId) {
    }

    /** RuntimeResult reads output files from the work folder by name, so none are listed here. */
    public void setOutputFile(String[] names) {
    }

    /** The command and its NAME=value environment entries. */
    public void exec(String[] commandLine, String[] env) {
        command = commandLine;
        environment = env;
    }

    /** The node requirements and report frequencies below are not used by the stand-in. */
    public void setRequireNetworkAccess(boolean required) {
    }

    public void setIntermediateResultFrequency(int seconds) {
    }

    public void setProgressReportFrequency(int seconds) {
    }

    public void requireExtension(String extension) {
    }

    Serializable run(SerializableTaskContext context) throws Exception {
        File work = new File(dir, "work");
        for (URI element : required) {
            SessionManager.copy(context.getElement(element).getInputStream(), new File(work, new File(element).getName()));
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
                .redirectOutput(new File(dir, "stdout.txt"));
        for (int i = 0; environment != null && i < environment.length; i++) {
            String[] pair = environment[i].split("=", 2);
            builder.environment().put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return builder.start().waitFor();
    }
}
