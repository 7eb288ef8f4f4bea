package app.codec;

// ============================ BlockHeader ============================
// Parses a block header: three ints, eight single-byte fields and two 32-byte keys.
public final class BlockHeader {

    public  DataBuffer buffer  = null;
    public int magic, width;
    private int crc, entryCount, flags, level, markerFlag, extraFlag, tail, escapeFlag, trailer;
    public byte[] keyA, keyB;
    public int minLimit, maxLimit, shiftBits;

    public final void load(BlockSource data, String blockName, int blockNum) {
        buffer = new DataBuffer();
        data.readBlock(buffer, blockName, blockNum);

        if (buffer.length < 84) {
            magic      = 0;  crc       = 0;  entryCount = 0;  flags     = 0;
            width      = 0;  level     = 0;  markerFlag = 0;  extraFlag = 0;
            tail       = 0;  escapeFlag= 0;  trailer   = 0;  minLimit  = 0;
            maxLimit   = 0;  shiftBits = 0;
            return;
        }

        magic      = readInt(0);
        crc        = readInt(4);
        entryCount = readInt(8);
        flags      = readByte(12);
        width      = readByte(13);
        level      = readByte(14);
        markerFlag = readByte(15);
        extraFlag  = readByte(16);
        tail       = readByte(17);
        escapeFlag = readByte(18);
        trailer    = readByte(19);

        minLimit  = 64  << (width - 1 << 3);
        maxLimit  = 128 << (width - 1 << 3);
        shiftBits = 4   - width << 3;

        keyA = new byte[32];
        keyB = new byte[32];
        for (int i = 0; i < 32; i++) {
            keyA[i] = readByte(i + 20);
            keyB[i] = readByte(i + 52);
        }
        // Reverse the byte order of crc
        crc = crc >>> 24 | crc >>> 8 & 65280 | crc << 8 & 16711680 | crc << 24 & ~16777215;
    }

    // Big-endian int at the given offset
    private int readInt(int off) {
        int v = 0;
        for (int i = 0; i < 4; i++) v |= (buffer.data[off + i] & 255) << (3 - i << 3);
        return v;
    }
    private byte readByte(int off) { return buffer.data[off]; }

    public final int     getEntryCount()  { return entryCount; }
    public final int     getLevel()       { return level; }
    public final int     getFlags()       { return flags; }
    public final int     getCrc()         { return crc; }
    public final boolean hasMarker()      { return markerFlag != 0; }
    public final boolean hasExtra()       { return extraFlag  != 0; }
    public final boolean hasEscape()      { return escapeFlag != 0; }
    public final int     getTail()        { return tail; }
    public final int     getTrailer()     { return trailer; }
}
