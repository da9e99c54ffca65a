package org.norvedex.xfer.api;

import java.util.Date;

/**
 * Limits a transfer to apps within a date range. Either end may be null, meaning open.
 */
public class AppDateRangeScope extends TransferScope {

  private Date from;
  private Date to;

  public Date getFrom() {
    return from;
  }

  public void setFrom(Date from) {
    this.from = from;
  }

  public Date getTo() {
    return to;
  }

  public void setTo(Date to) {
    this.to = to;
  }

  @Override
  public String toString() {
    return "AppDateRangeScope [from=" + from + ", to=" + to + "]";
  }

}
