package app.codec;

public final class KeyIndexEntry {
  int count;
  int index;
  int shift;
  int shiftHW;
  char[] text = new char[8];

  KeyIndexEntry() {
  }

  public final String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("KeyIndexEntry [");
    buffer.append("Count=").append(count);
    buffer.append(", Index=").append(index);
    buffer.append(", Shift=").append(shift);
    buffer.append(", ShiftHW=").append(shiftHW);
    buffer.append(", Text=").append(text != null ? new String(text).replace('\u0000', ' ') : (String) null);
    buffer.append("]");
    return buffer.toString();
  }
}
