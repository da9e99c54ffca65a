package org.norvedex.xfer.api.transform;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.ApplicationType;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Defines a list of FieldDef records and the list of transformations to apply. The list of
 * FieldDef records define how the record is output.
 *
 * There is an identifier that is associated with this format definition.
 *
 * Each FormatDef specifies an operating system type. Currently, the options are
 * "unix" and "windows". It will determine if the record is written out using
 * "\n" or "\r\n".
 *
 * The stripDiacritics flag is used to remove Unicode accents in the field. For
 * example, é will be converted to e.
 *
 * The charsetFromFormatFile indicates the character set that the data is written
 * in. Output is either UTF-8 or US-ASCII
 */
public abstract class FormatDef {

    private String id;

    /** The application type this format definition applies to */
    private ApplicationType applicationType;

    /** Field definitions */
    private List<FieldDef> fields = new ArrayList<FieldDef>();

    /**
     * Indicates which operating system's end of line
     * characters should be used for writing new lines.
     */
    private String os = "windows";

    /**
     * Indicates that diacritics should be stripped from output,
     * e.g. é will be converted to e (without accents).
     */
    private boolean stripDiacritics;

    /**
     * Indicates that characters outside of BMP should be removed
     * from the string.
     */
    private boolean stripSMPCharacters = true;

    /** Charset to use with the output */
    private Charset charset = StandardCharsets.US_ASCII;

    /**
     * Defaults to a StringOps so the class works without injection. Autowiring or setStringOps
     * replaces it.
     */
    @Autowired
    protected IStringOps stringOps = new StringOps();

    /**
     * When written, each field in an output record will be separated by a pattern
     * depending on the implementation of this method.
     * @param w The writer to write the line to
     * @param fields The field values to write, one value per member of the list
     * @throws IOException if IOException occurs during write
     */
    protected abstract void writeLine(final Writer w, final List<String> fields)
            throws IOException;

    /**
     * Writes a single record to the supplied Writer using the declared field definitions.
     *
     * @param w The Writer to write to
     * @param app The application record to write to w
     * @throws IOException if IO error occurs during write
     */
    public void process(Writer w, AppResponse app)
            throws IOException {
        List<String> parts = new ArrayList<String>();
        for (FieldDef f : getFields()) {
            Object rawValue;

            // Order matters. ConstantFieldDef and NewlineFieldDef return false from isWhitespace,
            // so this first check catches only unnamed plain FieldDefs.
            if (f.isWhitespace())
                rawValue = "";
            else if (f instanceof NewlineFieldDef)
                rawValue = eol();
            else if (f instanceof ConstantFieldDef)
                rawValue = ((ConstantFieldDef) f).getValue();
            else
                rawValue = app.fieldValue(f.getName());

            String value;

            // Handle optional formatter
            if (f.getFieldFormatter() != null) {
                // Nulls go through getNullValue() so subclass overrides apply, such as
                // BooleanFieldFormatter's false value; format() would return only the stored null
                // value.
                value = rawValue == null ? f.getFieldFormatter().getNullValue() : f.getFieldFormatter().format(rawValue);
            } else {
                // Without a formatter, null becomes "".
                value = rawValue == null ? "" : rawValue.toString();
            }


            // Diacritics are stripped before the charset step, so "é" becomes "e" rather than
            // being replaced there.
            if (stripDiacritics) {
                value = this.stringOps.stripDiacritics(value);
            }

            if (stripSMPCharacters) {
                value = this.stringOps.stripSMPCharacters(value);
            }

            // Any charset except UTF-8 takes this path. Each non-ASCII UTF-8 byte decodes as
            // U+FFFD, so "é" becomes two replacement characters.
            if (!this.charset.equals(StandardCharsets.UTF_8)) {
                value = new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.US_ASCII);
            }

            // Length is fixed last, so it counts characters after stripping and conversion. A
            // newline field's eol() is also cut or adjusted here.
            value = this.fixLength(value, f);
            parts.add(value);
        }

        writeLine(w, parts);
        // The record's line ending is written here, not by writeLine.
        w.write(eol());
    }

    protected String eol()
            throws IOException {
        // Any os value other than "unix", including null, gives "\r\n".
        return "unix".equals(this.getOs()) ? "\n" : "\r\n";
    }

    /**
     * Applies any length constraints to the value.
     *
     * @param value
     * @param fieldDef
     * @return the value adjusted to the field length, if one is set
     */
    protected String fixLength(String value, final FieldDef fieldDef) {
        if (fieldDef.getLength() != null)
            value = this.stringOps.toLength(value, fieldDef.getLength());
        return value;
    }

    public void setCharsetFromFormatFile(String charsetFromFormatFile) {
        // Only UTF-8 is kept; every other supported name maps to US-ASCII. An unknown name throws
        // from Charset.forName, and null throws NullPointerException. setCharset stores any
        // charset, but process checks only for UTF-8.
        this.charset = (StandardCharsets.UTF_8 == Charset.forName(charsetFromFormatFile.toUpperCase())) ? 
                StandardCharsets.UTF_8 : StandardCharsets.US_ASCII;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public List<FieldDef> getFields() {
        return fields;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setStripDiacritics(boolean stripDiacritics) {
        this.stripDiacritics = stripDiacritics;
    }

    public void setStripSMPCharacters(boolean stripSMPCharacters) {
        this.stripSMPCharacters = stripSMPCharacters;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(final Charset charset) {
        this.charset = charset;
    }

    public void setStringOps(final IStringOps stringOps) {
        this.stringOps = stringOps;
    }
}
