package app.codec;

// ============================ BitReader ============================
// Reads bits MSB-first from a sequence of fixed-size blocks.
public final class BitReader {

    private BlockSource source;
    private DataBuffer  buffer;        // block data
    private String      name;          // resource name
    private int         blockIndex = -1;
    private int         blockSize  = 32768;

    public int  bitsLeft = 0;   // bits remaining in `current`
    public byte current  = 0;   // current partial byte
    private int bytePos  = 0;   // 0-based position inside `buffer`
    private int mark     = 0;   // saved bit position

    public final void init(BlockSource src, String blockName) {
        source     = src;
        name       = blockName;
        blockIndex = -1;
        buffer     = new DataBuffer();
    }

    public final byte readByte() {
        if (bytePos >= buffer.length) {
            source.readBlock(buffer, name, ++blockIndex);
            bytePos = 0;
        }
        current  = buffer.data[bytePos++];
        bitsLeft = 8;
        return current;
    }

    // Read `bits` bits, MSB-first, loading further bytes as needed.
    public final int readBits(int bits) {
        int value = 0;
        while (bits != 0) {
            int rem = bits - bitsLeft;
            if (rem <= 0) {
                // Fits in current byte
                value     |= (current & 0xFF) >> (8 - bits);
                bitsLeft  -= bits;
                current  <<= bits;
                break;
            }
            // Consume current byte, move to next
            if (bits < 8) value |= (current & 0xFF) >> (8 - bits);
            else          value |=  (current & 0xFF) << (bits - 8);
            bits     -= bitsLeft;
            current   = 0;
            readByte();
        }
        return value;
    }

    public final void skipBits(int bits) {
        int pos = bits + (8 - bitsLeft);
        int blk = pos >> 3;
        int rem = pos & 7;
        bytePos += blk - 1;
        if (bytePos >= buffer.length) {
            int skip = bytePos / buffer.length;
            bytePos  %= buffer.length;
            blockIndex += skip;
            source.readBlock(buffer, name, blockIndex);
        }
        current  = (byte) (buffer.data[bytePos++] << rem);
        bitsLeft = 8 - rem;
    }

    // Save / restore a bit position

    public final void saveMark() { mark = getBitPosition(); }

    public final int  getBitPosition()  { return ((blockIndex * blockSize + bytePos) << 3) - bitsLeft; }
    public final int  getMark()         { return mark; }
    public final void setMark(int m)    { mark = m; }

    // Seek to an absolute bit position
    public final void seekToBit(int bitPos) {
        int byteIdx = bitPos >> 3;
        int bitOff  = bitPos & 7;
        bytePos = byteIdx % blockSize;
        if (byteIdx / blockSize != blockIndex) {
            blockIndex = byteIdx / blockSize;
            source.readBlock(buffer, name, blockIndex);
        }
        current  = (byte) (buffer.data[bytePos++] << bitOff);
        bitsLeft = 8 - bitOff;
    }
}
