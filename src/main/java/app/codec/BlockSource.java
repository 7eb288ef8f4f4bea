package app.codec;

// ============================ BlockSource ============================
// Where the blocks of a dictionary come from: a block is named by a
// four-character type and a number. A missing block is CodeException(516);
// a null buffer only tests that the block exists.
public interface BlockSource {

    public void setProperty(String name, String key);

    public void readBlock(DataBuffer buf, String type, int id);

    public void reset();
}
