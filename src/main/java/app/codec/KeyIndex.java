package app.codec;

// ============================ KeyIndex ============================
// Key index, block INDX 0: a big-endian count, then for every indexed
// entry its index, the bit position in ARRY of the entry after it
// (scrambled with the dictionary's key), the bit position in HWRD of the
// entry after it, and its word as a zero-terminated row. Decoding goes on
// from an indexed entry; the first entry starts from index -1.
public final class KeyIndex {

    private KeyIndexEntry[] entries;
    private KeyIndexEntry   first = new KeyIndexEntry();
    private TextCodec codec;

    public final void init(BlockSource source, IndexedHeader header, TextCodec codec) {
        this.codec  = codec;
        first.index = -1;
        DataBuffer buf = new DataBuffer();
        source.readBlock(buf, "INDX", 0);
        entries = new KeyIndexEntry[IndexedHeader.readInt(buf, 0)];
        int pos = 4;
        for (int i = 0; i < entries.length; i++) {
            KeyIndexEntry e = new KeyIndexEntry();
            e.index   = IndexedHeader.readInt(buf, pos);
            e.shift   = IndexedHeader.readInt(buf, pos + 4);
            e.shiftHW = IndexedHeader.readInt(buf, pos + 8);
            pos += 12;
            int len = 0;
            while (buf.data[pos + len] != 0) len++;
            e.text = new char[len + 1];
            codec.decodeRecord(e.text, 0, buf.data, pos, len);
            pos += len + 1;
            entries[i] = e;
        }
    }

    // The last indexed entry before entry i
    public final KeyIndexEntry findEntry(int i) {
        KeyIndexEntry found = first;
        for (int k = 0; k < entries.length && entries[k].index < i; k++) found = entries[k];
        return found;
    }

    // The last indexed entry whose word sorts before the given word
    public final KeyIndexEntry findKeyEntry(char[] word) {
        KeyIndexEntry found = first;
        for (int k = 0; k < entries.length && codec.compare(entries[k].text, word) < 0; k++)
            found = entries[k];
        return found;
    }
}
