package app.codec;

// ============================ IndexedHeader ============================
// The dictionary header, block HEAD 0: fifteen big-endian ints, then the
// trailer (the database version text) at the offset and length they give.
// Language codes are four characters packed into an int ("engl"), and so
// are the keys of this and the inner dictionary ("02A3").
public final class IndexedHeader implements Dictionary {

    private int formatVersion;   // 615 and up: headwords in their own stream
    private int version;         // key of this dictionary
    private int magic;           // key of the inner dictionary, 0 if none
    private int fromCode;        // language of the headwords
    private int toCode;          // language of the translations
    private int count;           // number of entries
    private int treeCount;       // number of TREE blocks
    private int utf8Flag;        // not 0: words are UTF-8
    private int caseSensitive;
    private int referenceBits;   // bits of a reference to an entry
    private int dataLengthBits;  // bits of a stored entry data length
    private int partsLengthBits; // bits of the data length of a long entry
    private int longEntryParts;  // number of parts that makes an entry long
    private int trailerOffset;
    private int trailerLength;
    private String versionString;
    private DictionaryReader texts = new DictionaryReader();

    public final void load(BlockSource source) {
        DataBuffer buf = new DataBuffer();
        source.readBlock(buf, "HEAD", 0);
        if (buf.length < 60)
            throw new FormatException(768);
        formatVersion  = readInt(buf, 0);
        version        = readInt(buf, 4);
        magic          = readInt(buf, 8);
        fromCode       = readInt(buf, 12);
        toCode         = readInt(buf, 16);
        count          = readInt(buf, 20);
        treeCount      = readInt(buf, 24);
        utf8Flag       = readInt(buf, 28);
        caseSensitive  = readInt(buf, 32);
        referenceBits  = readInt(buf, 36);
        dataLengthBits = readInt(buf, 40);
        partsLengthBits = readInt(buf, 44);
        longEntryParts = readInt(buf, 48);
        trailerOffset  = readInt(buf, 52);
        trailerLength  = readInt(buf, 56);
        if (trailerOffset < 60 || trailerLength < 0 || trailerOffset + trailerLength > buf.length)
            throw new FormatException(768);
        versionString = trailerLength == 0 ? null : new String(buf.data, trailerOffset, trailerLength);
        texts.setSource(source);
    }

    // Big-endian int at the given offset
    static int readInt(DataBuffer buf, int off) {
        int v = 0;
        for (int i = 0; i < 4; i++) v |= (buf.data[off + i] & 255) << (3 - i << 3);
        return v;
    }

    // Texts of the dictionary in the language `langCode` (LANG blocks)
    public final String getText(int langCode, int index) { return texts.findText(langCode, index); }

    public final int     getCount()          { return count; }
    public final int     getFromCode()       { return fromCode; }
    public final int     getToCode()         { return toCode; }
    public final int     getVersion()        { return version; }
    public final int     getFormatVersion()  { return formatVersion; }
    public final int     getTreeCount()      { return treeCount; }
    public final int     getUtf8Flag()       { return utf8Flag; }
    public final boolean isCaseSensitive()   { return caseSensitive != 0; }
    public final int     getReferenceBits()  { return referenceBits; }
    public final int     getDataLengthBits() { return dataLengthBits; }
    public final int     getPartsLengthBits() { return partsLengthBits; }
    public final int     getLongEntryParts() { return longEntryParts; }
    public final int     getTrailerOffset()  { return trailerOffset; }
    public final int     getTrailerLength()  { return trailerLength; }
    public final String  getVersionString()  { return versionString; }
    public final int     getMagic()          { return magic; }

    public final String getMagicString() {
        char[] key = new char[4];
        for (int i = 0; i < 4; i++) key[i] = (char) (magic >>> (3 - i << 3) & 255);
        return new String(key);
    }
}
