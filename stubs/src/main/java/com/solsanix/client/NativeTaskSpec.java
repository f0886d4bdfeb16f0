/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A command line run on the node in a client-installed runtime. The node copies the required
 * elements into the working folder under their names, runs the command there and keeps its
 * stdout (stdout.txt) and exit value (the results object); output files stay in the working
 * folder for RuntimeResult.
 */
public class NativeTaskSpec extends TaskSpec {
    private static final long serialVersionUID = 1L;

    private String runtime;
    private final List<String> outputFiles = new ArrayList<String>();
    private final List<String> extensions = new ArrayList<String>();
    private String[] command;
    private String[] environment;
    private boolean requireNetworkAccess;
    private int intermediateResultFrequency;
    private int progressReportFrequency;

    public NativeTaskSpec(Job job, String name) {
        super(job, name);
    }

    /** The runtime the node must have; the stand-in's node is this machine, as it is. */
    public void setRuntime(String runtimeId) {
        runtime = runtimeId;
    }

    public void setOutputFile(String[] names) {
        outputFiles.addAll(Arrays.asList(names));
    }

    /** The command and its NAME=value environment entries. */
    public void exec(String[] commandLine, String[] env) {
        command = commandLine;
        environment = env;
    }

    public void setRequireNetworkAccess(boolean required) {
        requireNetworkAccess = required;
    }

    public void setIntermediateResultFrequency(int seconds) {
        intermediateResultFrequency = seconds;
    }

    public void setProgressReportFrequency(int seconds) {
        progressReportFrequency = seconds;
    }

    public void requireExtension(String extension) {
        extensions.add(extension);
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
