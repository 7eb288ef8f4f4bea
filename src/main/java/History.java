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

	// Drops the entries after the current one and appends the new one,
	// unless it is the current entry reached again through back/forward
	public final void add(HistoryEntry entry)
	{
		if (position < entries.size() && entries.elementAt(position).equals(entry))
			return;
		if (entries.size() > 0)
			entries.setSize(position + 1);
		entries.addElement(entry);
		position = entries.size() - 1;
	}
}
