/*
 * Holds one char key and one char value; the constructor ignores its Collation argument.
 */
package app.codec;

public final class CharMapping {
  char key;
  char value;

  public CharMapping(Collation collation) {
  }
}
