/*
 * Each test runs an entry point of the client and checks its exit code and the text it writes to
 * stdout and stderr, as read from the ChildJvm result fields exitCode, out and err. JUnit gives
 * each test a new temporary directory, which becomes the child's working directory, so relative
 * names such as job.xml, formats/ and the exported CSV files resolve there. FormatTool is the one
 * entry point called in this JVM, so its failure shows up as an exception the test can catch.
 * DownloadJobTest also uses copyFormats to set up the formats folder of its own job directory.
 */
package org.norvedex.xfer.client.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of JobRunnerMain that need no server, and the other entry points that end in
 * System.exit or write to the working directory, each run in a child JVM.
 */
class CommandLineJobsTest {

    /**
     * The path is made absolute against this test process's working directory, so it still finds
     * the sample formats when a child runs inside the temporary directory.
     */
    static final File SAMPLE_FORMATS = new File("stubs/sample/formats").getAbsoluteFile();

    /**
     * JUnit creates a new empty directory for each test method and removes it afterwards, so no
     * test sees files that another test left behind.
     */
    @TempDir
    Path dir;

    @Test
    void versionPrintsBranchCommitAndBuildDate() throws Exception {
        ChildJvm r = ChildJvm.main(dir.toFile(), "-version");
        assertEquals(0, r.exitCode, r.toString());
        // String.matches must match the whole output, so the (?s) flag lets the final .* run
        // across the trailing newlines. The pattern requires a 40-digit hex commit inside
        // parentheses and a yyyy-MM-dd build date.
        assertTrue(r.out.matches("(?s)VERSION: \\S+ \\([0-9a-f]{40}\\) built on \\d{4}-\\d\\d-\\d\\d.*"), r.toString());
    }

    @Test
    void helpAndBadOptionPrintUsageAndExit1() throws Exception {
        ChildJvm help = ChildJvm.main(dir.toFile(), "--help");
        // Asking for help exits with 1, the same code as a usage error.
        assertEquals(1, help.exitCode);
        assertTrue(help.out.contains("usage: java -jar transfer-client [options] [job_file]"), help.toString());

        ChildJvm bad = ChildJvm.main(dir.toFile(), "-bogus");
        assertEquals(1, bad.exitCode);
        assertTrue(bad.err.contains("ERROR: Unrecognized option: -bogus"), bad.toString());
        // An unknown option puts the error on stderr and still prints the full usage text on
        // stdout.
        assertTrue(bad.out.contains("-verify <download_file> <format_file> <format>"), bad.toString());
    }

    @Test
    void missingJobFilePrintsUsageAndExits1() throws Exception {
        ChildJvm r = ChildJvm.main(dir.toFile(), "nosuch-job.xml");
        assertEquals(1, r.exitCode);
        // The expected message holds the job path resolved against the child's working directory,
        // which is the temporary directory.
        assertTrue(r.err.contains("ERROR: Job file " + dir.resolve("nosuch-job.xml") + " does not exist"), r.toString());
    }

    @Test
    void unknownFormatIdEndsAbnormally() throws Exception {
        // The job only names formatId values, so the sample format file must first be copied to
        // formats/ under the working directory.
        copyFormats(dir);
        Files.writeString(dir.resolve("job.xml"), "<job xmlns=\"http://xmlns.norvedex.org/xfer\" url=\"https://localhost:9/x\" misCode=\"001\">"
            + "<file directory=\"out\" formatId=\"nosuch\"/></job>");
        ChildJvm r = ChildJvm.main(dir.toFile(), "job.xml");
        assertEquals(1, r.exitCode);
        assertTrue(r.err.contains("Download process terminated abnormally: Unrecognized format ID: nosuch"), r.toString());
    }

    @Test
    void testUrlReportsRefusedConnectionOnStderr() throws Exception {
        int port;
        // Binding to port 0 gets a free port from the OS. Closing the socket leaves nothing
        // listening on that port, so the child's connection is refused. The test still expects
        // exit code 0, with the refusal reported on stderr.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ChildJvm r = ChildJvm.main(dir.toFile(), "-test", "https://localhost:" + port + "/");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.out.contains("Testing download connection to server at https://localhost:" + port + "/"), r.toString());
        assertTrue(r.err.contains("Connection refused"), r.toString());
    }

    @Test
    void verifyCutsEachRecordIntoTheFixedWidthFields() throws Exception {
        Path download = dir.resolve("download.txt");
        Files.writeString(download, "1001    001 DOE            Jane        1990-04-01123456789\n"
            + "2001    002 LEE            Kim         1978-02-28         \n");
        ChildJvm r = ChildJvm.main(dir.toFile(), "-verify", download.toString(),
            new File(SAMPLE_FORMATS, "sample.xml").getPath(), "sampleFixed");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.out.contains("Record 2 ---"), r.out);
        // Each field line holds the field width, the formatter's description, the field name and
        // the value cut from the record. Here the 15-wide lastname of record 2 is "LEE" followed
        // by padding.
        assertTrue(r.out.matches("(?s).*15 +class \\S+StringFieldFormatter lastname +LEE .*"), r.out);
        assertTrue(r.out.matches("(?s).*10 +Date: yyyy-MM-dd birthdate +1978-02-28 .*"), r.out);
        // This ssn value comes from record 1, because record 2 has blanks there. The leading space
        // pads the single-digit width 9 to the width of the column.
        assertTrue(r.out.matches("(?s).* 9 +SSN: nodashes +ssn +123456789 .*"), r.out);
    }

    @Test
    void verifyRefusesAnUnknownDefinitionOrMissingFile() throws Exception {
        Path download = Files.writeString(dir.resolve("download.txt"), "x\n");
        String format = new File(SAMPLE_FORMATS, "sample.xml").getPath();

        ChildJvm unknown = ChildJvm.main(dir.toFile(), "-verify", download.toString(), format, "nosuch");
        assertEquals(1, unknown.exitCode);
        assertTrue(unknown.err.contains("Format definition was not found in Format file!"), unknown.toString());

        // The missing download file name is relative, so it is looked up in the temporary working
        // directory.
        ChildJvm missing = ChildJvm.main(dir.toFile(), "-verify", "nosuch.txt", format, "sampleFixed");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.err.contains("Download file does not exist!"), missing.toString());
    }

    @Test
    void verificationToolMainUsesItsOwnContextOnItsFixedPaths() throws Exception {
        // The class gets no arguments and no JVM options. It prints the ccMainV1 definition header
        // and then fails with exit code 1, because its fixed download path does not exist in the
        // temporary directory.
        ChildJvm r = ChildJvm.run(dir.toFile(), List.of(), VerificationTool.class.getName());
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.out.contains("Format Definition:    ccMainV1"), r.toString());
        assertTrue(r.err.contains("Download file does not exist!"), r.toString());
    }

    @Test
    void formatToolTurnsCsvIntoADefinitionThatVerifyReads() throws Exception {
        // The first row is a header. An empty Column gives a whitespace element, and a non-empty
        // Column gives a field named after its first word, so "lastname Last" becomes the field
        // lastname. The comment is built as Field:Format:Notes, so the Filler row gives
        // "Filler::", and the quoted Notes "upper, cut" keeps its comma.
        Path csv = Files.writeString(dir.resolve("fields.csv"), "Column,Pos,Field,Length,Format,Notes\n"
            + "app_id,1,Application id,4,N,\n" + ",5,Filler,1,,\n" + "lastname Last,6,Last name,5,C,\"upper, cut\"\n");
        Path xml = dir.resolve("format.xml");
        FormatTool.main(new String[] {csv.toString(), xml.toString()});
        String text = Files.readString(xml);
        assertTrue(text.contains("<whitespace comment=\"Filler::\" len=\"1\"/>"), text);
        assertTrue(text.contains("<field name=\"lastname\" comment=\"Last name:C:upper, cut\" len=\"5\"/>"), text);
        // The generated formatDefinition has no id or outputFormat. Adding them lets -verify find
        // the definition as "gen" and read it as fixed width.
        Files.writeString(xml, text.replace("<formatDefinition>", "<formatDefinition id=\"gen\" outputFormat=\"fixed\">"));

        Path download = Files.writeString(dir.resolve("download.txt"), "1001 DOE  \n");
        ChildJvm r = ChildJvm.main(dir.toFile(), "-verify", download.toString(), xml.toString(), "gen");
        assertEquals(0, r.exitCode, r.toString());
        // The record "1001 DOE  " is cut into app_id "1001" (width 4), one filler character, and
        // lastname "DOE  " (width 5).
        assertTrue(r.out.matches("(?s).* 4 +app_id +1001 .* 5 +lastname +DOE  .*"), r.out);

        Files.writeString(csv, "header\nname,1,Name,3,C\n");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> FormatTool.main(new String[] {csv.toString(), xml.toString()}));
        assertEquals("Line: 2; wrong # of cols", e.getMessage());
    }

    @Test
    void fieldInfoExportWritesTheThreeFieldLists() throws Exception {
        // Run with no arguments, this main writes apply.csv, bog.csv and intl.csv into the working
        // directory.
        ChildJvm r = ChildJvm.run(dir.toFile(), List.of(), "org.norvedex.xfer.api.FieldInfoConfiguration");
        assertEquals(0, r.exitCode, r.toString());
        for (String name : List.of("apply", "bog", "intl")) {
            List<String> lines = Files.readAllLines(dir.resolve(name + ".csv"));
            assertEquals("field, type, length", lines.get(0));
            assertTrue(lines.contains("app_id, Long, 0"), name);
            assertTrue(lines.contains("college_id, String, 3"), name);
        }
        // agentEmail appears in the intl list but not in the bog list.
        assertTrue(Files.readAllLines(dir.resolve("intl.csv")).contains("agentEmail, String, 254"));
        assertFalse(Files.readAllLines(dir.resolve("bog.csv")).contains("agentEmail, String, 254"));
    }

    /**
     * REPLACE_EXISTING lets the copy run again on the same directory, as happens when one
     * DownloadJobTest test runs several jobs.
     */
    static void copyFormats(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("formats"));
        Files.copy(new File(SAMPLE_FORMATS, "sample.xml").toPath(), dir.resolve("formats/sample.xml"),
            StandardCopyOption.REPLACE_EXISTING);
    }
}
