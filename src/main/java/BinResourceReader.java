import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.codec.BlockSource;
import app.codec.CodeException;
import app.codec.DataBuffer;

public final class BinResourceReader implements BlockSource
{
	public final void setProperty(String s, String s1)
	{
		rootPath = "/" + s1 + "/";
		ready = true;
	}

	public final void readBlock(DataBuffer databuffer, String s, int i)
		throws CodeException
	{
		if(!ready)
			throw new CodeException(515);
		String s1 = rootPath + s;
		// Append the block id as four uppercase hex digits
		int j = 16;
		do
		{
			j -= 4;
			int k = i >>> j & 0xf;
			s1 += k >= 10 ? String.valueOf((char)(65 + k - 10)) : String.valueOf((char)(48 + k));
		} while(j != 0);
		s1 += ".BIN";
		InputStream inputstream = getClass().getResourceAsStream(s1);
		if(inputstream == null)
		{
			if(databuffer != null)
				databuffer.length = 0;
			throw new CodeException(516);
		}
		if(databuffer == null)
		{
			try
			{
				inputstream.close();
			}
			catch(IOException ioexception1)
			{
				ioexception1.printStackTrace();
			}
			return;
		}
		try
		{
			if(databuffer.data == null || inputstream.available() > databuffer.data.length)
				databuffer.data = new byte[inputstream.available()];
			databuffer.length = inputstream.available();
			new DataInputStream(inputstream).readFully(databuffer.data, 0, databuffer.length);
		}
		catch(IOException ioexception)
		{
			throw new CodeException(514);
		}
		finally
		{
			try
			{
				inputstream.close();
			}
			catch(IOException ioexception2)
			{
				ioexception2.printStackTrace();
			}
		}
	}

	public final void reset()
	{
	}

	public BinResourceReader()
	{
		ready = false;
	}

	private String rootPath;
	private boolean ready;
}
