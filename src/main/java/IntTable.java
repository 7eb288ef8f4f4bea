import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.codec.Dictionary;

public class IntTable
{
	int count;
	int[] firstValues;
	int[] secondValues;
	int[] thirdValues;
	int[] fourthValues;
	int[] fifthValues;
	int[] sixthValues;

	public IntTable()
	{
	}

	public static String fetchText(Dictionary dict) { return dict.getText(currentCode(), 2); }
	public static String fetchAltText(Dictionary dict) { return dict.getText(currentCode(), 0); }
	
	private static int currentCode()
	{
		if ("".length() > 0)
			return Language.packCode("");
		else
			return Localization.getLocale().getPackedCode();
	}
	
	public IntTable(int count_)
	{
		count = count_;
		firstValues = new int[count];
		secondValues = new int[count];
		thirdValues = new int[count];
		fourthValues = new int[count];
		fifthValues = new int[count];
		sixthValues = new int[count];
	}
	
	public void write(DataOutputStream s) throws IOException
	{
		s.writeInt(count);
		for (int i = 0; i < count; ++i)
		{
			s.writeInt(firstValues[i]);
			s.writeInt(secondValues[i]);
			s.writeInt(thirdValues[i]);
			s.writeInt(fourthValues[i]);
			s.writeInt(fifthValues[i]);
			s.writeInt(sixthValues[i]);
		}
	}
	
	public static IntTable read(DataInputStream s) throws IOException
	{
		IntTable t = new IntTable(s.readInt());
		for (int i = 0; i < t.count; ++i)
		{
			t.firstValues[i] = s.readInt();
			t.secondValues[i] = s.readInt();
			t.thirdValues[i] = s.readInt();
			t.fourthValues[i] = s.readInt();
			t.fifthValues[i] = s.readInt();
			t.sixthValues[i] = s.readInt();
		}
		
		return t;
	}
}
