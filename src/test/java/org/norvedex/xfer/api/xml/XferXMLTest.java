/*
 * Round-trips requests and app id lists through the XferXML writer and reader, and reads a written
 * app response stream into download files through the client handler. The context is static and
 * its field info is set to the Apply type once for every test; the temporary directory is per
 * test, so each test sees only the files it wrote. def builds a FileDownloadDef from inline format
 * XML, and written finds its single output file by name.
 */
package org.norvedex.xfer.api.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvedex.xfer.api.AppDateRangeScope;
import org.norvedex.xfer.api.AppField;
import org.norvedex.xfer.api.AppFieldSelector;
import org.norvedex.xfer.api.AppIdScope;
import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.ApplicationType;
import org.norvedex.xfer.api.NewScope;
import org.norvedex.xfer.api.service.IFieldInfoService;
import org.norvedex.xfer.api.transform.FileDownloadDef;
import org.norvedex.xfer.api.transform.FileDownloadResponseHandler;
import org.norvedex.xfer.client.tool.ClientFileDownloadResponseHandler;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The wire format as a library: requests, app id lists and app responses written by XferXMLWriter
 * and read back by XferXMLReader, the responses into download files.
 */
class XferXMLTest {

    static ClassPathXmlApplicationContext ctx;
    static IXferXML xml;

    /**
     * Not static, so JUnit makes a fresh directory for each test and written can require exactly
     * one file per prefix.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void loadContext() {
        ctx = new ClassPathXmlApplicationContext("/verification-tool.xml");
        ctx.getBean(IFieldInfoService.class).getAppTypeContext().setApplicationType(ApplicationType.Apply);
        xml = ctx.getBean(IXferXML.class);
    }

    @AfterAll
    static void closeContext() {
        ctx.close();
    }

    private static AppTransferRequest roundTrip(AppTransferRequest request) throws Exception {
        return xml.createReader(new StringReader(xml.toXmlString(request))).readRequest();
    }

    @Test
    void requestsKeepFieldsScopeAndMisCodes() throws Exception {
        AppTransferRequest request = new AppTransferRequest();
        request.setFieldSelector(new AppFieldSelector().addField("app_id").addField("lastname"));
        AppIdScope ids = new AppIdScope().addAppId(5).addAppId(6);
        // The comma-separated misCode comes back as a list of two codes.
        ids.setMisCode("001,002");
        request.setScope(ids);
        request.setConfirmAppId(7L);

        AppTransferRequest read = roundTrip(request);
        assertEquals(Set.of("app_id", "lastname"), read.getFieldSelector().getFieldList());
        assertEquals(List.of(5L, 6L), ((AppIdScope) read.getScope()).getAppIdList());
        assertEquals(List.of("001", "002"), read.getScope().getMisCodes());

        AppDateRangeScope range = new AppDateRangeScope();
        // Only from is set; the open to end is still null after the round trip.
        range.setFrom(new Date(1_000_000_000_000L));
        range.setMisCode("003");
        request.setScope(range);
        AppDateRangeScope readRange = (AppDateRangeScope) roundTrip(request).getScope();
        assertEquals(range.getFrom(), readRange.getFrom());
        assertNull(readRange.getTo());

        request.setScope(new NewScope("004"));
        assertEquals(NewScope.class, roundTrip(request).getScope().getClass());
    }

    @Test
    void appIdListsRoundTrip() throws Exception {
        String text = xml.toXmlString(List.of(11L, 12L));
        assertEquals(List.of(11L, 12L), xml.createReader(new StringReader(text)).readAppIdList());
    }

    @Test
    void appResponsesAreWrittenIntoEveryDownloadFile() throws Exception {
        StringWriter out = new StringWriter();
        XferXMLWriter writer = xml.createWriter(out);
        writer.writeAppResponseStart();
        // The first app has a null ssn, which the writer marks with isNull instead of dropping the
        // element, and a field no format uses; the second app has a null birthdate.
        writer.write(app(1001, "lastname", "Doe", "ssn", null, "birthdate", new Date(638928000000L), "no_such_field", "x"));
        writer.write(app(1002, "lastname", "Lee", "ssn", "111-22-3333", "birthdate", null));
        writer.writeAppResponseEnd();
        writer.flush();
        assertTrue(out.toString().contains("<field name=\"ssn\" isNull=\"true\"></field>"), out.toString());

        // Lengths 5, 9 and 10 make each row 24 characters: a null ssn or birthdate becomes blanks
        // of its length, and 111-22-3333 loses its dashes.
        FileDownloadDef fixed = def("fixed", "outputFormat=\"fixed\" os=\"unix\"",
            "<field name=\"lastname\" len=\"5\"/><field name=\"ssn\" len=\"9\"><ssnFormatter/></field>"
                + "<field name=\"birthdate\" len=\"10\"><dateFormatter/></field>");
        // app_id is set only through setAppId and never added as a field, and its delimited column
        // comes out empty, as in ',Doe'.
        FileDownloadDef delimited = def("delim", "outputFormat=\"delimited\" os=\"unix\"", "<field name=\"app_id\"/><field name=\"lastname\"/>");
        FileDownloadDef sameName = def("delim", "outputFormat=\"delimited\" os=\"unix\"", "<field name=\"lastname\"/>");
        // The handler gets all three definitions and writes every app into each of them.
        xml.createReader(new StringReader(out.toString()))
            .readAppResponseSequence(new ClientFileDownloadResponseHandler(List.of(fixed, delimited, sameName)));

        assertEquals(List.of("Doe           1990-04-01", "Lee  111223333          "), Files.readAllLines(written("fixed")));
        // Two definitions of the same name each get a file of their own.
        Set<List<String>> delimFiles = new HashSet<>();
        // Both files are found by their shared prefix and compared as a set, since the test does
        // not fix which definition gets which name.
        for (File f : dir.resolve("out").toFile().listFiles((d, name) -> name.startsWith("delim-"))) {
            delimFiles.add(Files.readAllLines(f.toPath()));
        }
        assertEquals(Set.of(List.of(",Doe", ",Lee"), List.of("Doe", "Lee")), delimFiles);
    }

    @Test
    void clientHandlerSkipsAnAppThatFailsWhereThePlainHandlerStops() throws Exception {
        // The text 'not a number' given to a numberFormatter fails with ClassCastException.
        AppResponse bad = app(1, "app_id", "not a number");
        AppResponse good = app(2, "app_id", 2L);

        FileDownloadDef clientDef = def("client", "outputFormat=\"fixed\" os=\"unix\"", "<field name=\"app_id\"><numberFormatter format=\"%03d\"/></field>");
        ClientFileDownloadResponseHandler client = new ClientFileDownloadResponseHandler(List.of(clientDef));
        client.begin();
        // The client handler drops the failing app and goes on, so only app 2 reaches the file, as
        // 002.
        client.handleResponse(bad);
        client.handleResponse(good);
        client.end();
        assertEquals(List.of("002"), Files.readAllLines(written("client")));

        FileDownloadDef plainDef = def("plain", "outputFormat=\"fixed\" os=\"unix\"", "<field name=\"app_id\"><numberFormatter format=\"%03d\"/></field>");
        FileDownloadResponseHandler plain = new FileDownloadResponseHandler(List.of(plainDef));
        plain.begin();
        // The plain handler lets the same exception out of handleResponse instead.
        assertThrows(ClassCastException.class, () -> plain.handleResponse(bad));
        plain.end();
    }

    /**
     * Name and value pairs become fields; the id is set only as the response's app id.
     */
    private static AppResponse app(long id, Object... nameValues) {
        AppResponse app = new AppResponse();
        app.setAppId(id);
        for (int i = 0; i < nameValues.length; i += 2) {
            app.addField(new AppField((String) nameValues[i], nameValues[i + 1]));
        }
        return app;
    }

    /**
     * Every def writes to the out folder of the test's directory with suffix .txt, its format read
     * from inline XML under id f.
     */
    private FileDownloadDef def(String prefix, String attributes, String fields) throws Exception {
        FileDownloadDef def = new FileDownloadDef();
        def.setDirectory(dir.resolve("out").toString());
        def.setPrefix(prefix);
        def.setSuffix(".txt");
        String formats = "<formatDefinitions xmlns=\"http://xmlns.norvedex.org/xfer\"><formatDefinition id=\"f\" "
            + attributes + ">" + fields + "</formatDefinition></formatDefinitions>";
        def.setFormatDefinition(xml.createReader(new StringReader(formats)).readFormatDefinitions().get("f"));
        return def;
    }

    private Path written(String prefix) {
        // With time in the filename by default, names are the prefix, two six-digit groups and the
        // suffix; exactly one match is required.
        File[] files = dir.resolve("out").toFile().listFiles((d, name) -> name.matches(prefix + "-\\d{6}-\\d{6}\\.txt"));
        assertEquals(1, files.length);
        return files[0].toPath();
    }
}
