package org.norvedex.xfer.api.transform;

/**
 * Prints the specified true/false value depending on the value of a Boolean field.
 */
public class BooleanFieldFormatter extends FieldFormatter<Boolean>
{
  /** Printed when a boolean value is TRUE */
  private String trueValue;
  
  /** Printed when a boolean value is FALSE */
  private String falseValue;

  /**
   * Creates an uninitialized formatter. Set the declared true/false value properties
   * before calling formatValue().
   */
  public BooleanFieldFormatter() { }
  
  /**
   * Creates a new BooleanFieldFormatter that prints 'trueValue' when the input
   * to formatValue() is true and prints 'falseValue' when the input to formatValue()
   * is false.
   * @param trueValue printed when input is true
   * @param falseValue printed when input is false
   */
  public BooleanFieldFormatter(final String trueValue, final String falseValue)
  {
    this.trueValue = trueValue; 
    this.falseValue = falseValue; 
  }

  /**
   * Returns the true/false value depending on the value of 'value'
   * @param value boolean whose value is returned
   * @return formatted value
   */
  @Override
  public String formatValue(final Boolean value)
  {
     // Null never arrives through format(), which handles it first. A direct call with null
     // unboxes and throws NullPointerException.
     return value ? this.trueValue : this.falseValue;
  }

  /**
   * Returns Boolean
   * @return Boolean
   */
  @Override
  public Class<Boolean> getType()
  {
    return Boolean.class;
  }

  /**
   * Returns the null value. If not set, the false value is assumed to be 
   * the default.
   * @return null value
   */
  @Override
  public String getNullValue()
  {
    // Unless setNullValue was called, a null Boolean prints as false. For example, with true "Y"
    // and false "N", null gives "N".
    return isNullValueConfigured() ? super.getNullValue() : this.getFalseValue();
  }
  
  public String getTrueValue()
  {
    return trueValue;
  }

  public void setTrueValue(String trueValue)
  {
    this.trueValue = trueValue;
  }

  public String getFalseValue()
  {
    return falseValue;
  }

  public void setFalseValue(String falseValue)
  {
    this.falseValue = falseValue;
  }

  @Override
  public String toString()
  {
    return "BooleanFieldFormatter [trueValue=" + trueValue + ", falseValue=" + falseValue
        + ", getNullValue()=" + getNullValue() + "]";
  }
}
