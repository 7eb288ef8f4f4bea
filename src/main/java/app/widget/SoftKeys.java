package app.widget;

import java.util.Vector;

/** The soft keys: their key codes, which menu items store as their type. */
public final class SoftKeys {

	/** Key code of the left (negative) soft key. */
	public static int LEFT = -6;

	/** Key code of the right (positive) soft key. */
	public static int RIGHT = -7;

	private static boolean keysKnown;

	private static boolean touch;

	private static Vector listeners = new Vector();

	/** r.refresh() is called whenever the codes change. */
	public static void register(Refreshable r) {
		listeners.addElement(r);
	}

	/** Stores the codes the user pressed under the soft-key labels. */
	public static void setKeys(int left, int right) {
		LEFT = left;
		RIGHT = right;
		keysKnown = true;
		for (int i = 0; i < listeners.size(); ++i) {
			((Refreshable) listeners.elementAt(i)).refresh();
		}
	}

	/** True once the soft-key codes are known. */
	public static boolean hasKeyCodes() {
		return keysKnown;
	}

	/** True when the screen takes pointer events. */
	public static boolean hasTouch() {
		return touch;
	}

	static void setTouch(boolean hasPointer) {
		touch = hasPointer;
	}
}
