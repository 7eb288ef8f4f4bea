/*
 * Finds a string by scanning the source's LANG blocks in order until one whose header matches the
 * language code has text at the index. The text is copied into a reused char buffer. setSource
 * must be called before findText.
 */
package app.codec;

public final class DictionaryReader {
  private BlockSource source;
  private DataBuffer buffer = new DataBuffer();
  private char[] chars = new char[128];

  public final void setSource(BlockSource source) {
    this.source = source;
  }

  public final String findText(int langCode, int index) {
    int pageIndex = 0;
    while (true) {
      try {
        source.readBlock(buffer, "LANG", pageIndex);
      } catch (CodeException error) {
        // Running out of blocks, or any read failure, ends the search with null.
        return null;
      }
      pageIndex++;

      int pageLang = 0;
      for (int i = 0; i < 4; i++) {
        // The 4-byte header is big-endian, so bytes 00 00 00 07 give 7.
        pageLang |= (buffer.data[i] & 0xFF) << ((3 - i) << 3);
      }

      boolean found;
      if (pageLang == langCode) {
        // Each index has 64 chars (128 bytes) after the header, so index 2 starts at 4 + 256 =
        // 260.
        int pos = 4 + ((index << 6) << 1);
        int count = 0;

        if (pos < buffer.data.length) {
          // Each char is two little-endian bytes, and a zero pair ends the text.
          while (buffer.data[pos] != 0 || buffer.data[pos + 1] != 0) {
            chars[count++] = (char) ((buffer.data[pos] & 0xFF) | ((buffer.data[pos + 1] & 0xFF) << 8));
            pos += 2;
          }
          chars[count] = '\0';
          found = true;
        } else {
          found = false;
        }
      } else {
        found = false;
      }

      if (found) {
        return String.valueOf(chars, 0, TextCodec.charLength(chars));
      }
    }
  }
}
