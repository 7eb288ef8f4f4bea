package app.widget;

/** The multi-tap cursor of the keypad: the key and the character on it. */
final class CursorState {
	boolean active;
	int keyIndex;
	int charIndex;
}
