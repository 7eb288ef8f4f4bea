/*
 * Reads an item's name and downloaded byte count from a stream; a read failure is printed and
 * rethrown, so no partial item is returned.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StoredItem
{
	String name;
	long downloadedBytes;

	public static StoredItem read(DataInputStream dis) throws IOException
	{
		StoredItem item = new StoredItem();
		try
		{
			item.name = dis.readUTF();
			item.downloadedBytes = dis.readLong();
		}
		catch (IOException e) { e.printStackTrace(); throw e; }
		return item;
	}
}
