package app.codec;

// ============================ BlockCoder ============================
// Codec working on the characters of a block.
public interface BlockCoder {

    public boolean encode(IndexedHeader header, BlockHeader tree,
                           char[] text, int step, int partCount);

    void update(int total, int[] freq);

    public boolean check(int total, int[] freq);
}
