/*
 * Holds one catalog entry and fills it from a stream. Fields are read in a fixed order that
 * UpdateInfo.writeTo mirrors: ids, a count-prefixed table of localized texts, a nullable url and
 * date, the size, and one or two language pairs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.widget.IoUtil;

public final class UpdateEntry {

	int productId;
	int priority;
	Hashtable texts = new Hashtable();
	String url;
	String date;
	int size;
	LangPair direction;
	LangPair secondDirection;

	
	public final void readFrom(DataInputStream stream) throws IOException {
		productId = stream.readInt();
		priority = stream.readInt();
		byte textCount = stream.readByte();
		// Cleared first so that a reused entry keeps no texts from an earlier read.
		texts.clear();
		for (int i = 0; i < textCount; ++i) {
			String key = stream.readUTF();
			String value = stream.readUTF();
			texts.put(key, value);
		}
		url = IoUtil.readNullableUTF(stream);
		date = IoUtil.readNullableUTF(stream);
		size = stream.readInt();
		direction = LangPair.read(stream);
		boolean hasSecondDirection = stream.readBoolean();
		if (hasSecondDirection) {
			secondDirection = LangPair.read(stream);
		}
	}


	/**
	 * Returns the text for the requested locale name, falling back to the English text, and null
	 * if neither exists.
	 */
	public final String getText(String genericLocale) {
		String text = (String) texts.get(genericLocale);
		if (text == null) {
			text = (String) texts.get("English");
		}
		return text;
	}

}
