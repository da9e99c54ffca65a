package org.norvedex.xfer.api.transform;

/**
 * Formats a given Number value using the format string.
 */
public class NumberFieldFormatter extends FieldFormatter<Number> {

    /** used by String.format() */
    private String format;

    /**
     * Creates a NumberFieldFormatter with an uninitialized format string.
     */
    public NumberFieldFormatter() {
    }

    /**
     * Creates a NumberFieldFormatter with a configured format string.
     *
     * @param format The String.format() compatible format string
     */
    public NumberFieldFormatter(String format) {
        this.format = format;
    }

    /**
     * A String representation of 'value' formatted according the
     * format string, or value.toString() if format string is null
     *
     * @param value The value to format
     * @return formatted value as a String
     */
    @Override
    public String formatValue(Number value) {
        // Without a format, toString is used, so 3.50 as a Double prints "3.5". The null branch is
        // reached only by direct calls.
        if (this.format == null) {
            return value != null ? value.toString() : null;
        } else {
            // String.format uses the default locale, so "%,d" on 1234 gives "1,234" in an English
            // locale. A conversion that does not fit the Number subtype, such as %d with a Double,
            // throws IllegalFormatConversionException.
            return String.format(this.format, value);
        }
    }

    /**
     * Returns Number
     * @return Number
     */
    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Sets the format string that is to be used to format values.
     * @param format String.format compatible format string
     */
    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return "NumberFieldFormatter [format=" + format + ", getNullValue()="
                + getNullValue() + "]";
    }
}
