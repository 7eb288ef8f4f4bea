/*
 * Holds one list entry's label, key code, priority, type, enabled flag and box geometry, and
 * offers static helpers that decode little- and big-endian integers, short values and byte strings
 * from a DataInput or a byte array.
 */
package app.widget;

import java.io.DataInput;
import java.io.IOException;

public class ListItem {
   public int priority;
   public String text;
   public boolean enabled;
   public int type;
   public int x;
   public int y;
   public int width;
   public int height;
   public int keyCode;
   public int valueWidth;
   public int valueHeight;
   public int labelWidth;
   public int labelHeight;

   public ListItem(String label, int key, int prio) {
   this.enabled = true;
   this.text = label;
   this.keyCode = key;
   this.priority = prio;
   }

   public ListItem(String label, int type) {
   this.enabled = true;
   this.text = label;
   this.type = type;
   }

   public ListItem() {
   }

   /**
    * Assembles four bytes low byte first, so bytes 01 00 00 00 give 1.
    */
   public static int readIntLE(DataInput in) throws IOException {
   int b1 = in.readUnsignedByte();
   int b2 = in.readUnsignedByte();
   int b3 = in.readUnsignedByte();
   int b4 = in.readUnsignedByte();
   return b1 | b2 << 8 | b3 << 16 | b4 << 24;
   }

   /**
    * Assembles four bytes high byte first, so bytes 00 00 00 01 give 1.
    */
   public static int readIntBE(DataInput in) throws IOException {
   int b1 = in.readUnsignedByte();
   int b2 = in.readUnsignedByte();
   int b3 = in.readUnsignedByte();
   int b4 = in.readUnsignedByte();
   return b1 << 24 | b2 << 16 | b3 << 8 | b4;
   }

   /**
    * Same little-endian layout as readIntLE, but reads data[offset] through data[offset + 3] with
    * no stream.
    */
   public static int getIntLE(byte[] data, int offset) {
   int b1 = data[offset] & 255;
   int b2 = data[offset + 1] & 255;
   int b3 = data[offset + 2] & 255;
   int b4 = data[offset + 3] & 255;
   return b1 | b2 << 8 | b3 << 16 | b4 << 24;
   }

   public static int readShortBE(DataInput in) throws IOException {
   int b1 = in.readUnsignedByte();
   int b2 = in.readUnsignedByte();
   // The short cast sign-extends, so bytes FF FE give -2, not 65534.
   return (short)(b1 << 8 | b2);
   }

   public static int getUnsignedShortLE(byte[] data, int offset) {
   int b1 = data[offset] & 255;
   int b2 = data[offset + 1] & 255;
   // Unlike readShortBE there is no short cast, so the result stays in 0 to 65535.
   return b1 | b2 << 8;
   }

   public static String readString(DataInput in, int count) throws IOException {
   StringBuffer sb = new StringBuffer(4);
   int i = count;

   // Each byte maps directly to the char with the same code, 0 to 255, and exactly count bytes are
   // consumed.
   while(--i >= 0) {
   int b = in.readUnsignedByte();
   sb.append((char)b);
   }

   return sb.toString();
   }

   public static String getCString(byte[] data, int offset) {
   int length = 0;

   int i;
   // Counts the bytes from offset up to the first zero byte; the zero itself is not copied.
   for(i = offset; data[i] != 0; ++length) {
   ++i;
   }

   StringBuffer sb = new StringBuffer(length);
   i = 0;

   while(i < data.length && i < length) {
   // Masking with 255 turns negative bytes such as -1 into chars 128 to 255.
   sb.append((char)(255 & data[offset + i]));
   ++i;
   }

   return sb.toString();
   }
}
