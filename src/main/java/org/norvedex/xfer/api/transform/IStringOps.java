/*
 * String operations FormatDef applies per field: length fitting, accent and SMP stripping.
 */
package org.norvedex.xfer.api.transform;

public interface IStringOps {
    public String toLength(String value, int length);

    public String stripDiacritics(String value);

    public String stripSMPCharacters(String value);
}
