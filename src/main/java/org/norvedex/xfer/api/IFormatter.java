/*
 * Turns a value of type T into a string through one method.
 */
package org.norvedex.xfer.api;

public interface IFormatter<T> {
  String format(T value);
}
