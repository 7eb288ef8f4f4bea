package app.widget;

/**
 * The on-screen multi-tap keypad (a T9Input) typing into a Button field:
 * a tap appends a character, another tap on the same key replaces it, and the
 * character is fixed when another key is pressed or the timeout passes.
 */
public class KeypadPanel extends T9Input implements TextListener {

	private Button field;

	private TextListener target;

	/** A typed character is still open to replacement. */
	private boolean pending;

	public KeypadPanel(Surface parent, int x, int y, int width, int height) {
		super(parent, x, y, width, height);
		this.setListener(this);
	}

	/** The field whose buffer the keypad types into. */
	public final void setInputField(Button field) {
		this.field = field;
	}

	/** Is told all that is typed, after the field. */
	public final void setTextListener(TextListener target) {
		this.target = target;
	}

	/** true: the keys of the phone type and the panel is hidden. */
	public final void setInputEnabled(boolean enabled) {
		this.setVisible(!enabled);
	}

	public final int getPanelHeight() {
		return this.cellHeight * 3 + (this.cellGapY << 1) + (this.marginY << 1);
	}

	public final int getPanelWidth() {
		return this.width;
	}

	/** Keys the keypad does not take go to the field (e.g. delete). */
	public boolean onKey(int keyCode, int action) {
		return super.onKey(keyCode, action) && (this.field == null || this.field.onKey(keyCode, action));
	}

	public final synchronized void insertChar(char c) {
		if (this.field != null) {
			StringBuffer text = this.field.getBuffer();
			if (this.pending && text.length() > 0) {
				text.setCharAt(text.length() - 1, c);
			} else if (text.length() < this.field.getMaxLength()) {
				text.append(c);
				this.pending = true;
			}
			this.field.changed();
		}
		if (this.target != null) {
			this.target.insertChar(c);
		}
	}

	public final synchronized void commitCursor() {
		this.pending = false;
		if (this.target != null) {
			this.target.commitCursor();
		}
	}

	public final void onKeyOne() {
		if (this.target != null) {
			this.target.onKeyOne();
		}
	}
}
