package org.norvedex.xfer.api.transform;

/**
 * Represents a newline character that is written to the output.
 */
public class NewlineFieldDef extends FieldDef {

    @Override
    public boolean isWhitespace() {
        // Unnamed but not blank space, so process emits eol() for it.
        return false;
    }
}
