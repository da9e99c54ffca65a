package org.norvedex.xfer.api.transform;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats a given String value into the specified phone number pattern.
 */
public class PhoneFieldFormatter extends FieldFormatter<String>
{
  /**
   * The phone number pattern to use when formatting values. Use 9 to indicate where
   * numbers should go. All other characters are treated as a separator.
   */
  private String pattern;

  /** 
   * This constructor should only be used if setPattern is called before using 
   * any other methods of this class. 
   */
  public PhoneFieldFormatter() { }
  
  /**
   * Creates a PhoneFieldFormatter that formats numeric input to the given pattern. 
   * @param pattern phone number pattern. 9 indicates where to insert numbers. 
   */
  public PhoneFieldFormatter(final String pattern)
  {
    this.pattern = pattern; 
  }

  /**
   * Formats the numbers in 'phone' to the specified phone number pattern.
   * 
   * @param phone phone number value to format
   * @return formatted phone number
   */
  @Override
  public String formatValue(final String phone)
  {
    // Blank input, including null, comes back unchanged. A non-blank value needs the pattern set
    // first.
    if (StringUtils.isBlank(phone))
      return phone;

    // Only digits are kept, so "(12) 34-5" becomes "12345".
    final String p = phone.replaceAll("[^0-9]", "");
    String answer = "";

    final char[] phoneChars = p.toCharArray();
    final char[] patternChars = this.pattern.toCharArray();

    int j = phoneChars.length - 1;
    int i;
    // Fills the pattern right to left, one digit per '9', copying other characters, until either
    // runs out. With "999-9999", "1234567" gives "123-4567" and "12345678" gives "234-5678",
    // dropping extra leading digits. Too few digits keep the pattern's front, so "4567" gives
    // "999-4567".
    for (i = patternChars.length - 1; j > -1 && i > -1; i--)
    {
      if (patternChars[i] == '9')
      {
        answer = phoneChars[j--] + answer;
      }
      else
      {
        answer = patternChars[i] + answer;
      }
    }
    
    // Copy what's left of the pattern to the front if there's anything left
    if (i > -1)
      answer = this.pattern.substring(0, i+1) + answer;

    return answer;
  }

  /**
   * Returns String
   * @return String
   */
  @Override
  public Class<String> getType()
  {
    return String.class;
  }

  public String getPattern()
  {
    return pattern;
  }
  
  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  @Override
  public String toString()
  {
    return "PhoneFormatter [pattern=" + pattern + ", getNullValue()=" + getNullValue()
        + "]";
  }
}
