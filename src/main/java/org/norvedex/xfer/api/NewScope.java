/*
 * A scope with no extra filter; the string constructor sets only misCode.
 */
package org.norvedex.xfer.api;

public class NewScope extends TransferScope {
  
  public NewScope(){}
  public NewScope(String mis) {
    super(mis);
  }
  
}
