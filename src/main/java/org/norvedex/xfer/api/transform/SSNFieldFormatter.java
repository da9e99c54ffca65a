/*
 * Formats a string field by deleting every hyphen, or returns it unchanged when removeDashes is
 * false; both constructors without an argument and the field default enable removal.
 */
package org.norvedex.xfer.api.transform;

import org.apache.commons.lang3.StringUtils;

public class SSNFieldFormatter extends FieldFormatter<String>
{
  private boolean removeDashes = true;

  public SSNFieldFormatter() { }

  public SSNFieldFormatter(final boolean removeDashes)
  {
    this.removeDashes = removeDashes;
  }

  @Override
  public String formatValue(final String value)
  {
    // StringUtils.remove returns null for null input; for example "12-34" becomes "1234".
    if (this.removeDashes)
      return StringUtils.remove(value, "-");
    else
      return value;
  }

  @Override
  public Class<String> getType()
  {
    return String.class;
  }

  @Override
  public String toString()
  {
    return "SSNFieldFormatter [removeDashes=" + removeDashes + "]";
  }
  
  public boolean isRemoveDashes()
  {
    return removeDashes;
  }

  public void setRemoveDashes(boolean removeDashes)
  {
    this.removeDashes = removeDashes;
  }
}
