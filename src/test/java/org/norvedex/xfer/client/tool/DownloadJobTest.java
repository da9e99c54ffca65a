/*
 * A single stub server process serves the whole class. It listens on a free port, with keys made
 * under a random password in a temporary directory shared by the class. Each job is written into
 * the test's own directory and run as JobRunnerMain in a child JVM, which gets the client keystore
 * as system properties. Confirmations made by one test carry over to later tests, so the tests
 * keep their MIS codes apart: only one test confirms apps of 001, and the tests on 002 use dry
 * run. rows reads the single output file with a given prefix and deletes it, so each later job
 * starts from an emptier out directory.
 */
package org.norvedex.xfer.client.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The download jobs of JobRunnerMain (JobRunner from the real application-context.xml) against the
 * transfer server stub in stubs/, started here on the sample apps with keys made here.
 */
class DownloadJobTest {

    @TempDir
    static Path keys;
    @TempDir
    Path dir;

    static Process stub;
    static int port;
    static List<String> keyStore;

    @BeforeAll
    static void startStub() throws Exception {
        String password = UUID.randomUUID().toString();
        // The script writes client.p12 and server.p12 into the keys directory. inheritIO shows the
        // script's output in this test's console.
        Process make = new ProcessBuilder("bash", "stubs/make-keys.sh", password, keys.toString()).inheritIO().start();
        assertEquals(0, make.waitFor());
        // These options are passed to every child JVM so that it can present the client
        // certificate.
        keyStore = List.of("-Dxfer.keystore=" + keys.resolve("client.p12"), "-Dxfer.keystore.password=" + password);
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The stub's arguments are the port, the app type apply, the sample apps file, a page size
        // of 2, the server keystore and the password. Merging stderr into stdout lets a single
        // reader watch all of the stub's output.
        stub = new ProcessBuilder(ChildJvm.command(List.of(), "stubs/TransferServerStub.java", String.valueOf(port), "apply",
            "stubs/sample/apps.xml", "2", keys.resolve("server.p12").toString(), password)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line;
        // The loop blocks until the stub prints its ready line and echoes any earlier lines. If
        // the process ends first, readLine returns null and the assert below fails.
        while ((line = out.readLine()) != null && !line.startsWith("Transfer server stub listening")) {
            System.out.println(line);
        }
        assertNotNull(line, "stub did not start");
        // Another thread keeps reading the stub's output so the pipe never fills up and blocks the
        // stub.
        new Thread(() -> out.lines().forEach(System.out::println)).start();
    }

    @AfterAll
    static void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor(10, TimeUnit.SECONDS);
    }

    private ChildJvm runJob(String misCode, String filter, String... options) throws Exception {
        CommandLineJobsTest.copyFormats(dir);
        Files.writeString(dir.resolve("job.xml"), "<job xmlns=\"http://xmlns.norvedex.org/xfer\" url=\"https://localhost:" + port
            + "/transfer\" misCode=\"" + misCode + "\">"
            + "<file directory=\"out\" prefix=\"fixed\" suffix=\".txt\" formatId=\"sampleFixed\"/>"
            + "<file directory=\"out\" prefix=\"delim\" suffix=\".csv\" formatId=\"sampleDelimited\" time=\"false\"/>"
            + filter + "</job>");
        List<String> args = new ArrayList<>(List.of(options));
        args.add("job.xml");
        return ChildJvm.run(dir.toFile(), keyStore, JobRunnerMain.class.getName(), args.toArray(new String[0]));
    }

    private List<String> rows(String prefix) throws Exception {
        // Only names of the form prefix plus "-" are taken. With no out directory, or no matching
        // file, the method returns an empty list.
        File[] files = dir.resolve("out").toFile().listFiles((d, name) -> name.startsWith(prefix + "-"));
        if (files == null || files.length == 0) {
            return List.of();
        }
        assertEquals(1, files.length);
        List<String> rows = Files.readAllLines(files[0].toPath());
        // Deleting the file lets the next job in the same test find exactly one file per prefix.
        Files.delete(files[0].toPath());
        return rows;
    }

    @Test
    void downloadWritesUnconfirmedAppsOnceAndThenFindsNone() throws Exception {
        // A download file that cannot be finished (a full disk) fails the job, and nothing is confirmed.
        String day = new SimpleDateFormat("yyMMdd").format(new Date());
        // day matches the name given to the delim file, which has time="false": "delim-" plus
        // yyMMdd plus ".csv". Linking that name to /dev/full makes writing the file fail with no
        // space left, so the job fails and confirms nothing.
        Path full = Files.createDirectories(dir.resolve("out")).resolve("delim-" + day + ".csv");
        Files.createSymbolicLink(full, Path.of("/dev/full"));
        ChildJvm failed = runJob("001", "");
        assertEquals(1, failed.exitCode, failed.toString());
        Files.delete(full);
        // This throws away the fixed file, if any, that the failed job left behind, before the
        // next job runs.
        rows("fixed");

        // A second file of the same name gets "-1" before its suffix.
        ChildJvm first = runJob("001", "<file directory=\"out\" prefix=\"delim\" suffix=\".csv\" formatId=\"sampleFixed\" time=\"false\"/>");
        assertEquals(0, first.exitCode, first.toString());
        List<String> fixedRows = List.of(
            "1001    001 DOE            Jane        1990-04-01123456789",
            "1002    001 NUNEZ          Jose        1985-12-24         ",
            "1003    001 SMITH          Al          2001-07-15987654321");
        // The three apps of college 001 are more than the page size of 2, so the download has to
        // cross a page boundary.
        assertEquals(fixedRows, rows("fixed"));
        Path sameName = dir.resolve("out").resolve("delim-" + day + "-1.csv");
        assertEquals(fixedRows, Files.readAllLines(sameName));
        // sameName must be deleted before rows("delim"), which asserts exactly one matching file.
        Files.delete(sameName);
        assertEquals(List.of("1001|jane.doe@example.org|Y", "1002|jose.nunez@example.org|N", "1003|al.smith@example.org|Y"),
            rows("delim"));

        // The first job confirmed all three apps, so this job finds none.
        ChildJvm second = runJob("001", "");
        assertEquals(0, second.exitCode, second.toString());
        assertEquals(0, dir.resolve("out").toFile().list().length, "files of an empty download are removed");
    }

    @Test
    void dryRunLeavesTheAppsUnconfirmed() throws Exception {
        // App 2001 comes back on the second pass because the first dry run did not confirm it.
        for (String option : List.of("-d", "--dry-run")) {
            ChildJvm r = runJob("002", "", option);
            assertEquals(0, r.exitCode, r.toString());
            assertEquals(List.of("2001|kim.lee@example.org|Y"), rows("delim"));
        }
    }

    @Test
    void byAppIdGetsThatAppAlone() throws Exception {
        // The -d option keeps 2001 unconfirmed, which matters because
        // dryRunLeavesTheAppsUnconfirmed may run after this test. The fixed format also shows the
        // SSN 111223333 that the delim file leaves out.
        ChildJvm r = runJob("001,002", "<filter><byAppId id=\"2001\"/></filter>", "-d");
        assertEquals(0, r.exitCode, r.toString());
        assertEquals(List.of("2001    002 LEE            Kim         1978-02-28111223333"), rows("fixed"));
    }

    @Test
    void misCodeTheCertificateDoesNotAllowEndsAbnormally() throws Exception {
        // The certificate's user may use only 001 and 002 (see the debug output below), so
        // including 003 has the start of the session refused.
        ChildJvm r = runJob("001,003", "");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.err.contains("Download process terminated abnormally"), r.toString());
    }

    @Test
    void testUrlPrintsTheCertificateUser() throws Exception {
        // The debug path echoes the user and MIS codes the server reads from the client
        // certificate.
        ChildJvm r = ChildJvm.run(dir.toFile(), keyStore, JobRunnerMain.class.getName(),
            "-test", "https://localhost:" + port + "/transfer/debug");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.out.contains("user=user1 misCodes=[001, 002]"), r.toString());
    }
}
