/*
 * Reads blocks from one .prc file through the file connection API. setProperty parses the block
 * directory into parallel id, offset and length arrays, groups consecutive entries by type, then
 * rewinds. readBlock finds a block by type and id and moves the single open stream to its offset.
 * The position field must track the stream's byte offset through every skip, read and rewind.
 */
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
	/**
	 * A trailing slash is added when missing, so "/root" and "/root/" both give "/root/code.prc".
	 */
	public final void setProperty(String folder, String code)
		throws CodeException
	{
		if(!folder.endsWith("/"))
			folder += "/";
		path = folder + code + ".prc";
		try
		{
			fc = (FileConnection)Connector.open(path, Connector.READ);
			stream = fc.openDataInputStream();
			size = (int)fc.fileSize();
			// The mark covers the whole file, so rewind can return to byte 0 with reset instead of
			// reopening the file.
			if(stream.markSupported())
				stream.mark(size);
			// After 76 bytes comes the entry count, then per entry a type read as an int, an id
			// read as a short and an offset read as an int.
			if(!skip(stream, 76L))
				throw new CodeException(516);
			blockCount = ListItem.readShortBE(stream);
			if(blockCount <= 0)
				throw new CodeException(516);
			blockIds = new int[blockCount];
			blockOffsets = new int[blockCount];
			blockLengths = new int[blockCount];
			Vector typeIdList = new Vector(10);
			Vector typeStartList = new Vector(10);
			int lastType = -1;
			for(int block = 0; block < blockCount; block++)
			{
				int typeId = ListItem.readIntBE(stream);
				// A group starts whenever the type differs from the previous entry. A type split
				// into separate runs gets more than one group.
				if(block == 0 || typeId != lastType)
				{
					typeIdList.addElement(new Integer(typeId));
					lastType = typeId;
					typeStartList.addElement(new Integer(block));
				}
				blockIds[block] = ListItem.readShortBE(stream);
				blockOffsets[block] = ListItem.readIntBE(stream);
				// Offsets must stay within the file and never decrease, because each block's
				// length is the gap to the next offset.
				if(blockOffsets[block] < 0 || blockOffsets[block] > size || (block > 0 && blockOffsets[block] < blockOffsets[block - 1]))
					throw new CodeException(516);
				if(block > 0)
					blockLengths[block - 1] = blockOffsets[block] - blockOffsets[block - 1];
			}

			// The last block runs to the end of the file, so offsets 100, 140, 200 in a 260-byte
			// file give lengths 40, 60, 60.
			blockLengths[blockCount - 1] = size - blockOffsets[blockCount - 1];
			typeIds = new int[typeIdList.size()];
			typeStarts = new int[typeIdList.size()];
			for(int t = 0; t < typeIds.length; t++)
			{
				typeIds[t] = ((Integer)typeIdList.elementAt(t)).intValue();
				typeStarts[t] = ((Integer)typeStartList.elementAt(t)).intValue();
			}

			rewind();
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			throw new CodeException(516);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new CodeException(516);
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
		try
		{
			for(int t = 0; t < typeIds.length; t++)
				if(typeIds[t] == tag)
				{
					int start = typeStarts[t];
					// A group ends where the next group begins, or at blockCount for the last
					// group.
					int end = t >= typeIds.length - 1 ? blockCount : typeStarts[t + 1];
					for(int b = start; b < end; b++)
						if(blockIds[b] == id)
						{
							int offset = blockOffsets[b];
							// Only a target ahead of the current position is reached by skipping
							// forward. Otherwise the stream is rewound to byte 0 and skipped to
							// the offset.
							if(position < offset)
							{
								if(!skip(stream, offset - position))
									throw new CodeException(516);
							} else
							{
								rewind();
								if(!skip(stream, offset))
									throw new CodeException(516);
							}
							// A null buffer leaves the stream at the block's offset without
							// reading it.
							if(buffer == null)
								return;
							buffer.length = blockLengths[b];
							if(buffer.data == null || buffer.data.length < buffer.length)
								buffer.data = new byte[buffer.length];
							int total = 0;
							int length = blockLengths[b];
							int read;
							// Reads at most 1024 bytes per call until the length is reached or the
							// stream ends. position is updated before a short total throws 516.
							while((read = stream.read(buffer.data, total, Math.min(length - total, 1024))) != -1) 
							{
								total += read;
								if(total >= length)
									break;
							}
							position += total;
							if(total != length)
								throw new CodeException(516);
							return;
						}

				}

			throw new CodeException(516);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new CodeException(516);
		}
	}

	/**
	 * Returns to byte 0, either through reset to the mark or, without mark support, by closing and
	 * reopening the connection at path.
	 */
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
			catch(IOException e) { }
			try
			{
				if(stream != null)
					stream.close();
			}
			catch(IOException e) { }
			try
			{
				fc = (FileConnection)Connector.open(path, Connector.READ);
				stream = fc.openDataInputStream();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				throw new CodeException(516);
			}
			catch(SecurityException e)
			{
				e.printStackTrace();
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
		catch(IOException e)
		{
			e.printStackTrace();
		}
		if(fc == null)
			return;
		try
		{
			fc.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	private boolean skip(InputStream in, long count)
		throws IOException
	{
		// When AppConfig.hasLcdLight is false, InputStream.skip is called until the count is used
		// up, and a call that skips nothing returns false.
		if(!AppConfig.hasLcdLight)
		{
			long skipped;
			do
			{
				skipped = in.skip(count);
				position += skipped;
				if(skipped == 0L)
					return false;
				count -= skipped;
			} while(count > 0L);
		} else
		if(count != 0L)
		{
			// Skip by reading and discarding the data
			long total = 0L;
			do
			{
				byte bytes[];
				int block;
				if(count > Integer.MAX_VALUE)
				{
					block = Integer.MAX_VALUE;
					count -= Integer.MAX_VALUE;
				} else
				{
					block = (int)count;
					count = 0L;
				}
				bytes = new byte[Math.min(block, 1024)];
				int done = 0;
				int read;
				while((read = in.read(bytes, 0, Math.min(block - done, 1024))) >= 0) 
				{
					done += read;
					if(done >= block)
						break;
				}
				total += block;
			} while(count > 0L);

			// position grows by the requested count rather than by the bytes actually read.
			position += total;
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
