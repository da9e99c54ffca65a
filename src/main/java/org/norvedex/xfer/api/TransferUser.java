/*
 * A named principal with a list of codes it may access; authorizedToMisCode checks exact
 * membership in that list.
 */
package org.norvedex.xfer.api;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

public class TransferUser implements Principal {

  private String name;
  private List<String> authorizedMisCodes = new ArrayList<String>();

  public boolean authorizedToMisCode(String misCode) {
    return authorizedMisCodes.contains(misCode);
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public List<String> getAuthorizedMisCodes() {
    return authorizedMisCodes;
  }

  /**
   * Replaces the default empty list with the caller's list, which is used directly.
   */
  public void setAuthorizedMisCodes(List<String> authorizedMisCodes) {
    this.authorizedMisCodes = authorizedMisCodes;
  }

  @Override
  public String getName() {
    return name;
  }
  
}
