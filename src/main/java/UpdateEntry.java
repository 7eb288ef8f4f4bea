import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.widget.IoUtil;

public final class UpdateEntry {

	int kind;
	int version;
	Hashtable texts = new Hashtable();
	String name;
	String date;
	int size;
	LangPair icon;
	LangPair largeIcon;

	
	public final void readFrom(DataInputStream stream) throws IOException {
		kind = stream.readInt();
		version = stream.readInt();
		byte texts_sz = stream.readByte();
		texts.clear();
		for (int i = 0; i < texts_sz; ++i) {
			String key = stream.readUTF();
			String value = stream.readUTF();
			texts.put(key, value);
		}
		name = IoUtil.readNullableUTF(stream);
		date = IoUtil.readNullableUTF(stream);
		size = stream.readInt();
		icon = LangPair.read(stream);
		boolean hasLargeIcon = stream.readBoolean();
		if (hasLargeIcon) {
			largeIcon = LangPair.read(stream);
		}
	}


	public final String getText(String genericLocale) {
		String text = (String) texts.get(genericLocale);
		if (text == null) {
			text = (String) texts.get("English");
		}
		return text;
	}

}
