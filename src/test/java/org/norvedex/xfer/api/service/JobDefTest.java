/*
 * Reads job XML through the JobDefService of the Spring context, against a format file the test
 * writes into its own temporary directory, and checks the JobDef read and the AppTransferRequest
 * built from it. The context and directory are static and shared by all tests, so the formats are
 * in place before any job is read. Helpers wrap a misCode attribute and a list of file elements in
 * a job element.
 */
package org.norvedex.xfer.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvedex.xfer.api.AppIdScope;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.ApplicationType;
import org.norvedex.xfer.api.NewScope;
import org.norvedex.xfer.api.transform.JobDef;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Job files read by the JobDefXMLService of application-context.xml, against format files in a
 * directory of the test's own, and the requests AppTransferRequestBuilder makes of them.
 */
class JobDefTest {

    @TempDir
    static Path formats;
    static ClassPathXmlApplicationContext ctx;

    @BeforeAll
    static void loadContext() throws Exception {
        // Six formats: apply and apply2 share the apply type with overlapping fields, bog and intl
        // have other types, any has no applicationType at all, and bad mixes a valid field with
        // two that the test expects Apply to reject.
        Files.writeString(formats.resolve("formats.xml"), "<formatDefinitions xmlns=\"http://xmlns.norvedex.org/xfer\">"
            + def("apply", "apply", "<field name=\"app_id\"/><field name=\"lastname\"/>")
            + def("apply2", "apply", "<field name=\"lastname\"/><whitespace len=\"2\"/><field name=\"email\"/>")
            + def("bog", "bogfw", "<field name=\"app_id\"/>")
            + def("intl", "intl", "<field name=\"agentEmail\"/>")
            + "<formatDefinition id=\"any\" outputFormat=\"delimited\"><field name=\"college_id\"/></formatDefinition>"
            + def("bad", "apply", "<field name=\"agentEmail\"/><field name=\"lastname\"/><field name=\"sevis_id_number\"/>")
            + "</formatDefinitions>");
        ctx = new ClassPathXmlApplicationContext("/application-context.xml");
        // The format directory is set on the bean after the context is built; every job below is
        // read only after this.
        ctx.getBean(FormatDefXMLService.class).setFormatDir(formats.toString());
    }

    @AfterAll
    static void closeContext() {
        ctx.close();
    }

    private static String def(String id, String appType, String fields) {
        return "<formatDefinition id=\"" + id + "\" applicationType=\"" + appType + "\" outputFormat=\"fixed\">" + fields
            + "</formatDefinition>";
    }

    /**
     * misCode is passed as whole attribute text with its leading space, so an empty string leaves
     * the attribute out.
     */
    private static JobDef job(String misCode, String body) throws Exception {
        return ctx.getBean(JobDefService.class).buildJobDef(new StringReader(
            "<job xmlns=\"http://xmlns.norvedex.org/xfer\" url=\"https://localhost/x\"" + misCode + ">" + body + "</job>"));
    }

    private static String files(String... formatIds) {
        StringBuilder b = new StringBuilder();
        for (String id : formatIds) {
            b.append("<file directory=\"out\" formatId=\"").append(id).append("\"/>");
        }
        return b.toString();
    }

    /**
     * One MIS code and one file per format id, in the order given.
     */
    private static AppTransferRequest request(String... formatIds) throws Exception {
        return AppTransferRequestBuilder.buildRequest(job(" misCode=\"001\"", files(formatIds)));
    }

    @Test
    void jobWithoutFilterAsksForNewAppsOfEveryMisCodeWithTheUnionOfFields() throws Exception {
        // The empty entry between the commas is dropped, leaving two MIS codes; the first file
        // sets prefix, suffix and time, while the second leaves time at its default of true.
        JobDef job = job(" misCode=\"001,,002\"", "<file directory=\"out\" prefix=\"p\" suffix=\".txt\" time=\"false\" formatId=\"apply\"/>"
            + files("apply2"));
        assertEquals("p", job.getDownloadDefs().get(0).getPrefix());
        assertEquals(false, job.getDownloadDefs().get(0).isTimeInFilename());
        assertEquals(true, job.getDownloadDefs().get(1).isTimeInFilename());

        AppTransferRequest req = AppTransferRequestBuilder.buildRequest(job);
        assertEquals(NewScope.class, req.getScope().getClass());
        assertEquals(List.of("001", "002"), req.getScope().getMisCodes());
        // The fields are the set union of both formats, app_id and lastname plus lastname and
        // email; whitespace adds no field.
        assertEquals(Set.of("app_id", "lastname", "email"), req.getFieldSelector().getFieldList());
        assertEquals(ApplicationType.Apply, req.getApplicationType());
        assertEquals("https://localhost/x", req.getUrl());
    }

    @Test
    void byAppIdFilterAsksForThatAppAlone() throws Exception {
        AppTransferRequest req = AppTransferRequestBuilder.buildRequest(
            job(" misCode=\"002\"", files("apply") + "<filter><byAppId id=\"42\"/></filter>"));
        assertEquals(List.of(42L), ((AppIdScope) req.getScope()).getAppIdList());
        assertEquals("002", req.getScope().getMisCode());
    }

    @Test
    void formatsOfOneJobMustAgreeOnTheApplicationType() throws Exception {
        // A format without applicationType takes the other format's type, or leaves the request
        // Unspecified when alone; two different types are refused, and so is the pair any and
        // intl, while intl twice is accepted.
        assertEquals(ApplicationType.Apply, request("any", "apply").getApplicationType());
        assertEquals(ApplicationType.BogFW, request("bog", "any").getApplicationType());
        assertEquals(ApplicationType.Unspecified, request("any").getApplicationType());
        assertThrows(RuntimeException.class, () -> request("apply", "bog"));
        assertThrows(RuntimeException.class, () -> request("any", "intl"));
        assertEquals(ApplicationType.Intl, request("intl", "intl").getApplicationType());
    }

    @Test
    void readingErrorsNameWhatIsWrong() {
        // Missing required attributes fail while the XML is read, as XMLStreamException; an
        // unknown format id and fields invalid for the type fail as RuntimeException with these
        // exact messages, the bad fields listed in definition order.
        XMLStreamException noMisCode = assertThrows(XMLStreamException.class, () -> job("", files("apply")));
        assertTrue(noMisCode.getMessage().contains("Attribute is required: misCode"), noMisCode.getMessage());

        XMLStreamException noFormatId = assertThrows(XMLStreamException.class,
            () -> job(" misCode=\"001\"", "<file directory=\"out\"/>"));
        assertTrue(noFormatId.getMessage().contains("Attribute is required: formatId"), noFormatId.getMessage());

        RuntimeException unknown = assertThrows(RuntimeException.class, () -> request("nosuch"));
        assertEquals("Unrecognized format ID: nosuch", unknown.getMessage());

        RuntimeException badFields = assertThrows(RuntimeException.class, () -> request("bad"));
        assertEquals("Invalid field(s) for appType \"Apply\" in formatDefinition \"bad\": [agentEmail, sevis_id_number]",
            badFields.getMessage());
    }
}
