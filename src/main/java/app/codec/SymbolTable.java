package app.codec;

// ============================ SymbolTable ============================
// Loads the SYMB table from block 0 of the source.
public final class SymbolTable {

    private int[] table;

    // utf8 == true → 8192 unsigned byte values; otherwise 256 presence flags (0 or 1)
    public final void load(BlockSource data, boolean utf8) {
        DataBuffer raw  = new DataBuffer();
        data.readBlock(raw, "SYMB", 0);

        int size = utf8 ? 8192 : 256;
        table    = new int[size];

        if (utf8) {
            for (int i = 0; i < size; i++) table[i] = raw.data[i] & 255;
        } else {
            for (int i = 0; i < size; i++)
                if (raw.data[i] != 0) table[i] = 1;
        }
    }
}
