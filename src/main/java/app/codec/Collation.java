/*
 * Loads a collation table from a dictionary's COMP block and compares zero-terminated char arrays
 * with it. load() reads either a prebuilt little-endian layout or a raw big-endian one, which it
 * converts and sorts. Either layout gives sorted character mappings and groups of up to four
 * characters with four weights each. compare() weighs each char through mapChar; a weight with the
 * top bit set is a group index that matchGroup turns into up to four weights. The scratch buffers
 * live in the instance, so concurrent compare calls share them.
 */
package app.codec;

public final class Collation {
  private int charCount = 0;
  private int groupCount = 0;
  private CharMapping[] charMappings;
  private CharGroup[] groups;
  /**
   * Four weights plus a zero that compare reads at pos+1 after the last weight.
   */
  private char[] expanded1 = new char[5];
  private char[] expanded2 = new char[5];

  public final void load(BlockSource source, TextCodec codec, boolean prebuilt) throws FormatException {
    DataBuffer buffer = new DataBuffer();
    source.readBlock(buffer, "COMP", 0);

    if (prebuilt) {
      // header: offset of the mapping table, then both counts as 16-bit values
      int mappingOffset = readInt(buffer, 0);
      readInt(buffer, 4);
      // Counts are 16-bit little-endian, e.g. bytes 0x03 0x01 give 259.
      charCount = readChar(buffer, 12);
      groupCount = readChar(buffer, 14);
      charMappings = new CharMapping[charCount];
      groups = new CharGroup[groupCount];

      for (int i = 0; i < charCount; i++) {
        charMappings[i] = new CharMapping(this);
        // Each mapping takes 4 bytes, a key then a value, e.g. entry 3 at offset 100 reads 112 and
        // 114.
        charMappings[i].key = readChar(buffer, mappingOffset + (i << 2));
        charMappings[i].value = readChar(buffer, mappingOffset + (i << 2) + 2);
      }

      // Groups follow the mappings directly, 16 bytes each: four keys, then four values. This path
      // returns without sorting, so mapChar relies on the stored order.
      int currentPos = mappingOffset + (charCount << 2);

      for (int i = 0; i < groupCount; i++) {
        groups[i] = new CharGroup(this);

        for (int j = 0; j < 4; j++) {
          groups[i].keys[j] = readChar(buffer, currentPos);
          currentPos += 2;
        }

        for (int k = 0; k < 4; k++) {
          groups[i].values[k] = readChar(buffer, currentPos);
          currentPos += 2;
        }
      }

      return;
    }

    // Raw layout: 256 big-endian ints at bytes 0..1023, one per byte value, the group count at
    // 1024 and 32-byte group records from 1028.
    charCount = 256;

    groupCount = readIntBigEndian(buffer, 1024);
    charMappings = new CharMapping[charCount];
    groups = new CharGroup[groupCount];

    for (int i = 0; i < charCount; i++) {
      charMappings[i] = new CharMapping(this);
      charMappings[i].key = codec.mapChar((char) i);
      int entry = readIntBigEndian(buffer, i << 2);
      // -1 means ignorable: a weight of 0 is skipped by compare.
      if (entry == -1) {
        charMappings[i].value = (char) 0;
        continue;
      }
      if (entry < 255) {
        // Entries below 255 get the top bit that compare treats as a group index.
        charMappings[i].value = (char) (entry | 0x8000);
        continue;
      }
      // Other entries keep bits 8..23, e.g. 0x00012300 gives 0x0123.
      charMappings[i].value = (char) (entry >> 8);
    }

    GroupHeader groupRecord = new GroupHeader(this);
    char[] chars = new char[4];

    for (int i = 0; i < groupCount; i++) {
      int groupOffset = 1028 + (i << 5);

      // A truncated record is error 770.
      if (buffer.length < groupOffset + 32) {
        throw new FormatException(770);
      }

      groupRecord.firstKey = readIntBigEndian(buffer, groupOffset);
      groupRecord.lastKey = readIntBigEndian(buffer, groupOffset + 4);
      groupRecord.mask = readIntBigEndian(buffer, groupOffset + 8);
      readIntBigEndian(buffer, groupOffset + 12);
      groupRecord.values[0] = readIntBigEndian(buffer, groupOffset + 16);
      groupRecord.values[1] = readIntBigEndian(buffer, groupOffset + 20);
      groupRecord.values[2] = readIntBigEndian(buffer, groupOffset + 24);
      groupRecord.values[3] = readIntBigEndian(buffer, groupOffset + 28);

      // The first and last keys must agree under the mask, else error 769.
      if ((groupRecord.firstKey & groupRecord.mask) != (groupRecord.lastKey & groupRecord.mask)) {
        throw new FormatException(769);
      }

      int key = groupRecord.firstKey & groupRecord.mask;
      // The masked key packs up to four byte characters high byte first, e.g. 0x41420000 gives
      // bytes 0x41, 0x42, 0, 0 before codec mapping.
      chars[0] = (char) (key >>> 24);
      chars[1] = (char) ((key >>> 16) & 0xFF);
      chars[2] = (char) ((key >>> 8) & 0xFF);
      chars[3] = (char) (key & 0xFF);

      groups[i] = new CharGroup(this);

      for (int j = 0; j < 4; j++) {
        groups[i].keys[j] = codec.mapChar(chars[j]);
        if (groupRecord.values[j] == -1) {
          groups[i].values[j] = (char) 0;
          continue;
        }
        groups[i].values[j] = (char) (groupRecord.values[j] >> 8);
      }
    }

    // Swaps when the earlier key is lower, leaving groups in descending key order with equal first
    // characters adjacent, which matchGroup's forward scan needs.
    for (int i = groupCount - 1; i > 0; i--) {
      for (int j = 0; j < i; j++) {
        char[] keyA = groups[j].keys;
        char[] keyB = groups[j + 1].keys;
        char c1;
        char c2;
        int k;
        k = 0;

        while (keyA[k] == keyB[k]) {
          if (keyA[k] == 0 || k >= 4) {
            break;
          }
          k++;
        }

        c1 = keyA[k];
        c2 = keyB[k];

        int cmp = (c1 == c2 ? 0 : (c1 > c2 ? 1 : -1));
        if (cmp < 0) {
          CharGroup tmp = groups[j];
          groups[j] = groups[j + 1];
          groups[j + 1] = tmp;
        }
      }
    }

    // point each character that starts a group at its first group
    for (int i = 0; i < groupCount; i++) {
      // Only the first group of a run of equal first characters is pointed at, e.g. group 5 gives
      // 0x8005; this overrides the weight set above.
      if (i != 0 && groups[i].keys[0] == groups[i - 1].keys[0]) continue;

      for (int k = 0; k < charCount; k++) {
        if (charMappings[k].key == groups[i].keys[0]) {
          charMappings[k].value = (char) (i | 0x8000);
        }
      }
    }

    // Sorts the mappings ascending by key for the binary search in mapChar.
    for (int i = charCount - 1; i > 0; i--) {
      for (int j = 0; j < i; j++) {
        if (charMappings[j].key > charMappings[j + 1].key) {
          CharMapping tmp = charMappings[j];
          charMappings[j] = charMappings[j + 1];
          charMappings[j + 1] = tmp;
        }
      }
    }
  }

  /**
   * Little-endian: bytes 01 02 03 04 give 0x04030201.
   */
  private static int readInt(DataBuffer buffer, int offset) {
    int result = 0;
    for (int shift = 0; shift < 4; shift++) {
      result |= (buffer.data[offset + shift] & 0xFF) << (shift << 3);
    }
    return result;
  }

  private static char readChar(DataBuffer buffer, int offset) {
    int result = 0;
    for (int shift = 0; shift < 2; shift++) {
      result |= (buffer.data[offset + shift] & 0xFF) << (shift << 3);
    }
    return (char) result;
  }

  /**
   * Big-endian: bytes 01 02 03 04 give 0x01020304.
   */
  private static int readIntBigEndian(DataBuffer buffer, int offset) {
    int result = 0;
    for (int shift = 0; shift < 4; shift++) {
      result |= (buffer.data[offset + shift] & 0xFF) << ((3 - shift) << 3);
    }
    return result;
  }

  /**
   * Returns -1, 0 or 1. Each side keeps an input index and a position in its weight buffer, and
   * chars that map to 0 are skipped.
   */
  public final int compare(char[] a, char[] b) {
    char c1 = '\0';
    char c2 = '\0';
    char index1 = '\0';
    char index2 = '\0';
    // positions inside the expanded group values in expanded1 / expanded2
    char pos1 = '\0';
    char pos2 = '\0';

    int i;
    // The buffers persist between calls, so they are cleared first.
    for (i = 0; i < expanded1.length; i++) {
      expanded2[i] = '\0';
      expanded1[i] = '\0';
    }

    while ((a[index1] != '\0' || expanded1[pos1 + 1] != '\0') && (b[index2] != '\0' || expanded2[pos2 + 1] != '\0')) {
      while (a[index1] != '\0' && (c1 = mapChar(a[index1])) == '\0') {
        index1++;
      }

      while (b[index2] != '\0' && (c2 = mapChar(b[index2])) == '\0') {
        index2++;
      }

      if ((a[index1] == '\0' && expanded1[pos1 + 1] == '\0') || (b[index2] == '\0' && expanded2[pos2 + 1] == '\0')) {
        break;
      }

      // With no weight pending after pos, the next char is taken; otherwise the side steps to its
      // next group weight.
      if (expanded1[pos1 + 1] == '\0') {
        if ((c1 & 0x8000) != 0) {
          // matchGroup fills the buffer from 0 and returns how many input chars it used.
          index1 += matchGroup(a, index1, (char) (c1 & 0x7FFF), expanded1);
          pos1 = '\0';
          c1 = '\0';
        } else {
          expanded1[pos1] = c1;
          index1++;
        }
      } else {
        pos1++;
      }

      if (expanded2[pos2 + 1] == '\0') {
        if ((c2 & 0x8000) != 0) {
          index2 += matchGroup(b, index2, (char) (c2 & 0x7FFF), expanded2);
          pos2 = '\0';
          c2 = '\0';
        } else {
          expanded2[pos2] = c2;
          index2++;
        }
      } else {
        pos2++;
      }

      // The first differing weight decides.
      if (expanded1[pos1] < expanded2[pos2]) {
        return -1;
      }
      if (expanded1[pos1] > expanded2[pos2]) {
        return 1;
      }
    }

    // A side that still has weights pending sorts after the other.
    if (expanded1[pos1 + 1] > expanded2[pos2 + 1]) {
      return 1;
    }

    if (expanded1[pos1 + 1] < expanded2[pos2 + 1]) {
      return -1;
    }

    // After skipping trailing ignorable chars, the side with input left is greater, e.g. "ab"
    // against "abc" gives -1.
    for (char j = '\0'; a[index1] != '\0' && (j = mapChar(a[index1])) == '\0'; ) {
      index1++;
    }
    for (char k = '\0'; b[index2] != '\0' && (k = mapChar(b[index2])) == '\0'; ) {
      index2++;
    }

    if (a[index1] == '\0' && b[index2] == '\0') {
      return 0;
    } else if (a[index1] == '\0') {
      return -1;
    } else {
      return 1;
    }
  }

  /**
   * Binary search that narrows low..high until they are adjacent, then checks both ends; a key
   * with no mapping gives 0, which compare treats as ignorable.
   */
  private char mapChar(char key) {
    int low = 0;
    int high = charCount - 1;
    int mid = (low + high) / 2;

    while (high - low > 1) {
      if (charMappings[mid].key > key) {
        high = mid;
      } else {
        if (charMappings[mid].key >= key) {
          return charMappings[mid].value;
        }
        low = mid;
      }
      mid = (low + high) / 2;
    }

    int value;
    if (charMappings[low].key == key) {
      value = charMappings[low].value;
    } else {
      if (charMappings[high].key == key) {
        value = charMappings[high].value;
      } else {
        value = -1;
      }
    }
    if (value == -1) {
      return '\0';
    }
    return (char) value;
  }

  private char matchGroup(char[] chars, char startIndex, char groupIndex, char[] result) {
    char maxLength = '\0';
    char bestGroup = '\0';

    int index = groupIndex;
    // Scans forward from the group index while the first key matches. A group counts only if all
    // its keys matched, and the longest wins: for input "abx" with groups "ab" and "a", "ab" wins
    // with length 2.
    while (index < groupCount && groups[index].keys[0] == chars[startIndex]) {
      char length = 1;

      while (length < 4 && groups[index].keys[length] == chars[startIndex + length] && chars[startIndex + length] != '\0') {
        length++;
      }

      if (maxLength < length) {
        if (length >= 4 || groups[index].keys[length] == 0) {
          maxLength = length;
          bestGroup = (char) index;
        }
      }

      index++;
    }

    if (maxLength != 0) {
      result[0] = groups[bestGroup].values[0];
      result[1] = groups[bestGroup].values[1];
      result[2] = groups[bestGroup].values[2];
      result[3] = groups[bestGroup].values[3];
      return maxLength;
    }

    // With no full match the weights are zeroed and one char is used, so compare still moves
    // forward.
    result[0] = 0;
    result[1] = 0;
    result[2] = 0;
    result[3] = 0;
    return 1;
  }
}
