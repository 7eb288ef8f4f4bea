/*
 * List model that also reports whether each item index may be selected.
 */
import app.widget.ListModel;

public interface PageFilter extends ListModel {

	public boolean isPageAvailable(int index);
}
