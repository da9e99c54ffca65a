package org.norvedex.xfer.api.transform;

/**
 * Represents the formatter to use for a specific field.
 */
public abstract class FieldFormatter<T> {
    /** Used to represent the null value instead of just "" */
    private String nullValue = "";

    /** Indicates that a null value has been set */
    private boolean nullValueConfigured = false;

    public final String format(Object value) {
        if (value == null) {
            // This returns the stored null value, not getNullValue(), so subclass overrides are
            // bypassed. FormatDef.process calls getNullValue itself for nulls.
            return nullValue;
        } else {
            // The cast is unchecked. A value of the wrong type fails with ClassCastException when
            // formatValue is entered.
            return formatValue((T) value);
        }
    }

    /**
     * Subclasses must implement this method.
     * @param value The value to format
     * @return Formatted value
     */
    public abstract String formatValue(final T value);

    public abstract Class<T> getType();

    /**
     * Returns the value to use when a null is passed in format(Object)
     * @return the null value
     */
    public String getNullValue() {
        return nullValue;
    }

    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
        // Any call, even with "", marks the value configured, so BooleanFieldFormatter stops
        // falling back to its false value.
        this.nullValueConfigured = true;
    }

    /**
     * Indicates if a null value has been set using setNullValue()
     * @return true if null value set using setNullValue()
     */
    protected boolean isNullValueConfigured() {
        return nullValueConfigured;
    }
}
