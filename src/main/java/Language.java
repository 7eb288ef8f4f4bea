/*
 * Maps a language name, four-char code, two-letter ISO code or packed int onto one row of the
 * static LANGUAGES table and keeps only that row's index, which every getter reads from.
 * Construction searches the table column chosen by the input, then falls back to English (row 0)
 * or to the UI language when nothing matches. Each constructor caches the packed int form of the
 * row's four-char code. Equality and hashing rest on the index alone. Serialization writes the
 * four-char code, so readFrom finds the same row again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A language with its codes, names and keypad input layout.
 */
public final class Language {
	/**
	 * Always derived from the matched row, so it agrees with getFourCharCode even when the lookup
	 * fell back.
	 */
	private int packedCode; // packed four-char code

	/** Returns whether this language is the same as lang */
	public final boolean sameAs(Language lang) {
		// lang must be non-null; the result matches equals for two Language objects.
		return lang.index == index;
	}

	public final String getNativeShortName() {
		String iso = getIsoCode();

		// Only these seven ISO codes have fixed short names; any other falls through to the name
		// prefix below.
		String nativeName = iso.equals("en") ? "\u0410\u043D\u0433\u043B" // "Англ"
			: (iso.equals("de") ? "\u041D\u0435\u043C" // "Нем"
			: (iso.equals("fr") ? "\u0424\u0440\u0435\u043D" // "Френ"
			: (iso.equals("es") ? "\u0418\u0441\u043F" // "Исп"
			: (iso.equals("ru") ? "\u0420\u0443\u0441" // "Рус"
			: (iso.equals("it") ? "\u0418\u0442\u0430\u043B" // "Итал"
			: (iso.equals("bg") ? "\u0411\u044A\u043B\u0433" // "Бълг" 
			: null))))));
		if (nativeName != null) {
			return nativeName;
		}

		// Any other language gets the first three letters of its English name, for example "Dutch"
		// gives "Dut".
		return LANGUAGES[index][0].substring(0, 3);
	}

	/** Returns a short translated language name */
	public final String getLocalizedShortName(String langCode) {
		final String langName = getName();
		String shortName = Localization.translate("shdd.lang.short." + langName, langCode);
		// A returned string that still starts with the key prefix is taken as a missing
		// translation.
		if (shortName.startsWith("shdd")) { // unknown key: create fake short name from long-name
			// The short name is then cut from the translated long name, for example a long name
			// "Español" gives "Esp".
			return Localization.translate("shdd.lang." + langName, langCode).substring(0, 3);
		}

		return shortName;
	}

	/** Returns ISO-639-1 language code */
	public final String getIsoCode() {
		return LANGUAGES[index][2];
	}

	/** Returns four-char language code */
	public final String getFourCharCode() {
		return LANGUAGES[index][1];
	}

	/** Returns (hardcoded) translation-independent language name */
	public final String getName() {
		return LANGUAGES[index][0];
	}

	/** Returns a custom text input layout */
	public final String getInputLayout() {
		// Rows with only three or four columns, such as Japanese or Greek, have no layout of their
		// own.
		if (LANGUAGES[index].length < 5) {
			// Row 0 is English, so these languages share its "|"-separated groups.
			return LANGUAGES[0][/*EN*/ 4];
		}
		
		return LANGUAGES[index][4];
	}

	/** Returns translated (localized) language name */
	public final String getTranslatedName() {
		final String langName = getName();
		final String translatedName = Localization.getString("shdd.lang." + langName);
		// Same missing-key test as in getLocalizedShortName.
		if (translatedName.startsWith("shdd")) { // requested localized name for unknown language
			return getName(); // use untranslated name
		}

		return translatedName;
	}

	/**
	 * Returns the name of this language in its own language 
	 */
	public final String getNativeName() {
		// Covers rows with no fourth column (Japanese) and rows where it is empty (Croatian); both
		// return the English name.
		if (LANGUAGES[index].length < 4 || LANGUAGES[index][3].length() == 0) {
			return LANGUAGES[index][0];
		}

		return LANGUAGES[index][3];
	}

	// packs four chars into an int, first char in the highest byte
	public static int packCode(String code) {
		// The code needs at least four chars, or getChars throws; extra chars are ignored.
		char[] codeChars = new char[4];
		code.getChars(0, 4, codeChars, 0);
		// For "engl" the chars are 0x65, 0x6E, 0x67, 0x6C, which gives 0x656E676C. The result
		// round-trips through codeToString only when every char is at most 0xFF.
		return codeChars[3] + (codeChars[2] << 8) + (codeChars[1] << 16) + (codeChars[0] << 24);
	}

	public Language(String code) {
		// Permissive: an unknown code never throws here.
		this(code, true);
	}

	public Language(String code, boolean permissive) {
		int column;
		// The input's length picks the column to search: "de" searches ISO codes, "germ" searches
		// four-char codes, and "German" or any other length searches English names.
		if (code.length() == 2) {
			column = 2;
		} else if (code.length() == 4) {
			column = 1;
		} else {
			column = 0; // otherwise match the language name
		}

		index = -1;
		for (int i = 0; i < LANGUAGES.length; i++) {
			if (code.equals(LANGUAGES[i][column])) {
				index = i;
				// The first match wins; the codes in each column are unique, so at most one row
				// matches.
				break;
			}
		}

		if (index == -1) {
			if (permissive) {
				// The default is English, kept if the UI-language search below finds nothing.
				index = 0;

				// with a single locale, fall back to the UI language
				if (Localization.getLocales().length == 1) {
					for (int i = 0; i < LANGUAGES.length; i++) {
						if (LANGUAGES[i][2].equals(AppConfig.uiLang)) { // uiLang is ISO-639-1
							index = i;
							break;
						}
					}
				}
			} else {
				// Strict mode turns an unknown code into an exception instead of a fallback.
				throw new IllegalArgumentException("can't find lang " + code);
			}
		}
		packedCode = packCode(LANGUAGES[index][1]);
	}

	public static String codeToString(int code) {
		// Each char takes one byte of the int, lowest byte last, reversing packCode: 0x656E676C
		// gives "engl".
		final char c0 = (char) (code & 0x000000FF);
		final char c1 = (char) ((code >>> 8) & 0x000000FF);
		final char c2 = (char) ((code >>> 16) & 0x000000FF);

		StringBuffer buf = new StringBuffer(4);
		// The top byte is masked before the unsigned shift, so a sign bit cannot spill into the
		// char.
		buf.append((char) ((code & 0xff000000) >>> 24));
		buf.append(c2);
		buf.append(c1);
		buf.append(c0);
		return buf.toString();
	}

	/**
	 * Unpacks the int with the same byte layout as codeToString, then searches only the four-char
	 * column.
	 */
	public Language(int code) {
		final char c0 = (char) (code & 0x000000FF);
		final char c1 = (char) ((code >>> 8) & 0x000000FF);
		final char c2 = (char) ((code >>> 16) & 0x000000FF);

		StringBuffer buf = new StringBuffer(4);
		buf.append((char) ((code & 0xff000000) >>> 24));
		buf.append(c2);
		buf.append(c1);
		buf.append(c0);

		String codeStr = buf.toString();
		index = -1;

		for (int i = 0; i < LANGUAGES.length; i++) {
			if (codeStr.equals(LANGUAGES[i][1])) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			// Unknown packed codes fall back to English with no exception and no UI-language
			// check.
			index = 0;
		}

		// Re-packed from the table row, so for a known code this equals the argument.
		packedCode = packCode(LANGUAGES[index][1]);
	}

	public final void writeTo(DataOutputStream dos) throws IOException {
		// Only the four-char code is stored, never the index, so the stream stays valid if rows
		// are reordered.
		dos.writeUTF(getFourCharCode());
	}

	public static Language readFrom(DataInputStream dis) throws IOException {
		// A four-char string searches the code column; an unknown stored code falls back rather
		// than throwing.
		return new Language(dis.readUTF());
	}

	public final int getPackedCode() {
		return packedCode;
	}

	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// The exact class check rejects other types; since the class is final, only Language
		// passes.
		if ((null == other) 
		|| (getClass() != other.getClass())) {
			return false;
		}

		Language lang = (Language) other;
		// Two objects are equal exactly when they point at the same table row.
		return index != lang.index
			? false
			: true;
	}

	public final int hashCode() {
		// The row index is unique per language and agrees with equals.
		return index;
	}

	/**
	 * Supported languages. Entries without input rows use the English layout.
	 */
	static private final String[][] LANGUAGES = {
		/* language name, four-char code, ISO-639-1 code, native name, input rows */
		{"English", "engl", "en", "English", "\u00bb|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"},
		{"German", "germ", "de", "Deutsch", "\u00bb|abc\u00e4|def|ghi|jkl|mno\u00f6|pqrs\u00df|tuv\u00fc|wxyz"},
		{"French", "fren", "fr", "Fran\u00e7ais",
			"\u00bb|abc\u00e0\u00e2\u00e7|def\u00e9\u00e8\u00ea|ghi\u00ee\u00ef|jkl|mno\u00f4|pqrs|tuv\u00f9\u00fb|wxyz"},
		{"Spanish", "span", "es", "Espa\u00f1ol",
			"\u00bb|abc\u00e1|def\u00e9|ghi\u00ed|jkl|mno\u00f1\u00f3|pqrs|tuv\u00fa\u00fc|wxyz"},
		{"Russian", "russ", "ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
			"\u00bb|\u0430\u0431\u0432\u0433|\u0434\u0435\u0436\u0437|\u0438\u0439\u043a\u043b|\u043c\u043d\u043e\u043f|\u0440\u0441\u0442\u0443|\u0444\u0445\u0446\u0447|\u0448\u0449\u044a\u044b|\u044c\u044d\u044e\u044f"},
		{"Italian", "ital", "it", "Italiano",
			"\u00bb|abc\u00e0|def\u00e8|ghi\u00ec|jkl|mno\u00f2|pqrs|tuv\u00f9|wxyz"},
		{"Dutch", "dutc", "nl", "Nederlands", "\u00bb|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"},
		{"Japanese", "japa", "ja"},
		{"Croatian", "croa", "hr", "", "\u00bb|abc\u010d\u0107|d\u0111ef|ghi|jkl|mno|pqrs\u0161|tuv|wxyz\u017e"},
		{"Czech", "czec", "cs", "\u010ce\u0161tina",
			"\u00bb|abc\u00e1\u010d|def\u010f\u00e9\u011b|ghi\u00ed|jkl|mno\u0148\u00f3|pqrs\u0159\u0161|tuv\u0165\u00fa\u016f|wxyz\u00fd\u017e"},
		{"Estonian", "esto", "et", "",
			"\u00bb|abc\u00e4|def|ghi|jkl|mno\u00f5\u00f6|pqrs\u0161|tuv\u00fc|wxyz\u017e"},
		{"Greek", "gree", "el", ""},
		{"Hungarian", "hung", "hu", "",
			"\u00bb|a\u00e1bc|de\u00e9f|ghi\u00ed|jkl|mno\u00f3\u00f6\u0151|pqrs|tu\u00fa\u00fc\u0171v|wxyz"},
		{"Latin", "lati", "la", "", "\u00bb|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz"},
		{"Lithuanian", "lith", "lt", "",
			"\u00bb|a\u0105bc\u010d|de\u0119\u0117f|ghi\u012f|jkl|mno|pqrs\u0161|tu\u0173\u016bv|wxyz\u017e"},
		{"Polish", "poli", "pl", "Polski",
			"\u00bb|a\u0105bc\u0107|de\u0119f|ghi|jkl\u0142|mn\u0144o\u00f3|pqrs\u015b|tuv|wxyz\u017a\u017c"},
		{"Portuguese", "port", "pt", "",
			"\u00bb|a\u00e1\u00e2\u00e3\u00e0b|c\u00e7de\u00e9\u00ea|fghi\u00ed|jkl|mno\u00f3\u00f4\u00f5|pqrs|tuv\u00fa\u00fc|wxyz"},
		{"Romanian", "roma", "ro", "", "\u00bb|a\u0103\u00e2bc|def|ghi\u00ee|jkl|mno|pqrs\u015f|t\u0163uv|wxyz"},
		{"Serbian", "serb", "sr", "", "\u00bb|abc\u010d\u0107|def\u0111|ghi|jkl|mno|pqrs\u0161|tuv|wxyz\u017e"},
		{"Slovenian", "slvn", "sl", "", "\u00bb|abc\u010d|def|ghi|jkl|mno|prs\u0161|tuv|z\u017e"},
		{"Swedish", "swed", "sv", "", "\u00bb|abc\u00e5\u00e4|def|ghi|jkl|mno\u00f6|pqrs|tuv|wxyz"},
		{"Turkish", "turk", "tr", "",
			"\u00bb|abc\u00e7|def|g\u011fh\u0131i|jkl|mno\u00f6|pqrs\u015f|tu\u00fcv|wxyz"},
		{"Ukrainian", "ukra", "uk", "",
			"\u00bb|\u0430\u0431\u0432\u0433\u0491|\u0434\u0435\u0454\u0436\u0437|\u0456\u0457\u0438\u0439\u043a\u043b|\u043c\u043d\u043e\u043f|\u0440\u0441\u0442\u0443|\u0444\u0445\u0446\u0447|\u0448\u0449|\u044c\u044e\u044f"},
		{"Bulgarian", "bulg", "bg", "",
			"\u00bb|\u0430\u0431\u0432\u0433|\u0434\u0435\u0436\u0437|\u0438\u0439\u043a\u043b|\u043c\u043d\u043e\u043f|\u0440\u0441\u0442\u0443|\u0444\u0445\u0446\u0447|\u0448\u0449\u044a|\u044c\u044e\u044f"},
		{"Danish", "dani", "da", "", "\u00bb|abc\u00e5\u00e6|def|ghi|jkl|mno\u00f8|pqrs|tuv|wxyz"},
		{"Norwegian", "norw", "no", "", "\u00bb|abc\u00e6\u00e5|def|ghi|jkl|mno\u00f8|pqrs|tuv|wxyz"},
		{"Catalan", "ctln", "ca", "",
			"\u00bb|abc\u00e0\u00e7|def\u00e9\u00e8|ghi\u00ed\u00ef|jkl|mno\u00f3\u00f2|pqrs|tuv\u00fa\u00fc|wxyz"},
		{"Hebrew", "hebr", "he", ""},
		{"Arabic", "arab", "ar", ""},
		{"Chinese", "chin", "zh"},
		{"Latvian", "latv", "lv", "",
			"\u00bb|a\u0101bc\u010d|de\u0113f|g\u0123hi\u012b|jk\u0137l\u013c|mn\u0146o|pqr\u0157s\u0161|tu\u016bv|wxyz\u017e"},
		{"Basque", "basq", "eu", "", "\u00bb|abc|def|ghi|jkl|mn\u00f1o|pqrs|tuv|wxyz"},
		{"Uzbek", "uzbe", "uz", "", "\u00bb|\u2019ab|def|ghi|jkl|mno|pqrs|tuv|xyz"},
		{"Slovak", "slvk", "sk", "",
			"\u00bb|a\u00e1\u00e4bc\u010d|d\u010fe\u00e9f|ghi\u00ed|jkl\u013a\u013e|mn\u0148o\u00f3\u00f4|pqr\u0155s\u0161|t\u0165u\u00fav|wxy\u00fdz\u017e"},
		{"Finnish", "finn", "fi", "", "\u00bb|abc\u00e5\u00e4|def|ghi|jkl|mno\u00f6|pqrs\u0161|tuv|wxyz\u017e"},
	};
	/** Index within the language array */
	private int index;
}
