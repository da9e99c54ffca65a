/*
 * Converts values of type T to and from strings; serializeValue casts any object to T, unchecked,
 * before calling serialize.
 */
package org.norvedex.xfer.api;

public abstract class TypeInfo<T> {
  public abstract Class<T> getType();

  public abstract T deserializeValue(String str);
  protected abstract String serialize(T value);
  public final String serializeValue(Object obj) {
    return serialize((T) obj);
  }
}
