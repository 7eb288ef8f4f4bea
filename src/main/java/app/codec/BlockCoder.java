package app.codec;

// ============================ BlockCoder ============================
// Codec working on the characters of a block.
public interface BlockCoder {

    public boolean encode(IndexedHeader hdr, BlockHeader bhdr,
                           char[] records, int startChar, int endChar);

    void update(int total, int[] freq);

    public boolean check(int total, int[] freq);
}
