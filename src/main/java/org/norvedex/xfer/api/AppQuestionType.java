/*
 * Question types, each carrying a fixed integer limit that getLimit returns.
 */
package org.norvedex.xfer.api;

public enum AppQuestionType {

  text(20), 
  check(50), 
  yesno(30), 
  menu(30), 
  date(5), 
  state(5), 
  country(5), 
  phonenumber(5), 
  secret(5);


  private int limit;

  private AppQuestionType(int limit) {
    this.limit = limit;
  }

  public int getLimit() {
    return limit;
  }


}
