package app.io;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.InflaterInputStream;

import app.io.stream.InputStreamWrapper;

// The compressed (compress=1) reply of the catalog server: zlib (RFC 1950) data,
// inflated by JZlib.
public class CompressedInputStream extends InputStreamWrapper
{
	public CompressedInputStream(InputStream in) throws IOException
	{
		super(new InflaterInputStream(in));
	}
}
