package org.norvedex.xfer.api.transform;

/**
 * Represents a constant value that is output as is.
 */
public class ConstantFieldDef extends FieldDef
{
  /** The constant value to output */
  private String value = null;

  /**
   * Creates a ConstantFieldDef with the provided value
   * @param value constant value to output
   */
  public ConstantFieldDef(final String value)
  {
    this.setValue(value);
  }

  /**
   * Creates a ConstantFieldDef with the provided value and
   * a field length of 'length'
   * @param value constant value to output
   * @param length field length
   */
  public ConstantFieldDef(final String value, final Integer length)
  {
    this.setLength(length);
    this.setValue(value);
  }
  
  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Returns the length of this ConstantFieldDef. The configured length is used
   * when it is set and non-zero; otherwise the length of the constant value
   * (0 if there is no value).
   * @return configured length or length of constant value
   */
  @Override
  public Integer getLength()
  {
    // A length of 0 counts as unset. For example, "ABC" with no length gives 3, and with length 5
    // gives 5.
    if (super.getLength() != null && super.getLength() != 0)
      return super.getLength();
    else
    {
      if (value == null)
        return 0;
      else
        return value.length();
    }
  }

  @Override
  public boolean isWhitespace()
  {
    // A constant has no name but must not count as blank space. Otherwise FormatDef.process would
    // output "" instead of the value.
    return false;
  }
}
