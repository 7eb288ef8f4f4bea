package app.widget;

import java.util.Hashtable;

/** Fonts of the toolkit, cached by size and style. */
public final class UiUtil {

	private static Hashtable fonts = new Hashtable();

	/**
	 * Sets up the fonts. The .fnt files named by fontFiles are not shipped
	 * (getResourceAsStream finds none), so the device's fonts stand in for them.
	 */
	public static void configure(int screenFlags, boolean reserved, String[] fontFiles) {
		clearFonts();
	}

	/** A font about px pixels high; special marks the transcription text. */
	public static Font getFont(int px, boolean bold, boolean italic, boolean special) {
		Integer key = new Integer(px << 3 | (bold ? 4 : 0) | (italic ? 2 : 0) | (special ? 1 : 0));
		Font font = (Font) fonts.get(key);
		if (font == null) {
			int size = px < 16 ? javax.microedition.lcdui.Font.SIZE_SMALL
					: px < 21 ? javax.microedition.lcdui.Font.SIZE_MEDIUM : javax.microedition.lcdui.Font.SIZE_LARGE;
			int style = (bold ? javax.microedition.lcdui.Font.STYLE_BOLD : 0)
					| (italic ? javax.microedition.lcdui.Font.STYLE_ITALIC : 0);
			font = new Font(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size));
			fonts.put(key, font);
		}
		return font;
	}

	/** Empties the font cache (rebuild, low memory). */
	public static void clearFonts() {
		fonts.clear();
	}
}
