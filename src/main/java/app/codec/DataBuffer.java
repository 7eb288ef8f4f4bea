package app.codec;

// ============================ DataBuffer ============================
// The bytes of one block and how many of them are filled.
public final class DataBuffer {

    public byte[] data;
    public int    length;
}
