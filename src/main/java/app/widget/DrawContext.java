package app.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing context of the widgets: draws into a mutable image, or, while
 * WidgetCanvas paints, into the canvas at the origin of the widget being painted.
 */
public class DrawContext {

	private static Font defaultFont;

	private Graphics g;

	private Font font;

	private int clipX, clipY, clipWidth, clipHeight;

	public DrawContext(Image image) {
		this.g = image.getGraphics();
		this.clipWidth = image.getWidth();
		this.clipHeight = image.getHeight();
		this.setFont(this.defaultFont());
	}

	/** Aims the context at g, translated to (x, y), drawing only inside the given clip. */
	final void aim(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		this.g = g;
		g.translate(x - g.getTranslateX(), y - g.getTranslateY());
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setFont(this.font.font);
		g.setStrokeStyle(Graphics.SOLID);
	}

	public final Font defaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(javax.microedition.lcdui.Font.getDefaultFont());
		}
		return defaultFont;
	}

	public final void setColor(int rgb) {
		this.g.setColor(rgb);
	}

	public final void setFont(Font font) {
		this.font = font;
		this.g.setFont(font.font);
	}

	public final Font getFont() {
		return this.font;
	}

	/** Narrows drawing to the rectangle, never beyond the region being painted. */
	public final void setClip(int x, int y, int width, int height) {
		this.g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		this.g.clipRect(x, y, width, height);
	}

	public final void setStrokeStyle(int style) {
		this.g.setStrokeStyle(style);
	}

	public final void fillRect(int x, int y, int width, int height) {
		this.g.fillRect(x, y, width, height);
	}

	public final void drawRect(int x, int y, int width, int height) {
		this.g.drawRect(x, y, width, height);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		this.g.drawLine(x1, y1, x2, y2);
	}

	public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		this.g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		this.g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/** A rounded outline thickness pixels wide, growing inwards. */
	public final void drawThickRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, int thickness) {
		for (int i = 0; i < thickness; ++i) {
			this.g.drawRoundRect(x + i, y + i, width - 2 * i, height - 2 * i, arcWidth, arcHeight);
		}
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		this.g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void drawChar(char c, int x, int y) {
		this.g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawString(String s, int x, int y) {
		this.g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		this.g.drawImage(image, x, y, anchor);
	}

	/** Blends the colour argb (with its alpha) over the rectangle. */
	public final void blendRect(int x, int y, int width, int height, int argb) {
		int[] row = new int[width];
		for (int i = 0; i < width; ++i) {
			row[i] = argb;
		}
		for (int j = 0; j < height; ++j) {
			this.g.drawRGB(row, 0, width, x, y + j, width, 1, true);
		}
	}

	/** Text in the box, wrapped, as many lines as fit; align 1 = left, 2 = centre, 4 = right. */
	public final void drawText(String s, int x, int y, int width, int height, int align) {
		this.drawText(s, x, y, width, height, align, true, Math.max(1, height / this.font.getHeight()));
	}

	/** Text in the box, at most maxLines lines; wrap breaks lines at the width, else only at '\n'. */
	public final void drawText(String s, int x, int y, int width, int height, int align, boolean wrap, int maxLines) {
		int start = 0;
		for (int line = 0; line < maxLines && start < s.length(); ++line) {
			int end = this.lineEnd(s, start, width, wrap);
			String text = s.substring(start, end).trim();
			int textX = x;
			if (align == 2) {
				textX = x + (width - this.font.stringWidth(text)) / 2;
			} else if (align == 4) {
				textX = x + width - this.font.stringWidth(text);
			}
			this.drawString(text, textX, y + line * this.font.getHeight());
			start = end < s.length() && s.charAt(end) == '\n' ? end + 1 : end;
		}
	}

	/** The number of lines s takes in the given width. */
	public final int countLines(String s, int width, boolean wrap) {
		int lines = 0;
		for (int start = 0; start < s.length(); ++lines) {
			int end = this.lineEnd(s, start, width, wrap);
			start = end < s.length() && s.charAt(end) == '\n' ? end + 1 : end;
		}
		return lines;
	}

	/** The end of the line that begins at start: a '\n', else (wrapping) the last space that fits, else the last character that fits. */
	private int lineEnd(String s, int start, int width, boolean wrap) {
		int end = s.indexOf('\n', start);
		if (end < 0) {
			end = s.length();
		}
		if (!wrap || this.font.stringWidth(s.substring(start, end)) <= width) {
			return end;
		}
		int fit = start + 1;
		while (fit < end && this.font.stringWidth(s.substring(start, fit + 1)) <= width) {
			++fit;
		}
		int space = s.lastIndexOf(' ', fit);
		return space > start && fit < end && s.charAt(fit) != ' ' ? space + 1 : fit;
	}
}
