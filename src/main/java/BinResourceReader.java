/*
 * Loads blocks bundled as class-path resources, one file per block, named from the code given to
 * setProperty, the type string and the block id. setProperty must run first, or readBlock throws
 * code 515.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.codec.BlockSource;
import app.codec.CodeException;
import app.codec.DataBuffer;

public final class BinResourceReader implements BlockSource
{
	public final void setProperty(String prefix, String code)
	{
		rootPath = "/" + code + "/";
		ready = true;
	}

	/**
	 * A null buffer only checks that the resource exists and closes it again.
	 */
	public final void readBlock(DataBuffer buf, String type, int id)
		throws CodeException
	{
		if(!ready)
			throw new CodeException(515);
		String path = rootPath + type;
		// Append the block id as four uppercase hex digits
		int shift = 16;
		// Takes the low 16 bits high nibble first, so id 42 gives shifts 12, 8, 4, 0 and the
		// digits "002A".
		do
		{
			shift -= 4;
			int digit = id >>> shift & 0xf;
			path += digit >= 10 ? String.valueOf((char)(65 + digit - 10)) : String.valueOf((char)(48 + digit));
		} while(shift != 0);
		path += ".BIN";
		InputStream in = getClass().getResourceAsStream(path);
		if(in == null)
		{
			if(buf != null)
				buf.length = 0;
			throw new CodeException(516);
		}
		if(buf == null)
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return;
		}
		try
		{
			// The existing array is reused when it is large enough, and length is set to the bytes
			// to read.
			if(buf.data == null || in.available() > buf.data.length)
				buf.data = new byte[in.available()];
			buf.length = in.available();
			new DataInputStream(in).readFully(buf.data, 0, buf.length);
		}
		catch(IOException e)
		{
			throw new CodeException(514);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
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
