/*
 * Describes one field: its name, type handler, length, whether it is a question, whether it is
 * encrypted, and an optional formatter. The shorter constructors default length to 0 and both
 * flags to false. formatter() sets the formatter after construction and returns this, so it can be
 * chained onto a constructor call.
 */
package org.norvedex.xfer.api;

public class FieldInfo {
  private String name;
  private int length;
  private boolean question;
  private TypeInfo<?> typeInfo;
  private boolean encrypted;
  private IFormatter formatter;

  public FieldInfo() {}

  public FieldInfo(String name, TypeInfo<?> type) {
    this(name, type, 0, false, false);
  }

  public FieldInfo(String name, TypeInfo<?> type, int length) {
    this(name, type, length, false, false);
  }

  public FieldInfo(String name, TypeInfo<?> type, int length, boolean isQuestion, boolean encrypted) {
    this.name = name;
    this.typeInfo = type;
    this.length = length;
    this.question = isQuestion;
    this.encrypted = encrypted;
  }
  public String getName() {
    return name;
  }

  public int getLength() {
    return length;
  }

  public boolean isQuestion() {
    return question;
  }

  public TypeInfo<?> getTypeInfo() {
    return typeInfo;
  }
  
  public boolean isEncrypted() {
    return encrypted;
  }
  
  public FieldInfo formatter(IFormatter<?> formatter) {
    this.formatter = formatter;
    return this;
  }

  /**
   * Equality uses only name, length, question and typeInfo; two entries that differ only in
   * encrypted or formatter compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FieldInfo fieldInfo = (FieldInfo) o;

    if (length != fieldInfo.length) return false;
    if (question != fieldInfo.question) return false;
    if (!name.equals(fieldInfo.name)) return false;
    if (!typeInfo.equals(fieldInfo.typeInfo)) return false;

    return true;
  }

  /**
   * Mixes the same four fields as equals with the 31 multiplier, so equal objects always get equal
   * hashes.
   */
  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + length;
    result = 31 * result + (question ? 1 : 0);
    result = 31 * result + typeInfo.hashCode();
    return result;
  }
  
  public IFormatter getFormatter() {
    return formatter;
  }

}
