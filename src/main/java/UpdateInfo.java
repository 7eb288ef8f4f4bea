/*
 * Holds a parsed update catalog: code, version, header texts and a Vector of UpdateEntry items. It
 * writes the catalog to a stream and reads it back. writeTo writes each entry's fields inline in
 * exactly the order UpdateEntry.readFrom consumes them, so the two must change together.
 * titleLocale is neither written nor read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import app.widget.IoUtil;

public class UpdateInfo {

	int code;
	int version;
	String title;
	Vector entries;
	String description;
	String changes;
	String conditions;
	String titleLocale;

	
	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeInt(code);
		stream.writeInt(version);
		IoUtil.writeNullableUTF(stream, title);
		IoUtil.writeNullableUTF(stream, description);
		IoUtil.writeNullableUTF(stream, changes);
		IoUtil.writeNullableUTF(stream, conditions);
		// entries must be non-null here. The entry count is written as an int, but each entry's
		// text count is narrowed to a byte.
		stream.writeInt(entries.size());
		for (int i = 0; i < entries.size(); ++i) {
			UpdateEntry entry = (UpdateEntry) entries.elementAt(i);
			stream.writeInt(entry.productId);
			stream.writeInt(entry.priority);
			stream.writeByte(entry.texts.size());
			Enumeration keys = entry.texts.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				stream.writeUTF(key);
				stream.writeUTF((String) entry.texts.get(key));
			}
			IoUtil.writeNullableUTF(stream, entry.url);
			IoUtil.writeNullableUTF(stream, entry.date);
			stream.writeInt(entry.size);
			entry.direction.write(stream);
			// The boolean tells the reader whether a second language pair follows.
			if (entry.secondDirection != null) {
				stream.writeBoolean(true);
				entry.secondDirection.write(stream);
			} else {
				stream.writeBoolean(false);
			}
		}
	}


	public final void readFrom(DataInputStream stream) throws IOException {
		code = stream.readInt();
		version = stream.readInt();
		title = IoUtil.readNullableUTF(stream);
		description = IoUtil.readNullableUTF(stream);
		changes = IoUtil.readNullableUTF(stream);
		conditions = IoUtil.readNullableUTF(stream);
		int size = stream.readInt();
		// The existing Vector is reused and emptied when present, so repeated reads do not pile up
		// entries.
		if (entries == null) {
			entries = new Vector(size);
		} else {
			entries.removeAllElements();
		}
		for (int i = 0; i < size; ++i) {
			UpdateEntry entry = new UpdateEntry();
			entry.readFrom(stream);
			entries.addElement(entry);
		}
	}

}
