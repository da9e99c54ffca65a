package org.norvedex.xfer.api.transform;

import java.io.Serializable;

import org.norvedex.xfer.api.FieldInfo;

/**
 * Associates formatting information to a specific field.
 */
public class FieldDef implements Serializable {
    private static final long serialVersionUID = -849092356898325170L;

    /** Name of the field */
    private String name;

    /** Length of the field */
    private Integer length;

    /** The formatter to use when writing this field */
    private FieldFormatter<?> fieldFormatter;

    /**
     * Comment associated with this field.
     */
    private String comment;

    /** Contains type information, etc. about the field */
    private FieldInfo fieldInfo;

    /** Indicates whether or not the field is invalid in this format */
    private boolean invalidField = false;

    public FieldDef() {
    }

    /**
     * Creates a new FieldDef with the given name and associated FieldInfo.
     * @param name The name of the field as used in the JobDef XML file
     * @param fieldInfo The FieldInfo metadata about this field
     */
    public FieldDef(final String name, final FieldInfo fieldInfo) {
        // fieldInfo is kept only for named fields. An unnamed, blank-space field never holds one,
        // and setFieldFormatter rejects it.
        if (name != null)
            this.fieldInfo = fieldInfo;
        this.setName(name);
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public Integer getLength() {
        return length;
    }


    public void setLength(Integer length) {
        this.length = length;
    }


    public FieldFormatter<?> getFieldFormatter() {
        return fieldFormatter;
    }

    /**
     * Sets the FieldFormatter used to format the parsed value of this field.
     * @param fieldFormatter The formatter to use
     */
    public void setFieldFormatter(FieldFormatter<?> fieldFormatter) {
        if (name != null) {
            // The formatter type must be the field type or a supertype. A Number formatter fits an
            // Integer field, but a String formatter does not. This needs fieldInfo, which a named
            // field built by the no-arg constructor and setName does not have.
            if (fieldFormatter.getType().isAssignableFrom(fieldInfo.getTypeInfo().getType())) {
                this.fieldFormatter = fieldFormatter;
            } else {
                throw new IllegalArgumentException("A formatter for type " + fieldFormatter.getType() + " is not compatible for field '"
                        + name + "' of type " + fieldInfo.getTypeInfo().getType());
            }
        } else {
            throw new IllegalArgumentException("Field formatter not allowed for whitespace field");
        }
    }

    public String getComment() {
        return comment;
    }


    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns true if this field has no name.
     * @return true if this field is blank space
     */
    public boolean isWhitespace() {
        // null name marks blank space
        return name == null;
    }

    public void markInvalid() {
        // The flag can't be cleared once set.
        invalidField = true;
    }

    public boolean isInvalid() {
        return invalidField;
    }

    @Override
    public String toString() {
        return "FieldFormat [name=" + name + ", length=" + length
                + ", fieldFormatter=" + fieldFormatter + ", comment=" + comment + "]";
    }
}
