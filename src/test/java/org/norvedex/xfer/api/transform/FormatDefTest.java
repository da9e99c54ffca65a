/*
 * Reads single format definitions through the XferXML bean of the verification-tool context and
 * writes one AppResponse through each into a string. The tests cover fixed and delimited layouts,
 * every formatter kind, null values, charset handling and the errors for definitions that cannot
 * be built. Every definition has id f and application type apply, and one context serves all
 * tests.
 */
package org.norvedex.xfer.api.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norvedex.xfer.api.AppField;
import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.xml.IXferXML;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * FormatDef processing: format definitions read from XML by the XferXML of verification-tool.xml,
 * then one app written through them.
 */
class FormatDefTest {

    static ClassPathXmlApplicationContext ctx;

    @BeforeAll
    static void loadContext() {
        ctx = new ClassPathXmlApplicationContext("/verification-tool.xml");
    }

    @AfterAll
    static void closeContext() {
        ctx.close();
    }

    static FormatDef format(String attributes, String fields) throws XMLStreamException {
        String xml = "<formatDefinitions xmlns=\"http://xmlns.norvedex.org/xfer\"><formatDefinition id=\"f\" applicationType=\"apply\" "
            + attributes + ">" + fields + "</formatDefinition></formatDefinitions>";
        return ctx.getBean(IXferXML.class).createReader(new StringReader(xml)).readFormatDefinitions().get("f");
    }

    /**
     * nameValues alternate field name and value, so they must come in pairs; the result is exactly
     * what process wrote for that one app, line ending included.
     */
    static String write(FormatDef def, Object... nameValues) throws Exception {
        AppResponse app = new AppResponse();
        app.setAppId(1);
        for (int i = 0; i < nameValues.length; i += 2) {
            app.addField(new AppField((String) nameValues[i], nameValues[i + 1]));
        }
        StringWriter w = new StringWriter();
        def.process(w, app);
        return w.toString();
    }

    /** Writes one field through a fixed format whose field element carries the given formatter. */
    static String formatted(String field, String formatter, Object value) throws Exception {
        // Unix line endings are used and then removed, leaving just the formatted value.
        return write(format("outputFormat=\"fixed\" os=\"unix\"", "<field name=\"" + field + "\">" + formatter + "</field>"),
            field, value).replace("\n", "");
    }

    @Test
    void fixedWidthPadsAndCutsToLengthsWithConstantsWhitespaceAndNewlines() throws Exception {
        // Fixed fields are left aligned and padded or cut to len: 1001 becomes '1001  ', Smithers
        // becomes 'Smit', Al becomes 'Al   '; email has neither len nor value and adds nothing,
        // the second constant pads AB to four, and newline and record end are CRLF by default.
        FormatDef def = format("outputFormat=\"fixed\"",
            "<field name=\"app_id\" len=\"6\"/><field name=\"lastname\" len=\"4\"/><whitespace len=\"2\"/>"
                + "<field name=\"firstname\" len=\"5\"/><field name=\"email\"/><constant>X</constant><constant len=\"4\">AB</constant>"
                + "<newline/><field name=\"college_id\" len=\"3\"/>");
        assertEquals("1001  Smit  Al   XAB  \r\n001\r\n",
            write(def, "app_id", 1001L, "lastname", "Smithers", "firstname", "Al", "college_id", "001"));

        FormatDef unix = format("outputFormat=\"fixed\" os=\"unix\"", "<field name=\"college_id\" len=\"3\"/><newline/>");
        // With os unix the newline element and the record end are each a single LF, and 01 is
        // padded to three.
        assertEquals("01 \n\n", write(unix, "college_id", "01"));
    }

    @Test
    void delimitedJoinsFieldsAndHonoursLengthsUnlessIgnored() throws Exception {
        String fields = "<field name=\"lastname\" len=\"3\"/><field name=\"firstname\"/><field name=\"college_id\"/>";
        // Delimited output joins values, still cutting Smithers to len 3 and writing an empty
        // value for the missing college_id; ignoreFieldLength keeps the whole name, and the
        // delimiter defaults to a comma.
        assertEquals("Smi|Al|\r\n", write(format("outputFormat=\"delimited\" delimiter=\"|\"", fields),
            "lastname", "Smithers", "firstname", "Al"));
        assertEquals("Smithers\tAl\t\r\n", write(format("outputFormat=\"delimited\" delimiter=\"&#9;\" ignoreFieldLength=\"true\"", fields),
            "lastname", "Smithers", "firstname", "Al"));
        assertEquals("Smi,Al,\n", write(format("outputFormat=\"delimited\" os=\"unix\"", fields),
            "lastname", "Smithers", "firstname", "Al"));
    }

    @Test
    void eachFormatterKindFormatsItsValue() throws Exception {
        // booleanFormatter prints its own words or else the plain value; %07d turns 1001 into
        // 0001001; dashes go unless removeDashes is false; the digits of 555.123.4567 fill the 9
        // slots of the phone pattern.
        assertEquals("Y", formatted("consent_indicator", "<booleanFormatter trueValue=\"Y\" falseValue=\"N\"/>", true));
        assertEquals("false", formatted("consent_indicator", "<booleanFormatter/>", false));
        // The same instant prints as March 31 in the Los Angeles zone but as April 1 with an
        // unknown zone id, so an unknown zone is no error and another zone is used.
        assertEquals("03/31/1990 16:00", formatted("birthdate",
            "<dateFormatter pattern=\"MM/dd/yyyy HH:mm\" timezone=\"america/los_angeles\"/>", new Date(638928000000L)));
        assertEquals("1990-04-01", formatted("birthdate", "<dateFormatter timezone=\"Nowhere/Land\"/>", new Date(638928000000L)));
        assertEquals("0001001", formatted("app_id", "<numberFormatter format=\"%07d\"/>", 1001L));
        assertEquals("123456789", formatted("ssn", "<ssnFormatter/>", "123-45-6789"));
        assertEquals("123-45-6789", formatted("ssn", "<ssnFormatter removeDashes=\"false\"/>", "123-45-6789"));
        assertEquals("(555) 123-4567", formatted("mainphone", "<phoneFormatter pattern=\"(999) 999-9999\"/>", "555.123.4567"));
        assertEquals("SMITH", formatted("lastname", "<stringFormatter caseConversion=\"UPPERCASE\"/>", "Smith"));
        assertEquals("smith", formatted("lastname", "<stringFormatter caseConversion=\"lowercase\"/>", "Smith"));
        // The from value ' M ' still matches M, so surrounding spaces are ignored; unmatched
        // values map to 9, or pass through unchanged when there is no unmatched element.
        String mapper = "<simpleMapper><map><from> M </from><to>1</to></map><map><from>F</from><to>2</to></map>"
            + "<unmatched>9</unmatched></simpleMapper>";
        assertEquals("1", formatted("gender", mapper, "M"));
        assertEquals("9", formatted("gender", mapper, "X"));
        assertEquals("X", formatted("gender", "<simpleMapper><map><from>M</from><to>1</to></map></simpleMapper>", "X"));
    }

    @Test
    void nullValuesUseTheFormattersNullValue() throws Exception {
        // A null boolean without nullValue prints falseValue, nullValue wins when given, a mapper
        // turns null into unmatched, and a field with no formatter writes nothing.
        assertEquals("N", formatted("consent_indicator", "<booleanFormatter trueValue=\"Y\" falseValue=\"N\"/>", null));
        assertEquals("?", formatted("consent_indicator", "<booleanFormatter trueValue=\"Y\" falseValue=\"N\" nullValue=\"?\"/>", null));
        assertEquals("9", formatted("gender", "<simpleMapper><unmatched>9</unmatched></simpleMapper>", null));
        assertEquals("-", formatted("birthdate", "<dateFormatter nullValue=\"-\"/>", null));
        assertEquals("", formatted("lastname", "", null));
    }

    @Test
    void charsetAndStrippingDecideNonAsciiOutput() throws Exception {
        String field = "<field name=\"lastname\"/>";
        // Without a charset attribute é comes out as two replacement characters; stripDiacritics
        // turns it into e and UTF-8 keeps it, and a combining accent and an embedded CRLF pass
        // through delimited UTF-8 output unchanged.
        assertEquals("Jos\uFFFD\uFFFD", write(format("outputFormat=\"fixed\" os=\"unix\"", field), "lastname", "José").trim());
        assertEquals("Jose", write(format("outputFormat=\"fixed\" os=\"unix\" stripDiacritics=\"true\"", field), "lastname", "José").trim());
        assertEquals("José", write(format("outputFormat=\"delimited\" os=\"unix\" charset=\"utf-8\"", field), "lastname", "José").trim());
        assertEquals("Jose\u0301\r\nX", write(format("outputFormat=\"delimited\" os=\"unix\" charset=\"utf-8\"", field),
            "lastname", "Jose\u0301\r\nX").trim());
        // A surrogate pair, a character outside the Basic Multilingual Plane, is removed even in
        // UTF-8 unless stripSMPCharacters is false.
        assertEquals("ab", write(format("outputFormat=\"fixed\" os=\"unix\" charset=\"UTF-8\"", field), "lastname", "a\uD83D\uDE00b").trim());
        assertEquals("a\uD83D\uDE00b", write(format("outputFormat=\"fixed\" os=\"unix\" charset=\"UTF-8\" stripSMPCharacters=\"false\"", field),
            "lastname", "a\uD83D\uDE00b").trim());
    }

    @Test
    void definitionsThatCannotBeBuiltAreRefused() {
        // A formatter unsuited to the field fails as IllegalArgumentException, while bad
        // attributes fail in the reader as XMLStreamException: an unknown output format, a missing
        // outputFormat and a len that is not an integer.
        IllegalArgumentException wrongType = assertThrows(IllegalArgumentException.class,
            () -> format("outputFormat=\"fixed\"", "<field name=\"lastname\"><numberFormatter/></field>"));
        assertTrue(wrongType.getMessage().contains("not compatible for field 'lastname'"), wrongType.getMessage());

        XMLStreamException output = assertThrows(XMLStreamException.class, () -> format("outputFormat=\"csv\"", ""));
        assertTrue(output.getMessage().contains("Unsupported output format: csv"), output.getMessage());

        XMLStreamException noId = assertThrows(XMLStreamException.class, () -> format("", ""));
        assertTrue(noId.getMessage().contains("Attribute is required: outputFormat"), noId.getMessage());

        XMLStreamException badLen = assertThrows(XMLStreamException.class,
            () -> format("outputFormat=\"fixed\"", "<field name=\"lastname\" len=\"4x\"/>"));
        assertTrue(badLen.getMessage().contains("Attribute 'len' is not a valid integer: 4x"), badLen.getMessage());
    }
}
