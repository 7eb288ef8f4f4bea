/*
 * Declares text lookup by language code and index, plus four int accessors.
 */
package app.codec;

public interface Dictionary {
  String getText(int langCode, int index);

  int getCount();

  int getToCode();

  int getVersion();

  int getFromCode();
}
