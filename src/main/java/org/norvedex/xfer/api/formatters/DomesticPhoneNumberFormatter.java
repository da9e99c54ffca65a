/*
 * Reformats a phone number holding exactly ten digits as three, three and four digits joined by
 * hyphens; any other input comes back unchanged.
 */
package org.norvedex.xfer.api.formatters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.norvedex.xfer.api.IFormatter;

public class DomesticPhoneNumberFormatter implements IFormatter<String> {

  private static final Pattern pattern = Pattern.compile("[^0-9]");
  
  @Override
  public String format(String value) {
    // Null, empty or whitespace-only input is returned as is.
    if (StringUtils.isBlank(value)) {
      return value;
    }
    
    Matcher matcher = pattern.matcher(value);
    // Strips every non-digit: "(555) 123.4567" becomes "5551234567", which is then returned as
    // "555-123-4567".
    String digits = matcher.replaceAll("");
    
    if (digits.length() != 10) {
      return value;
    }
        
    return new StringBuilder(digits.substring(0, 3))
        .append("-").append(digits.substring(3, 6))
        .append("-").append(digits.substring(6)).toString();
  }

}
