import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.codec.BlockSource;
import app.codec.CodeException;
import app.codec.DataBuffer;
import app.widget.ListItem;

public final class PrcFileReader implements BlockSource
{
	public final void setProperty(String s, String s1)
		throws CodeException
	{
		if(!s.endsWith("/"))
			s += "/";
		path = s + s1 + ".prc";
		try
		{
			fc = (FileConnection)Connector.open(path, 1);
			stream = fc.openDataInputStream();
			size = (int)fc.fileSize();
			if(stream.markSupported())
				stream.mark(size);
			if(!skip(stream, 76L))
				throw new CodeException(516);
			blockCount = ListItem.readShortBE(stream);
			if(blockCount <= 0)
				throw new CodeException(516);
			blockIds = new int[blockCount];
			blockOffsets = new int[blockCount];
			blockLengths = new int[blockCount];
			Vector vector = new Vector(10);
			Vector vector1 = new Vector(10);
			int i = -1;
			for(int j = 0; j < blockCount; j++)
			{
				int k = ListItem.readIntBE(stream);
				if(j == 0 || k != i)
				{
					vector.addElement(new Integer(k));
					i = k;
					vector1.addElement(new Integer(j));
				}
				blockIds[j] = ListItem.readShortBE(stream);
				blockOffsets[j] = ListItem.readIntBE(stream);
				if(blockOffsets[j] < 0 || blockOffsets[j] > size || (j > 0 && blockOffsets[j] < blockOffsets[j - 1]))
					throw new CodeException(516);
				if(j > 0)
					blockLengths[j - 1] = blockOffsets[j] - blockOffsets[j - 1];
			}

			blockLengths[blockCount - 1] = size - blockOffsets[blockCount - 1];
			typeIds = new int[vector.size()];
			typeStarts = new int[vector.size()];
			for(int l = 0; l < typeIds.length; l++)
			{
				typeIds[l] = ((Integer)vector.elementAt(l)).intValue();
				typeStarts[l] = ((Integer)vector1.elementAt(l)).intValue();
			}

			rewind();
		}
		catch(SecurityException securityexception)
		{
			securityexception.printStackTrace();
			throw new CodeException(516);
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
			throw new CodeException(516);
		}
		opened = true;
	}

	public final void readBlock(DataBuffer databuffer, String s, int i)
		throws CodeException
	{
		if(!opened)
			throw new CodeException(515);
		// Pack the four-character type tag into an int
		int j = ((s.charAt(0) & 0xff) << 24) + ((s.charAt(1) & 0xff) << 16) + ((s.charAt(2) & 0xff) << 8) + (s.charAt(3) & 0xff);
		try
		{
			for(int k = 0; k < typeIds.length; k++)
				if(typeIds[k] == j)
				{
					int l = typeStarts[k];
					int k1 = k >= typeIds.length - 1 ? blockCount : typeStarts[k + 1];
					for(int l1 = l; l1 < k1; l1++)
						if(blockIds[l1] == i)
						{
							int i1 = blockOffsets[l1];
							if(position < (long)i1)
							{
								if(!skip(stream, (long)i1 - position))
									throw new CodeException(516);
							} else
							{
								rewind();
								if(!skip(stream, i1))
									throw new CodeException(516);
							}
							if(databuffer == null)
								return;
							databuffer.length = blockLengths[l1];
							if(databuffer.data == null || databuffer.data.length < databuffer.length)
								databuffer.data = new byte[databuffer.length];
							InputStream inputstream = stream;
							byte abyte0[] = databuffer.data;
							int j1 = 0;
							int l2 = blockLengths[l1];
							int k2;
							while((k2 = inputstream.read(abyte0, j1, Math.min(l2 - j1, 1024))) != -1) 
							{
								j1 += k2;
								if(j1 >= l2)
									break;
							}
							position += j1;
							if(j1 != l2)
								throw new CodeException(516);
							return;
						}

				}

			throw new CodeException(516);
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
			throw new CodeException(516);
		}
	}

	private void rewind()
		throws IOException
	{
		if(stream.markSupported())
		{
			stream.reset();
		} else
		{
			try
			{
				if(fc != null)
					fc.close();
			}
			catch(IOException ioexception1) { }
			try
			{
				if(stream != null)
					stream.close();
			}
			catch(IOException ioexception2) { }
			try
			{
				fc = (FileConnection)Connector.open(path, 1);
				stream = fc.openDataInputStream();
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
				throw new CodeException(516);
			}
			catch(SecurityException securityexception)
			{
				securityexception.printStackTrace();
				throw new CodeException(516);
			}
		}
		position = 0L;
	}

	public final void reset()
	{
		if(stream == null)
			return;
		try
		{
			stream.close();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		if(fc == null)
			return;
		try
		{
			fc.close();
		}
		catch(IOException ioexception1)
		{
			ioexception1.printStackTrace();
		}
	}

	private boolean skip(InputStream inputstream, long l)
		throws IOException
	{
		if(!AppConfig.hasLcdLight)
		{
			long l2;
			do
			{
				l2 = inputstream.skip(l);
				position += l2;
				if(l2 == 0L)
					return false;
				l -= l2;
			} while(l > 0L);
		} else
		if(l != 0L)
		{
			// Skip by reading and discarding the data
			long l1 = 0L;
			do
			{
				byte abyte0[];
				int k;
				if(l > 2147483647L)
				{
					k = 0x7fffffff;
					l -= 2147483647L;
				} else
				{
					k = (int)l;
					l = 0L;
				}
				abyte0 = new byte[Math.min(k, 1024)];
				int j = 0;
				int i1;
				while((i1 = inputstream.read(abyte0, 0, Math.min(k - j, 1024))) >= 0) 
				{
					j += i1;
					if(j >= k)
						break;
				}
				l1 += k;
			} while(l > 0L);

			position += l1;
		}
		return true;
	}

	public PrcFileReader()
	{
		opened = false;
	}

	private boolean opened;
	private String path;
	private DataInputStream stream;
	private FileConnection fc;
	private int size;
	private int typeIds[];
	private int typeStarts[];
	private int blockCount;
	private int blockIds[];
	private int blockOffsets[];
	private int blockLengths[];
	private long position;
}
