/*
 * Holds the set of field names a transfer should fetch; addField returns this so calls chain, and
 * duplicate names collapse because they are kept in a set.
 */
package org.norvedex.xfer.api;

import java.util.HashSet;
import java.util.Set;

public class AppFieldSelector {

  private Set<String> fieldList = new HashSet<String>();

  /**
   * Keeps the given set itself, so later addField calls also change the caller's set.
   */
  public AppFieldSelector(Set<String> fieldList) {
    this.fieldList = fieldList;
  }
  
  public AppFieldSelector() {}
  
  public Set<String> getFieldList() {
    return fieldList;
  }

  public AppFieldSelector addField(String field) {
    fieldList.add(field);
    return this;
  }

  public boolean hasField(String field) {
    return fieldList.contains(field);
  }

  @Override
  public String toString() {
    return "AppFieldSelector [fieldList=" + fieldList + "]";
  }

}
