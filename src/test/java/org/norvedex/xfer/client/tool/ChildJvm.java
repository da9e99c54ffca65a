/*
 * Starts a child JVM with the test class path in a chosen working directory, waits for it and
 * keeps its exit code and both output streams. command builds the java command line, run executes
 * it, and main runs JobRunnerMain with no extra JVM options.
 */
package org.norvedex.xfer.client.tool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class (or a source file) in a child JVM on the test class path, in a working
 * directory of its own, for the jobs that end in System.exit or write to fixed paths.
 */
final class ChildJvm {

    final int exitCode;
    final String out;
    final String err;

    private ChildJvm(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    static List<String> command(List<String> jvmOptions, String mainClass, String... args) {
        List<String> cmd = new ArrayList<>();
        // Same Java installation and class path as the test JVM; JVM options must precede the main
        // class, and program arguments follow it.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(jvmOptions);
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        return cmd;
    }

    static ChildJvm run(File dir, List<String> jvmOptions, String mainClass, String... args) throws Exception {
        // Output goes to temp files, not pipes, so a chatty child cannot block on a full pipe
        // buffer while the test waits.
        File out = File.createTempFile("child", ".out");
        File err = File.createTempFile("child", ".err");
        Process p = new ProcessBuilder(command(jvmOptions, mainClass, args)).directory(dir)
            .redirectOutput(out).redirectError(err).start();
        // After two minutes the child is killed and the run fails, so a hung job cannot stall the
        // build.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("child JVM timed out: " + mainClass);
        }
        return new ChildJvm(p.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8),
            Files.readString(err.toPath(), StandardCharsets.UTF_8));
    }

    static ChildJvm main(File dir, String... args) throws Exception {
        return run(dir, List.of(), JobRunnerMain.class.getName(), args);
    }

    @Override
    public String toString() {
        return "exit " + exitCode + "\nstdout:\n" + out + "\nstderr:\n" + err;
    }
}
