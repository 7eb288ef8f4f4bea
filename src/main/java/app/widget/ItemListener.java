/*
 * Callback that receives the list item chosen by the user.
 */
package app.widget;

public interface ItemListener {
    void onSelect(ListItem selectedItem);
}
