/**
 * Holds a history text with its language pair; equals compares both with their own equals and
 * gives false for null.
 */
final class RecentHistoryEntry
{
	private String text;
	private LangPair pair;
	
	RecentHistoryEntry(String text_, LangPair pair_)
	{
		text = text_;
		pair = pair_;
	}
	
	public final LangPair getPair() { return pair; }
	public final String getText() { return text; }
	
	public final boolean equals(Object object)
	{
		if (object == null)
			return false;
		
		RecentHistoryEntry e = (RecentHistoryEntry) object;
		if (!e.text.equals(text) || !e.pair.equals(pair))
			return false;
		else
			return true;
	}
}
