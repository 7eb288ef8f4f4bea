/*
 * Static helpers that percent-encode strings and read little-endian integers and flagged nullable
 * strings from data streams. Instances made by CandidateBar only carry its two arrow-held flags.
 */
package app.widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IoUtil {
	/**
	 * Each flag is set while the matching arrow key is held and read by CandidateBar.paint.
	 */
	boolean arrowLeftHeld;
    boolean arrowRightHeld;
	
	IoUtil(CandidateBar owner) {
		this.arrowLeftHeld = false;
		this.arrowRightHeld = false;
	}

	public IoUtil() {
	}
	
	/**
	 * Space, #, %, ', +, <, >, [, \, ], ^, {, } and ~ become lowercase %xx escapes. Every other
	 * character, including non-ASCII ones, is copied unchanged.
	 */
	public static String urlEncode(String s) {
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < s.length(); ++i) {
			switch(s.charAt(i)) {
			case 32:
				buffer.append("%20");
				break;
			case 35:
				buffer.append("%23");
				break;
			case 37:
				buffer.append("%25");
				break;
			case 39:
				buffer.append("%27");
				break;
			case 43:
				buffer.append("%2b");
				break;
			case 60:
				buffer.append("%3c");
				break;
			case 62:
				buffer.append("%3e");
				break;
			case 91:
				buffer.append("%5b");
				break;
			case 92:
				buffer.append("%5c");
				break;
			case 93:
				buffer.append("%5d");
				break;
			case 94:
				buffer.append("%5e");
				break;
			case 123:
				buffer.append("%7b");
				break;
			case 125:
				buffer.append("%7d");
				break;
			case 126:
				buffer.append("%7e");
				break;
			default:
				buffer.append(s.charAt(i));
			}
		}

		return buffer.toString();
	}

    /**
     * Reads little-endian: the first byte is least significant, so bytes 01 02 00 00 give 513.
     * Masking with 255 drops sign extension. Errors are printed and rethrown.
     */
    public static int readInt(DataInputStream stream) throws IOException {
        try {
            return stream.readByte() & 255 | (stream.readByte() & 255) << 8 | (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 24;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Uses the same byte order as readInt, giving a value from 0 to 65535.
     */
    public static int readShort(DataInputStream stream) throws IOException {
        try {
            return stream.readByte() & 255 | (stream.readByte() & 255) << 8;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. Returns false at end of stream or on
     * an IOException, which is printed and swallowed; the array may then be only partly filled.
     */
    public static boolean readFully(DataInputStream stream, byte[] bytes) {
        int length = bytes.length;
        int offset = 0;
        int read;

        do {
            try {
                if ((read = stream.read(bytes, offset, length - offset)) == -1) {
                    return false;
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
                return false;
            }
        } while((offset += read) < length);

        return true;
    }

    /**
     * A leading true marks null, matching writeNullableUTF.
     */
    public static String readNullableUTF(DataInputStream stream) throws IOException {
        if (stream.readBoolean()) {
            return null;
        } else {
            return stream.readUTF();
        }
    }

    public static void writeNullableUTF(DataOutputStream stream, String s) throws IOException {
        if (s == null) {
            stream.writeBoolean(true);
        } else {
            stream.writeBoolean(false);
            stream.writeUTF(s);
        }
    }
}
