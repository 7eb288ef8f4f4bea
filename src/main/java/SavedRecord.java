/*
 * Reads one saved record from a stream: name as UTF, store index, downloaded byte count, then
 * completion flag, in the order it was written. A read failure is printed and rethrown, so no
 * partly filled record is returned.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SavedRecord {
    public boolean complete;
    long downloadedBytes;
    int storeIndex;
    String name;

    public static SavedRecord read(DataInputStream in) throws IOException {
        SavedRecord record = new SavedRecord();
        try {
            record.name = in.readUTF();
            record.storeIndex = in.readInt();
            record.downloadedBytes = in.readLong();
            record.complete = in.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return record;
    }
}
