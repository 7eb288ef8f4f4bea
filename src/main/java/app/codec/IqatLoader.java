package app.codec;

// ============================ IqatLoader ============================
// Word table of a case-sensitive dictionary (block Iqat 0), kept beside
// its Ittr and Isht trees and Icka and Ival streams.
public final class IqatLoader {

    private DataBuffer table;

    public final void load(BlockSource source, IndexedHeader header, TextCodec codec) {
        table = new DataBuffer();
        source.readBlock(table, "Iqat", 0);
    }
}
