package org.norvedex.xfer.api;

/**
 * One named field of an application response and its deserialized value, which may be null.
 */
public class AppField {

  private String name;
  private Object value;

  public AppField(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "AppField [name=" + name + ", value=" + value + "]";
  }

}
