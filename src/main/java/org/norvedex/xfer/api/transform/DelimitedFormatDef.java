package org.norvedex.xfer.api.transform;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of FormatDef that uses a delimiter to separate each field.
 * If this is not desired, use FixedWidthFormatDef.
 *
 * A delimiter pattern to separate each field is used with the output records of
 * this format definition.
 *
 * This implementation does not output any quotation characters around the fields.
 */
public class DelimitedFormatDef extends FormatDef {

    /** Delimiter used to separate the fields */
    private String delimiter;

    /** Indicates that field lengths specified in the format definition should be ignored */
    private boolean ignoreFieldLength = false;

    /**
     * Creates a new DelimitedFormatDef with the specified the delimiting pattern
     * that will be placed between fields. A null delimiter defaults to ",".
     * @param delimiter The delimiting pattern to use between fields
     */
    public DelimitedFormatDef(final String delimiter) {
        // The comma fallback applies only here; setDelimiter stores whatever it is given,
        // including null.
        if (delimiter == null)
            this.delimiter = ",";
        else
            this.delimiter = delimiter;
    }

    /**
     * Indicates that field length should be ignored in this delimited format
     * definition. By default, field lengths are used.
     * @param ignoreFieldLength
     */
    public void setIgnoreFieldLength(boolean ignoreFieldLength) {
        this.ignoreFieldLength = ignoreFieldLength;
    }

    /**
     * Writes a line given a list of field values joined by the delimiter
     * definition associated with this DelimitedFormatDef.
     * @param w Writer to write line to
     * @param fields List of field values
     * @throws IOException if IO error occurs during write
     */
    @Override
    protected void writeLine(final Writer w, final List<String> fields) throws IOException {
        // Values are joined with no quoting, e.g. "a" and "b" with "|" give "a|b". The line ending
        // is added by FormatDef.process, not here.
        final String line = StringUtils.join(fields, this.delimiter);
        w.write(line);
    }

    /**
     * Overrides the normal logic of taking the field length into account
     * when truncating field info
     * @param value
     * @param fieldDef
     * @return the value, length-adjusted unless field lengths are ignored
     */
    @Override
    protected String fixLength(String value, final FieldDef fieldDef) {
        // When lengths are ignored, each value keeps its own length even if its FieldDef declares
        // one. Otherwise stringOps.toLength adjusts it.
        if (!ignoreFieldLength) return super.fixLength(value, fieldDef);
        return value;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
