import app.ui.Command2;
import app.widget.SoftKeys;
import app.widget.ListItem;
import app.widget.MenuBar;
import java.util.Vector;

public final class MenuEntry extends Command2 {

    public ListItem item;
    public int index;
    
    public MenuEntry(int command, String str, int index, int group, int kind) {
        super(command);
        item = new ListItem(str, kind, group);
        this.index = index;
    }
    
    public MenuEntry(int command, String str, int index, int group, int kind, boolean active) {
        this(command, str, index, group, kind);
        item.enabled = active;
    }

    public MenuEntry(int command) {
        super(command);
    }
    
    public static void attach(MenuEntry me, MenuBar bar) {
        if (bar.getSlotCount() <= me.index) {
            return;
        }
        if (bar.getItems()[me.index] == null) { // menubar slot is free
            me.item.type = kindFor(me.index);
            bar.setItem(me.index, me.item);
        } else {
            if (bar.getItemLists()[me.index] == null) { // item list doesn't exist yet
                ListItem original = bar.getItems()[me.index];
                bar.addItem(me.index, original); // move anchor item to list first
                bar.setItem(me.index, sharedTitle(me.index)); // slot title, shared for all items
            }
            bar.addItem(me.index, me.item); // now add the item we want to attach into list
        }
    }

    public static void detach(MenuEntry me, MenuBar bar) {
        if (bar.getSlotCount() <= me.index) {
            return;
        }
        ListItem current = bar.getItems()[me.index];
        if (current == null) {
            return; // menu slot is free, don't try to detach
        }
        if (current == me.item) { // this item is currently anchor here
            bar.setItem(me.index, null); // drop it
        }
        bar.removeItem(me.index, me.item);
        if (bar.getItemLists() == null) {
            return;
        }
        if (bar.getItemLists().length <= me.index) {
            return;
        }
        Vector items = bar.getItemLists()[me.index];
        if (items == null || items.size() != 1) {
            return; // no list or more than one item left, do not touch
        }
        ListItem li = (ListItem) items.elementAt(0);
        bar.removeItem(me.index, li);
        bar.setItem(me.index, li); // the last remaining item becomes the anchor item
    }
    
    // Alignment of the given menu slot
    private static int kindFor(int index) {
        return index == 0 ? SoftKeys.LEFT : SoftKeys.RIGHT;
    }
        
    private static ListItem zeroSlotTitle;
    private static ListItem oneSlotTitle;
    private static ListItem sharedTitle(int slotNum) {
        ListItem result;
        if (slotNum == 0) {
            if (zeroSlotTitle == null) {
                zeroSlotTitle = new ListItem(Localization.getString("shdd.menu"), kindFor(slotNum));
            }
            result = zeroSlotTitle;
        } else {
            if (oneSlotTitle == null) { 
                oneSlotTitle = new ListItem(Localization.getString("shdd.menu"), kindFor(slotNum));
            }
            result = oneSlotTitle;
        }
        return result;
    }
    
    public static void initialize() {
        sharedTitle(0).type = kindFor(0);
        sharedTitle(1).type = kindFor(1);
    }
    
    public static void reset() {
        zeroSlotTitle = null;
        oneSlotTitle = null;
    }    
}
