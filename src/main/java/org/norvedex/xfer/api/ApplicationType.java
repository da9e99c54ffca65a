/*
 * Application types, each tied to a string key; find compares keys exactly and case-sensitively,
 * and throws a RuntimeException for any key, including null, that matches none.
 */
package org.norvedex.xfer.api;

public enum ApplicationType {
Unspecified(""), Apply("apply"), BogFW("bogfw"), Intl("intl");

final String key;

ApplicationType(String key) {
  this.key = key;
}

public String getKey() {
  return key;
}

public static ApplicationType find(String key) {
  for (ApplicationType appType : ApplicationType.values()) {
    if (appType.getKey().equals(key)) {
      return appType;
    }
  }
  
  throw new RuntimeException("Invalid app-type " + key);
}
}
