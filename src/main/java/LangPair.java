/*
 * An ordered source and target language pair. It can be built from a combined code string, two
 * separate codes, two Language objects or two ints, and is serialized as the two languages in
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LangPair
{
	private Language from;
	private Language to;
	
	/**
	 * Splits by length. Five characters give two 2-character codes around index 2, so "ab-cd"
	 * gives "ab" and "cd". Eight give two 4-character halves. Nine give 4-character halves around
	 * index 4. Any other length leaves both languages null.
	 */
	public LangPair(String code)
	{
		if (code.length() == 5)
		{
			from = new Language(code.substring(0, 2));
			to = new Language(code.substring(3, 5));
		}
		else if (code.length() == 8)
		{
			from = new Language(code.substring(0, 4));
			to = new Language(code.substring(4, 8));
		}
		else if (code.length() == 9)
		{
			from = new Language(code.substring(0, 4));
			to = new Language(code.substring(5, 9));
		}
	}
	
	public LangPair(Language from_, Language to_)
	{
		from = from_;
		to = to_;
	}
	
	public LangPair(int from_, int to_)
	{
		from = new Language(from_);
		to = new Language(to_);
	}

	public LangPair(String from_, String to_)
	{
		from = new Language(from_, false);
		to = new Language(to_, false);
	}
	
	public final boolean matches(LangPair pair)
	{
		return from.sameAs(pair.from) && to.sameAs(pair.to);
	}
	
	/**
	 * The locale is fixed at "en", so the tag joins both languages' short names localized for
	 * "en".
	 */
	public final String tag()
	{
		String locale = "en";
	    if (locale.length() > 0 && !locale.startsWith("$") && !locale.equals("null"))
	    	return (from.getLocalizedShortName(locale) +
				"-" + to.getLocalizedShortName(locale));		
		
		return (from.getNativeShortName() +
				"-" + to.getNativeShortName());
	}
	
	public final String rawTag()
	{
		return (from.getTranslatedName() +
				"-" + to.getTranslatedName());
	}
	
	public final LangPair reversed()
	{		
		return new LangPair(to, from);
	}
	
	public final void write(DataOutputStream s) throws IOException
	{
		from.writeTo(s);
		to.writeTo(s);		
	}
	
	public static LangPair read(DataInputStream s) throws IOException
	{
		// Java evaluates arguments left to right, so the first language read becomes from,
		// matching write.
		return new LangPair(Language.readFrom(s), Language.readFrom(s));		
	}
	
	public final Language getFrom()
	{
		return from;
	}
	
	public final Language getTo()
	{
		return to;
	}
	
	/**
	 * Compares both languages with sameAs; the argument is cast, so it must be a LangPair.
	 */
	public final boolean equals(Object obj)
	{
		LangPair pair = (LangPair) obj;
		return pair.from.sameAs(from) && pair.to.sameAs(to);
	}
	
	public final String toString()
	{
		return from.getFourCharCode() + "-" + to.getFourCharCode();
	}
}
