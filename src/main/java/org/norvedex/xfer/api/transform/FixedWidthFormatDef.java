package org.norvedex.xfer.api.transform;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of FormatDef that generates fixed width records based on
 * the FieldDef records declared in the format definition.
 *
 * This implementation is a simple concatenation of fields with no delimiting pattern.
 */
public class FixedWidthFormatDef extends FormatDef {

    /**
     * Writes all the fields out in the order that they are declared
     * with no delimiting pattern in between.
     *
     * @param w The Writer to write to
     * @param fields The list of fields to write out
     * @throws IOException if IO error occurs during write
     */
    @Override
    protected void writeLine(final Writer w, final List<String> fields)
            throws IOException {
        // Fixed width depends on fixLength adjusting each value to its FieldDef length. A field
        // with no length keeps its own width and shifts every later column.
        final String line = StringUtils.join(fields, "");
        w.write(line);
    }
}
