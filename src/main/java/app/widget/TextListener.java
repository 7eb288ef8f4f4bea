package app.widget;

/** What the on-screen keypad types. */
public interface TextListener {
	/** The pending multi-tap character is fixed. */
	void commitCursor();

	/** A character is typed; it replaces the pending one while the cursor is active. */
	void insertChar(char c);

	/** The '»' key (1) was pressed. */
	void onKeyOne();
}
