/*
 * Reads a named block from a BlockSource into a new DataBuffer and decodes a fixed 84-byte layout:
 * three big-endian ints at offsets 0, 4 and 8, eight single bytes at 12 to 19, and two 32-byte
 * arrays at 20 and 52. The width byte then sets three derived bit values. load must run before the
 * getters or public fields hold data.
 */
package app.codec;

// ============================ BlockHeader ============================
// Parses a block header: three ints, eight single-byte fields, a 32-byte prefix and a 32-byte suffix.
public final class BlockHeader {

    public  DataBuffer buffer  = null;
    public int pointerMask, width;
    private int color, entryCount, flags, level, bold, italic, sizeClass, underline, verticalAlign;
    public byte[] prefix, suffix;
    public int leftLeafBit, rightLeafBit, shiftBits;

    public final void load(BlockSource data, String blockName, int blockNum) {
        buffer = new DataBuffer();
        data.readBlock(buffer, blockName, blockNum);

        // For shorter blocks, every int field is zeroed and the method returns early, so prefix
        // and suffix keep whatever arrays they held before.
        if (buffer.length < 84) {
            pointerMask = 0;  color     = 0;  entryCount = 0;  flags     = 0;
            width       = 0;  level     = 0;  bold       = 0;  italic    = 0;
            sizeClass   = 0;  underline = 0;  verticalAlign = 0; leftLeafBit = 0;
            rightLeafBit = 0; shiftBits = 0;
            return;
        }

        pointerMask = readInt(0);
        color       = readInt(4);
        entryCount  = readInt(8);
        // readByte returns a signed byte, so stored values from 128 to 255 become negative ints.
        flags       = readByte(12);
        width       = readByte(13);
        level       = readByte(14);
        bold        = readByte(15);
        italic      = readByte(16);
        sizeClass   = readByte(17);
        underline   = readByte(18);
        verticalAlign = readByte(19);

        // (width - 1) << 3 is a byte shift; for width 2, leftLeafBit = 64 << 8 = 16384,
        // rightLeafBit = 32768, shiftBits = (4 - 2) << 3 = 16.
        leftLeafBit  = 64  << (width - 1 << 3);
        rightLeafBit = 128 << (width - 1 << 3);
        shiftBits    = 4   - width << 3;

        prefix = new byte[32];
        suffix = new byte[32];
        for (int i = 0; i < 32; i++) {
            prefix[i] = readByte(i + 20);
            suffix[i] = readByte(i + 52);
        }
        // Reverse the byte order of color
        color = color >>> 24 | color >>> 8 & 65280 | color << 8 & 16711680 | color << 24 & ~16777215;
    }

    // Big-endian int at the given offset
    private int readInt(int off) {
        int v = 0;
        // Masking with 255 stops sign extension from setting the upper bits.
        for (int i = 0; i < 4; i++) v |= (buffer.data[off + i] & 255) << (3 - i << 3);
        return v;
    }
    private byte readByte(int off) { return buffer.data[off]; }

    public final int     getEntryCount()  { return entryCount; }
    public final int     getLevel()       { return level; }
    public final int     getFlags()       { return flags; }
    public final int     getColor()       { return color; }
    public final boolean isBold()         { return bold != 0; }
    public final boolean isItalic()       { return italic != 0; }
    public final boolean isUnderlined()   { return underline != 0; }
    public final int     getSizeClass()   { return sizeClass; }
    public final int     getVerticalAlign() { return verticalAlign; }
}
