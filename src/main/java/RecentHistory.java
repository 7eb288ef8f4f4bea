/*
 * Keeps a most-recent-first list of up to 20 queries with their language pairs, as static state
 * saved after every change. write stores the entries oldest first. read then pushes each to the
 * front in turn, which rebuilds the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecentHistory
{
	private static Vector history = new Vector();
	
	private static boolean loaded = false;
	
	public static int size() 
	{ 
		return history.size(); 
	}
	
	public static void push(String query, LangPair pair)
	{
		RecentHistoryEntry entry = new RecentHistoryEntry(query, pair);
		
		// An entry equal to one already present is moved to the front instead of added, so no two
		// equal entries coexist. A new entry past the 20th drops the oldest.
		if (!history.contains(entry))
		{			
			history.insertElementAt(entry, 0);
			if (history.size() > 20)
				history.setSize(20);
		}
		else
		{
			history.removeElement(history.elementAt(history.indexOf(entry)));
			history.insertElementAt(entry, 0);		
		}

		SaveManager.saveRecentHistory();
	}
	
	public static String labelAt(int index)
	{
		RecentHistoryEntry entry = (RecentHistoryEntry) history.elementAt(index);
		return entry.getText();
	}
	
	public static LangPair langPairAt(int index)
	{
		RecentHistoryEntry entry = (RecentHistoryEntry) history.elementAt(index);
		return entry.getPair();
	}
	
	public static void write(DataOutputStream out) throws IOException
	{
		int n = history.size();
		out.writeInt(n);
		for (int i = n - 1; i >= 0; --i)
		{
			out.writeUTF(labelAt(i));
			langPairAt(i).write(out);
		}
	}
	
	public static void read(DataInputStream in) throws IOException
	{
		// Loads only once per run, so later calls leave the stream unread. Each push here also
		// triggers a save.
		if (!loaded)
		{
			loaded = true;
			history.removeAllElements();
			int n = in.readInt();
			for (int i = 0; i < n; ++i)
				push(in.readUTF(), LangPair.read(in));
		}
	}
}
