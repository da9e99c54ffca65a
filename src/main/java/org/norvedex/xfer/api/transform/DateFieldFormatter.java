/*
 * Formats Date values as text with a SimpleDateFormat pattern and a time zone, defaulting to
 * year-month-day in UTC; format(Object) returns the null value itself, so formatValue never
 * receives null through it.
 */
package org.norvedex.xfer.api.transform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats date values based on the specified pattern/time zone
 */
public class DateFieldFormatter extends FieldFormatter<Date>
{
  private String pattern = "yyyy-MM-dd";
  private TimeZone timeZone = TimeZone.getTimeZone("UTC");

  public DateFieldFormatter() { }
  
  public DateFieldFormatter(final String pattern, final TimeZone timeZone)
  {
    this.pattern = pattern; 
    this.timeZone = timeZone; 
  }

  @Override
  public String formatValue(final Date value)
  {
    // A fresh SimpleDateFormat per call means no formatter state is shared between calls or
    // threads, and a later setPattern or setTimeZone takes effect at once.
    final SimpleDateFormat fmt = new SimpleDateFormat(this.pattern);
    fmt.setTimeZone(this.timeZone);
    return fmt.format(value);
  }

  @Override
  public Class<Date> getType()
  {
    return Date.class;
  }

  public String getPattern()
  {
    return pattern;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  public TimeZone getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone)
  {
    this.timeZone = timeZone;
  }

  @Override
  public String toString()
  {
    return "DateFieldFormatter [pattern=" + pattern + ", getNullValue()=" + getNullValue()
        + "]";
  }
}
