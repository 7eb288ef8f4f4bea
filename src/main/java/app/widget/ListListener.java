package app.widget;

/** Told when a list's selection moves and when FIRE confirms it. */
public interface ListListener {
	void onItemSelected(int index);

	void onConfirm();
}
