/*
 * One application's fields keyed by name in insertion order; adding a field whose name is already
 * present replaces its value but keeps its first position.
 */
package org.norvedex.xfer.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppResponse {

  private long appId;
  private Map<String, AppField> fields = new LinkedHashMap<String, AppField>();

  public long getAppId() {
    return appId;
  }

  public void setAppId(long appId) {
    this.appId = appId;
  }

  public Collection<AppField> getFields() {
    return fields.values();
  }

  public AppResponse addField(AppField field) {
    fields.put(field.getName(), field);
    return this;
  }

  /**
   * Returns null both for an unknown name and for a field whose value is null.
   */
  public Object fieldValue(String name) {
    AppField f = fields.get(name);
    if (f != null) {
      return f.getValue();
    } else {
      return null;
    }

  }

  public AppField findField(String name) {
    return fields.get(name);
  }

  /**
   * True while appId is still zero, its default when setAppId was never called.
   */
  public boolean eof() {
    return appId == 0;
  }

  @Override
  public String toString() {
    return "AppResponse [appId=" + appId + ", fields=" + fields + "]";
  }


}
