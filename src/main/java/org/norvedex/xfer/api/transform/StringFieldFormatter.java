/*
 * Formats a String field by optionally changing its case, as chosen through setCaseTransform, and
 * reports String as its type.
 */
package org.norvedex.xfer.api.transform;

public class StringFieldFormatter extends FieldFormatter<String> {

  /**
   * Defaults to NoChange, so formatValue returns its input unchanged until setCaseTransform picks
   * another mode.
   */
  private CaseTransform caseTransform = CaseTransform.NoChange;

  public enum CaseTransform {
    NoChange, Uppercase, Lowercase
  };

  public void setCaseTransform(CaseTransform caseTransform) {
    this.caseTransform = caseTransform;
  }

  @Override
  public String formatValue(String value) {
    switch (caseTransform) {
      case Uppercase:
        return value.toUpperCase();
      case Lowercase:
        return value.toLowerCase();
      default:
        return value;
    }
  }

  @Override
  public Class<String> getType() {
    return String.class;
  }

}
