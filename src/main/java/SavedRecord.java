import java.io.DataInputStream;
import java.io.IOException;

public final class SavedRecord {
    public boolean enabled;
    long timestamp;
    int version;
    String name;

    public static SavedRecord read(DataInputStream in) throws IOException {
        SavedRecord record = new SavedRecord();
        try {
            record.name = in.readUTF();
            record.version = in.readInt();
            record.timestamp = in.readLong();
            record.enabled = in.readBoolean();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return record;
    }
}
