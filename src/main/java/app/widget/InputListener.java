package app.widget;

/** Told when the text of a field, or the picked candidate, changes. */
public interface InputListener {
	void notifyChanged();
}
