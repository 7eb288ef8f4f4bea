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
	public final void setProperty(String s, String s1)
	{
		rsName = s + s1;
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(rsName, false);
			byte abyte0[] = recordstore.getRecord(1);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			header = IntTable.read(datainputstream);
			datainputstream.close();
			bytearrayinputstream.close();
		}
		catch(InvalidRecordIDException invalidrecordidexception)
		{
			invalidrecordidexception.printStackTrace();
			return;
		}
		catch(RecordStoreNotFoundException recordstorenotfoundexception)
		{
			recordstorenotfoundexception.printStackTrace();
			return;
		}
		catch(RecordStoreException recordstoreexception)
		{
			recordstoreexception.printStackTrace();
			return;
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
			return;
		}
		finally
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(RecordStoreException recordstoreexception1)
				{
					recordstoreexception1.printStackTrace();
				}
		}
		rsReady = true;
	}

	public final void readBlock(DataBuffer databuffer, String s, int i)
		throws CodeException
	{
		if(!rsReady)
			throw new CodeException(515);
		// Pack the four-character type tag into an int
		int j = ((s.charAt(0) & 0xff) << 24) + ((s.charAt(1) & 0xff) << 16) + ((s.charAt(2) & 0xff) << 8) + (s.charAt(3) & 0xff);
		int k = -1;
		for(int l = 0; l < header.count; l++)
			if(j == header.types[l] && i == header.ids[l])
			{
				k = l;
				break;
			}

		if(k == -1)
			throw new CodeException(516);
		if(databuffer == null)
			return;
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(rsName + header.storeNumbers[k], false);
			databuffer.data = recordstore.getRecord(header.recordIds[k]);
			databuffer.length = databuffer.data.length;
		}
		catch(InvalidRecordIDException invalidrecordidexception)
		{
			invalidrecordidexception.printStackTrace();
			throw new CodeException(516);
		}
		catch(RecordStoreNotFoundException recordstorenotfoundexception)
		{
			recordstorenotfoundexception.printStackTrace();
			throw new CodeException(516);
		}
		catch(RecordStoreException recordstoreexception)
		{
			recordstoreexception.printStackTrace();
			throw new CodeException(514);
		}
		finally
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(RecordStoreException recordstoreexception1)
				{
					recordstoreexception1.printStackTrace();
				}
		}
	}

	public final void reset()
	{
	}

	public RecordStoreReader()
	{
		rsReady = false;
	}

	private String rsName;
	private boolean rsReady;
	private IntTable header;
}
