/*
 * Holds one history item: an address string, a SpellDictionary content object and a visited flag,
 * each with a setter. Two entries are equal when the flag matches and the addresses are equal
 * strings, with null matching only null; hashCode mixes the same three values with the factor 31.
 */
import app.codec.SpellDictionary;

public final class HistoryEntry
{
	private String address;
	private SpellDictionary content;
	private boolean visited = false;

	public final String getAddress()
	{
		return address;
	}

	public final void setAddress(String address)
	{
		this.address = address;
	}

	public final SpellDictionary getContent()
	{
		return content;
	}

	public final void setContent(SpellDictionary content)
	{
		this.content = content;
	}

    public final void markVisited(boolean b)
    {
		this.visited = b;
	}

	public final boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HistoryEntry that = (HistoryEntry) o;

		if (visited != that.visited) return false;
		// Content is compared by reference, so two entries holding equal but distinct content
		// objects are not equal.
		if (content != null ? content != that.content : that.content != null)
			return false;
		if (address != null ? !address.equals(that.address) : that.address != null)
			return false;

		return true;
	}

	public final int hashCode()
	{
		int result;
		result = ((address != null ? address.hashCode() : 0)*31 +
			(content != null ? content.hashCode() : 0))*31 + (visited ? 1 : 0);

		return result;
	}
}
