/*
 * Holds first and last keys, a mask and four int values; the constructor ignores its Collation
 * argument.
 */
package app.codec;

public final class GroupHeader {
  int firstKey;
  int lastKey;
  int mask;
  int[] values = new int[4];

  public GroupHeader(Collation collation) {
  }
}
