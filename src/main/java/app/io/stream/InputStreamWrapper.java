package app.io.stream;

import java.io.IOException;
import java.io.InputStream;

// An InputStream that hands every call on to the stream it wraps
// (CLDC has no FilterInputStream).
public class InputStreamWrapper extends InputStream
{
	private final InputStream in;

	public InputStreamWrapper(InputStream in)
	{
		this.in = in;
	}

	public int read() throws IOException
	{
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	public int available() throws IOException
	{
		return in.available();
	}

	public void close() throws IOException
	{
		in.close();
	}
}
