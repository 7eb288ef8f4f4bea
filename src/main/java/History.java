import java.util.Vector;

public final class History
{
	private Vector entries = new Vector();
	private int position;

	public final int getCount()
	{
		return entries.size();
	}

	public final HistoryEntry back()
	{
		HistoryEntry entry = null;

		if (position > 0) {
			entry = (HistoryEntry) entries.elementAt(position - 1);
			position--;
		}

		return entry;
	}

	public final HistoryEntry forward()
	{
		HistoryEntry entry = null;

		if ((position >= 0) && (position < entries.size() - 1)) {
			entry = (HistoryEntry) entries.elementAt(position + 1);
			position++;
		}

		return entry;
	}

	public final void clear()
	{
		entries.removeAllElements();
		position = 0;
	}
}
