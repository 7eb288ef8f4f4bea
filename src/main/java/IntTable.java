/*
 * Holds rows as six parallel int arrays of length count. It writes or reads them as the count
 * followed by six ints per row, in a fixed column order that read must mirror. Its static helpers
 * fetch dictionary text for the current locale's packed code.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.codec.Dictionary;

public class IntTable
{
	int count;
	int[] ids;
	int[] types;
	int[] offsets;
	int[] sizes;
	int[] storeNumbers;
	int[] recordIds;

	public IntTable()
	{
	}

	public static String fetchText(Dictionary dict) { return dict.getText(currentCode(), 2); }
	public static String fetchAltText(Dictionary dict) { return dict.getText(currentCode(), 0); }
	
	/**
	 * The empty-string test is false, so this returns the current locale's packed code.
	 */
	private static int currentCode()
	{
		if ("".length() > 0)
			return Language.packCode("");
		else
			return Localization.getLocale().getPackedCode();
	}
	
	/**
	 * A negative count makes the array allocation throw NegativeArraySizeException.
	 */
	public IntTable(int count_)
	{
		count = count_;
		ids = new int[count];
		types = new int[count];
		offsets = new int[count];
		sizes = new int[count];
		storeNumbers = new int[count];
		recordIds = new int[count];
	}
	
	/**
	 * Writes 4 + 24 × count bytes; 3 rows take 76 bytes.
	 */
	public void write(DataOutputStream s) throws IOException
	{
		s.writeInt(count);
		for (int i = 0; i < count; ++i)
		{
			s.writeInt(ids[i]);
			s.writeInt(types[i]);
			s.writeInt(offsets[i]);
			s.writeInt(sizes[i]);
			s.writeInt(storeNumbers[i]);
			s.writeInt(recordIds[i]);
		}
	}
	
	public static IntTable read(DataInputStream s) throws IOException
	{
		IntTable t = new IntTable(s.readInt());
		for (int i = 0; i < t.count; ++i)
		{
			t.ids[i] = s.readInt();
			t.types[i] = s.readInt();
			t.offsets[i] = s.readInt();
			t.sizes[i] = s.readInt();
			t.storeNumbers[i] = s.readInt();
			t.recordIds[i] = s.readInt();
		}
		
		return t;
	}
}
