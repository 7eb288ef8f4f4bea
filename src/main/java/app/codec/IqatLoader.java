package app.codec;

// ============================ IqatLoader ============================
// Word table of a case-sensitive dictionary (block Iqat 0), beside its
// Ittr and Isht trees and Icka and Ival streams: nothing reads it yet, so
// loading only requires it to be there.
public final class IqatLoader {

    public final void load(BlockSource source, IndexedHeader header, TextCodec codec) {
        source.readBlock(new DataBuffer(), "Iqat", 0);
    }
}
