/*
 * Holds two four-slot char arrays, keys and values; the constructor ignores its Collation
 * argument.
 */
package app.codec;

public final class CharGroup {
  char[] keys = new char[4];
  char[] values = new char[4];

  public CharGroup(Collation collation) {
  }
}
