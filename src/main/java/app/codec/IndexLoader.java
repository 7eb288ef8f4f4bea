/*
 * Reads the source's META blocks in order and parses each one as a run of records. It stores one
 * IndexEntry per record, in read order, in an array kept on the loader. Field values are read and
 * discarded, so every stored entry is empty.
 */
package app.codec;

import app.widget.ListItem;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class IndexLoader {
  private IndexEntry[] entries;

  public final void loadEntries(BlockSource source) {
    Vector vector;
    DataBuffer buffer;
    buffer = new DataBuffer();
    int index = 0;
    vector = new Vector();
    DataInputStream stream;
    while (true) {
      try {
        source.readBlock(buffer, "META", index);
      } catch (CodeException error) {
        // 516 marks the end of the META blocks
        if (error.getCode() == 516) {
          entries = new IndexEntry[vector.size()];
          vector.copyInto(entries);
          return;
        }
        // Any other error code propagates and leaves entries unchanged.
        throw error;
      }

      stream = new DataInputStream(new ByteArrayInputStream(buffer.data, 0, buffer.length));

      try {
        while (stream.available() > 0) {
          IndexEntry entry = new IndexEntry();
          // Each record is three readString calls of length 4 followed by readIntLE. The values
          // are discarded, but the reads still advance the stream to the next record.
          ListItem.readString(stream, 4).intern();
          ListItem.readString(stream, 4).intern();
          ListItem.readString(stream, 4).intern();
          ListItem.readIntLE(stream);
          vector.addElement(entry);
        }
      } catch (IOException error) {
        // A record cut short inside a block surfaces as error code 514.
        throw new CodeException(514);
      }
      index++;
    }
  }
}
