package app.widget;

/**
 * A font of the toolkit. The bitmap .fnt files are not shipped, so every
 * font is one of the device's (javax.microedition.lcdui.Font).
 */
public final class Font {

	final javax.microedition.lcdui.Font font;

	Font(javax.microedition.lcdui.Font font) {
		this.font = font;
	}

	public final int getHeight() {
		return this.font.getHeight();
	}

	public final int stringWidth(String s) {
		return this.font.stringWidth(s);
	}

	public final int charWidth(char c) {
		return this.font.charWidth(c);
	}

	public final int getAscent() {
		return this.font.getBaselinePosition();
	}

	public final int getDescent() {
		return this.font.getHeight() - this.font.getBaselinePosition();
	}

	public final boolean isItalic() {
		return this.font.isItalic();
	}

	/** The width of s without its last character, given the width of the whole of s. */
	public final int widthWithoutLastChar(String s, int width) {
		return width - this.font.charWidth(s.charAt(s.length() - 1));
	}

	public final Font getMetrics() {
		return this;
	}
}
