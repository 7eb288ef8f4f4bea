package app.widget;

/**
 * A button, or an editable text field: a framed label whose text lives in a
 * StringBuffer that stays the same object while the text changes.
 */
public class Button extends Label {

	private final StringBuffer buffer = new StringBuffer();

	/** Horizontal padding; paddingY is the vertical one. */
	protected int padding;

	protected int paddingY;

	/** Left edge of the text box, and what is added to the width for its width. */
	protected int boxX, extraWidth;

	protected boolean centered = true;

	protected InputListener listener;

	private int borderWidth = 1;

	private int focusedBackgroundColor = 0x0000FF, focusedBorderColor = 0x0000FF, focusedTextColor = 0xFFFFFF;

	private int pressedBackgroundColor = 0xFFFFFF, pressedTextColor = 0;

	private boolean editable, showCursor = true, active;

	private int maxLength = Integer.MAX_VALUE;

	public Button(Surface parent, int x, int y, int width, int height, String text) {
		super(parent, x, y, width, height, text);
		this.buffer.append(text);
		this.textWidth = this.font.stringWidth(text);
	}

	public boolean paint() {
		boolean focused = this.isFocused();
		graphics.setFont(this.font);
		graphics.setColor(this.active ? this.pressedBackgroundColor : focused ? this.focusedBackgroundColor : this.backgroundColor);
		graphics.fillRect(0, 0, this.width, this.height);
		graphics.setColor(focused ? this.focusedBorderColor : this.borderColor);
		graphics.drawThickRoundRect(0, 0, this.width - 1, this.height - 1, 0, 0, this.borderWidth);
		graphics.setColor(this.active ? this.pressedTextColor : focused ? this.focusedTextColor : this.textColor);
		int boxWidth = this.width + this.extraWidth;
		int textX = this.boxX + (this.centered ? (boxWidth - this.textWidth) / 2 : this.padding);
		int textY = (this.height - this.textHeight) / 2;
		graphics.drawString(this.text, textX, textY);
		if (this.editable && this.showCursor) {
			graphics.fillRect(textX + this.textWidth, textY, 1, this.textHeight);
		}
		return true;
	}

	/** The live text: edits show after changed(). */
	public final StringBuffer getBuffer() {
		return this.buffer;
	}

	public void setText(String text) {
		this.buffer.setLength(0);
		this.buffer.append(text);
		super.setText(text);
		this.repaint();
	}

	/** Takes over an edit of the buffer and tells the listener. */
	final void changed() {
		super.setText(this.buffer.toString());
		this.repaint();
		if (this.listener != null) {
			this.listener.notifyChanged();
		}
	}

	/** Digits are typed into an editable or focused field, up to the maximum length; -8 and '#' delete. */
	public boolean onKey(int keyCode, int action) {
		if (!this.editable && !this.isFocused()) {
			return true;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			if (this.buffer.length() < this.maxLength) {
				this.buffer.append((char) keyCode);
				this.changed();
			}
			return false;
		}
		if (keyCode == -8 || keyCode == '#') {
			if (this.buffer.length() > 0) {
				this.buffer.setLength(this.buffer.length() - 1);
				this.changed();
			}
			return false;
		}
		return true;
	}

	public final void setListener(InputListener listener) {
		this.listener = listener;
	}

	public final void setEditable(boolean editable) {
		this.editable = editable;
		this.repaint();
	}

	public final void setShowCursor(boolean show) {
		this.showCursor = show;
		this.repaint();
	}

	/** The pressed look. */
	public final void setActive(boolean active) {
		this.active = active;
		this.repaint();
	}

	public final void setMaxLength(int length) {
		this.maxLength = length;
	}

	public final int getMaxLength() {
		return this.maxLength;
	}

	public final void setPaddingX(int padding) {
		this.padding = padding;
	}

	public final int getPaddingX() {
		return this.padding;
	}

	public final void setPaddingY(int padding) {
		this.paddingY = padding;
		this.getContentHeight();
	}

	public final int getPaddingY() {
		return this.paddingY;
	}

	public void setOriginX(int x) {
		this.boxX = x;
	}

	/** The height of the text; a scaled button takes its height from it. */
	public int getContentHeight() {
		if (this.scaled) {
			this.height = (int) (this.textHeight * this.scaleFactor) + 2 * this.paddingY;
		}
		return this.textHeight;
	}

	public final void setBorderWidth(int width) {
		this.borderWidth = width;
	}

	public final void setFocusedBackgroundColor(int color) {
		this.focusedBackgroundColor = color;
	}

	public final void setFocusedBorderColor(int color) {
		this.focusedBorderColor = color;
	}

	public final void setFocusedTextColor(int color) {
		this.focusedTextColor = color;
	}

	public final void setPressedTextColor(int color) {
		this.pressedTextColor = color;
	}

	public final void setPressedBackgroundColor(int color) {
		this.pressedBackgroundColor = color;
	}
}
