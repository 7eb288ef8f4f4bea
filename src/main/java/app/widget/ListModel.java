package app.widget;

/** The rows of a ListView. */
public interface ListModel {
	String getItemText(int index);
}
