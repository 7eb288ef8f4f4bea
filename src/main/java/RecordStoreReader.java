/*
 * Reads blocks from MIDP record stores. setProperty opens the store named prefix plus code and
 * parses record 1 into an IntTable index. readBlock looks up a type and id in that index and
 * fetches the matching record from a store whose name has a number appended. Any failure in
 * setProperty leaves opened false, so every later readBlock throws code 515.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.codec.BlockSource;
import app.codec.CodeException;
import app.codec.DataBuffer;

public final class RecordStoreReader implements BlockSource
{
	public final void setProperty(String prefix, String code)
	{
		storeName = prefix + code;
		RecordStore store = null;
		try
		{
			// The store is opened without creating it, so a missing store raises
			// RecordStoreNotFoundException and returns early.
			store = RecordStore.openRecordStore(storeName, false);
			byte data[] = store.getRecord(1);
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(bytes);
			header = IntTable.read(input);
			input.close();
			bytes.close();
		}
		catch(InvalidRecordIDException e)
		{
			e.printStackTrace();
			return;
		}
		catch(RecordStoreNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if(store != null)
				try
				{
					store.closeRecordStore();
				}
				catch(RecordStoreException e)
				{
					e.printStackTrace();
				}
		}
		opened = true;
	}

	public final void readBlock(DataBuffer buffer, String type, int id)
		throws CodeException
	{
		if(!opened)
			throw new CodeException(515);
		// Pack the four-character type tag into an int
		int tag = ((type.charAt(0) & 0xff) << 24) + ((type.charAt(1) & 0xff) << 16) + ((type.charAt(2) & 0xff) << 8) + (type.charAt(3) & 0xff);
		int index = -1;
		// A linear scan takes the first entry whose packed tag and id both match. If nothing
		// matches, the call throws 516.
		for(int entry = 0; entry < header.count; entry++)
			if(tag == header.types[entry] && id == header.ids[entry])
			{
				index = entry;
				break;
			}

		if(index == -1)
			throw new CodeException(516);
		if(buffer == null)
			return;
		RecordStore store = null;
		try
		{
			// The entry's store number is appended to the name, so "prefixcode" with number 2
			// opens "prefixcode2".
			store = RecordStore.openRecordStore(storeName + header.storeNumbers[index], false);
			// The record's array replaces buffer.data instead of filling it, so length equals the
			// record size.
			buffer.data = store.getRecord(header.recordIds[index]);
			buffer.length = buffer.data.length;
		}
		catch(InvalidRecordIDException e)
		{
			e.printStackTrace();
			throw new CodeException(516);
		}
		catch(RecordStoreNotFoundException e)
		{
			e.printStackTrace();
			throw new CodeException(516);
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
			// This is reached only for record store failures other than the two subclasses caught
			// above, which map to 516.
			throw new CodeException(514);
		}
		finally
		{
			if(store != null)
				try
				{
					store.closeRecordStore();
				}
				catch(RecordStoreException e)
				{
					e.printStackTrace();
				}
		}
	}

	public final void reset()
	{
	}

	public RecordStoreReader()
	{
		opened = false;
	}

	private String storeName;
	private boolean opened;
	private IntTable header;
}
