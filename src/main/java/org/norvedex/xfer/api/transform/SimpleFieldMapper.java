package org.norvedex.xfer.api.transform;

import java.util.Map;

/**
 * SimpleFieldMapper is a concrete type of FieldFormatter. It transforms input
 * Strings into outputted values based on user-configuration. The required type
 * of the incoming field is String and the outputted object is a Java String.
 * These required types can never be configured.
 * 
 * It allows for null mapped values.
 * 
 */
public class SimpleFieldMapper extends FieldFormatter<String> {

  private Map<String, String> valueMap = null;
  private String unmatchedValue = null;

  public SimpleFieldMapper() {
    // No-op, (object creation directly, testing, etc.)
  }

  public SimpleFieldMapper(Map<String, String> valueMap, String unmatchedValue) {
    this.valueMap = valueMap;
    this.unmatchedValue = unmatchedValue;
  }

  /**
   * An unhandled value for the mapping is treated as a valid state (in those
   * circumstances, a SimpleFieldMapper instance returns `unmatchedValue` that
   * has a differ value then nullValue.) When a null value is configured, the
   * super class's getNullValue method is invoked.
   */
  @Override
  public String getNullValue() {
    // A configured null value always wins. unmatchedValue stands in for the inherited null value
    // only when no null value was configured.
    if (unmatchedValue != null && !isNullValueConfigured()) {
      return unmatchedValue;
    } else {
      return super.getNullValue();
    }
  }

  /**
   * Simple map-based formatValue implementation; it is crucial that this method
   * honor the input value once set (including when null). The input value will
   * not reach this method if it is determined that it is a "null value."
   */
  @Override
  public String formatValue(String value) {
    // containsKey is used instead of a null check on get, so a key mapped to null returns null
    // rather than falling through. For example, with map {"X"->null} and unmatched "U", "X" gives
    // null and "Y" gives "U".
    if (valueMap != null && valueMap.containsKey(value)) {
      return valueMap.get(value);
    } else if (unmatchedValue != null) {
      return unmatchedValue;
    } else {
      // When no key matches and no unmatchedValue is set, the input passes through unchanged.
      return value;
    }
  }

  @Override
  public Class<String> getType() {
    return String.class;
  }

  public Map<String, String> getValueMap() {
    return valueMap;
  }

  public SimpleFieldMapper setValueMap(Map<String, String> map) {
    valueMap = map;
    return this;
  }

  public String getUnmatchedValue() {
    return unmatchedValue;
  }

  public SimpleFieldMapper setUnmatchedValue(String unmatched) {
    unmatchedValue = unmatched;
    return this;
  }

  @Override
  public String toString() {
    String strRep = "SimpleFieldMapper:";

    if (valueMap != null) {
      strRep += "\n\tMap:\n";
      for (Map.Entry<String, String> entry : valueMap.entrySet()) {
        strRep += "\t\tKey:\n\t\t\t" + entry.getKey() + "\n";
        strRep += "\t\tValue:\n\t\t\t" + entry.getValue() + "\n";
      }
    }

    if (unmatchedValue != null) {
      strRep += "\tUnmatched Value:\n\t\t" + unmatchedValue;
    }

    return strRep;
  }
}
