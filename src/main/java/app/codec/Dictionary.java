package app.codec;

public interface Dictionary {
  String getText(int index, int length);

  int getCount();

  int getFlags();

  int getVersion();

  int getOffset();
}
