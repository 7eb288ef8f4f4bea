import java.io.DataInputStream;
import java.io.IOException;

public final class StoredItem
{
	String name;
	long timestamp;

	public static StoredItem read(DataInputStream dis) throws IOException
	{
		StoredItem item = new StoredItem();
		try
		{
			item.name = dis.readUTF();
			item.timestamp = dis.readLong();
		}
		catch (IOException e) { e.printStackTrace(); throw e; }
		return item;
	}
}
