/*
 * Lets the user pick where downloads are saved: row 0 is internal memory and row k is file-system
 * root k−1. On an activation with no roots collected yet, it gets roots from SaveManager and, if
 * there are any, runs run on a new thread behind the spinner. run fills the parallel vectors
 * rootNames, freeSpaces and rootPaths and ends with refreshView, which attaches commands 5 and 11,
 * sizes the list and places the size and already-loaded labels. Later activations restore the
 * stored row. isPageAvailable greys out roots whose known free space is below AppConfig.totalSize,
 * and accepts records the chosen storage kind and root.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.ui.Command2;
import app.ui.Node;
import app.widget.Animation;
import app.widget.ListListener;
import app.widget.MenuBar;
import app.widget.UiUtil;
import app.widget.Widget;

// Choose from roots using list
public final class StorageChoiceScreen extends Widget implements ListListener, Node, Runnable, PageFilter {
    private MainScreen app;
    private MenuBar titleBar;
    private MenuState infoBox;

    private PagedTextView listView;

    private ThumbItem freeSpaceHeader;
	private ThumbItem alreadyLoadedHint;
    
    /**
     * These three vectors are parallel: element i describes list row i + 1.
     */
    private Vector freeSpaces = new Vector();
    private Vector rootNames = new Vector();
    private Vector rootPaths = new Vector();
    private Vector roots;

    /**
     * run reads this system property for the first root only and uses it as the save path when it
     * lies under that root.
     */
    private String[] propertyKeys = new String[] {"fileconn.dir.private"};

    public final boolean onKey(int keyCode, int type) {
        // Keys reach the list only while it is visible; false comes back only when the visible
        // list returns false.
        if(listView.isVisible() && !listView.onKey(keyCode, type)) {
            return false;
        } else {
            return true;
        }
    }
    public final boolean onKeyRepeat(int keyCode, int type) {
        if(listView.isVisible() && !listView.onKeyRepeat(keyCode, type)) {
            return false;
        } else {
            return true;
        }
    }
    public final boolean onKeyUp(int keyCode, int type) {
        if(listView.isVisible() && !listView.onKeyUp(keyCode, type)) {
            return false;
        } else {
            return true;
        }
    }

    public StorageChoiceScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        this.setVisible(false);
        this.app = app;

        titleBar = new MenuBar(this, 36);
        titleBar.setListener(app);
        titleBar.setBackgroundColor(-2);
        Theme.applyListStyle(titleBar);

        // Both labels start hidden and zero-sized; refreshView gives them bounds and text.
        alreadyLoadedHint = new ThumbItem(this, 0, 0, 0, 0, "");
        alreadyLoadedHint.setVisible(false);
        Theme.applyFocusedButtonStyle(alreadyLoadedHint);
		alreadyLoadedHint.setFont(UiUtil.getFont(SlovoEd.fontSizeMedium, false, false, false));
        freeSpaceHeader = new ThumbItem(this, 0, 0, 0, 0, "");
        freeSpaceHeader.setVisible(false);
        Theme.applyFocusedButtonStyle(freeSpaceHeader);
		freeSpaceHeader.setFont(UiUtil.getFont(SlovoEd.fontSizeMedium, false, false, false));

        // Init list view
        listView = new PagedTextView(this, 0, 0, this.getWidth(), this.getHeight() - titleBar.getBarHeight(), this, 0, 0);
    }

    /**
     * Called from the finally block of run once root collection ends.
     */
    private void refreshView() {
        MenuEntry ok = (MenuEntry) app.findCommand(5);
        MenuEntry download = (MenuEntry) app.findCommand(11);

        MenuEntry.attach(ok, titleBar);
        MenuEntry.attach(download, titleBar);

        // The end is rootNames.size(), not size − 1, because row 0 is internal memory, so there
        // are n + 1 rows for n roots.
        listView.setRange(0, rootNames.size());

        String[] data = new String[1];
        data[0] = formatSize(AppConfig.totalSize);
        String prcSize = Localization.formatString(Localization.getString("shdd.prcSize"), data);
        // The total-size line sits just below the list content.
        freeSpaceHeader.setBounds(10, listView.getY() + listView.getContentHeight(), 
                this.getWidth() - 20, freeSpaceHeader.getHeight());
        freeSpaceHeader.setText(prcSize);

        // The line is hidden when its content would run past the top of the menu bar area, i.e.
        // titleBar y + height − bar height.
        if(freeSpaceHeader.getContentY() + freeSpaceHeader.getContentHeight() > 
                titleBar.getY() + titleBar.getHeight() - titleBar.getBarHeight()) {
            freeSpaceHeader.setVisible(false);
        } else {
            freeSpaceHeader.setVisible(true);
        }

        // The already-loaded hint goes directly under the total-size line and uses the same
        // height.
        alreadyLoadedHint.setBounds(10, freeSpaceHeader.getY() + freeSpaceHeader.getHeight(), 
                this.getWidth() - 20, freeSpaceHeader.getHeight());
        // Fills the already-loaded hint for internal memory, the row selected first.
        onItemSelected(0);

        listView.setVisible(true);
        this.repaint();

        titleBar.layout();
    }

    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, titleBar);
    }
    public final void activate() {
        if(infoBox == null) infoBox = new MenuState();
        infoBox.clear();
        infoBox.addItem(Localization.getString("shdd.choosePrcSavePath"), (byte) 0, false, false, 0, false, false, true, false, null, true);
		app.cursor.setDocument(null);
        app.cursor.setParent(this);
        app.cursor.setBounds(0, 0, this.getWidth(), this.getHeight() - titleBar.getBarHeight());
        app.cursor.setListener(null);
        app.cursor.setDocument(infoBox);
        
        Theme.applyFormStyle(listView);

        // The list starts below the hint text plus 5% of the screen height, e.g. 16 px more on a
        // 320 px screen.
        int listY = app.cursor.getY() + app.cursor.getTotalHeight();
        listY += (int) (this.getHeight() * 0.05);
        listView.setPosition(listView.getX(), listY);
        listView.setSelectedIndex(0);
        listView.setListener((ListListener) this);

        // An empty rootNames means roots have not been collected yet; commands 5 and 11 stay off
        // until refreshView attaches them.
        if(rootNames.size() == 0) {
            listView.setVisible(false);

            freeSpaceHeader.setVisible(false);
            alreadyLoadedHint.setVisible(false);

            MenuEntry ok = (MenuEntry) app.findCommand(5);
            MenuEntry download = (MenuEntry) app.findCommand(11);

            MenuEntry.detach(ok, titleBar);
            MenuEntry.detach(download, titleBar);

        	// If SaveManager returns no roots, no thread starts and only the row 0 hint is
        	// updated.
        	roots = SaveManager.getRoots();
            if (roots != null) { 
				Animation spinner = app.getSpinner();
            	spinner.setParent(this);
            	spinner.setPosition((width - spinner.getWidth())/2, (height - spinner.getHeight())/2);
           		spinner.setVisible(true);
	            spinner.start();
   		        spinner.show();
	        	Thread thread = new Thread(this);
    	    	thread.start();
            } else {
                listView.setSelectedIndex(0);
                onItemSelected(0);
                titleBar.layout();
            }
        } else {
        	// Roots were collected on an earlier activation, so the stored row is selected again.
        	listView.setSelectedIndex(SaveManager.getStorageChoice());
            onItemSelected(listView.getSelectedIndex());

            titleBar.layout();
        }
        this.setVisible(true);
        this.repaint();
    }

    public final boolean accepts(Command2 command) {
        if(command.getId() == 5) {
        	int selection;
        	// Row 0 chooses storage kind 1; any other row chooses kind 2 with the path of row − 1.
        	if((selection = listView.getSelectedIndex()) == 0) {
            	SaveManager.setStorageKind(1);
            } else {
            	SaveManager.setStorageKind(2);	
            	SaveManager.setStorageRoot((String) rootPaths.elementAt(selection - 1));
            }
        }
        // The row is stored for every command, not just 5, so the next activation reselects it.
        SaveManager.setStorageChoice(listView.getSelectedIndex());
		app.cursor.setDocument(null);
        this.setVisible(false);

        return true;
    }
    
    public final String getItemText(int index) {
        // Rows past the last root show an empty string.
        if (index == 0) return Localization.getString("shdd.internalMemory");
		index--;
        if (index < rootNames.size()) return (String)rootNames.elementAt(index);
		return "";
    }

    public final void onItemSelected(int index) {
        long alreadyLoaded;
        if(index == 0) {
            // Internal memory
            Vector records = SaveManager.copyItems();
            int total = 0;

            for(int i = 0; i < records.size(); i++) {
            	SavedRecord record;
				if ((record = (SavedRecord) records.elementAt(i)) == null) break;
                total = (int) (total + record.downloadedBytes);
            }
            alreadyLoaded = total;
        } else {
            // File name in texts, sizes are in index
            int listSelection = listView.getSelectedIndex();
            String file = (String) rootPaths.elementAt(listSelection - 1);
            StoredItem item;
            if((item = SaveManager.findEntry(file)) == null) {
                alreadyLoaded = 0;
            } else {
                alreadyLoaded = item.downloadedBytes;
            }
        }

        // Nothing downloaded means no hint at all.
        if(alreadyLoaded == 0) {
            alreadyLoadedHint.setVisible(false);
            return;
        }

        String[] data = new String[1];
        data[0] = formatSize(alreadyLoaded);
        String alreadyText = Localization.formatString(Localization.getString("shdd.alreadyLoaded"), data);
        alreadyLoadedHint.setText(alreadyText);

        // Same overflow rule as the total-size line: the hint is hidden if it would reach the menu
        // bar.
        if(alreadyLoadedHint.getContentY() + alreadyLoadedHint.getContentHeight() > 
                titleBar.getY() + titleBar.getHeight() - titleBar.getBarHeight()) {
            alreadyLoadedHint.setVisible(false);
        } else {
            alreadyLoadedHint.setVisible(true);
        }
    }
    public final void onConfirm() {
        app.executeCommand(app.findCommand(5));
    }

    /**
     * Runs on its own thread. Each root is opened as a file URL to read its free and total space,
     * giving a label such as "root (free/total)".
     */
    public final void run() {
        // Collect names, free space and paths of the storage roots
        try {
            for(int i = 0; i < roots.size(); i++) {
                String root = (String) roots.elementAt(i);

                FileConnection connection;
                connection = null;
                try {
                    connection = (FileConnection) Connector.open("file:///" + root);
                    String freeSpaceFormat = Localization.getString("shdd.freeSpace");
                    long available = connection.availableSize();
                    long total = connection.totalSize();

                    String inner;
                    String[] data = new String[2];
                    data[0] = formatSize(available);
                    data[1] = formatSize(total);
                    inner = Localization.formatString(freeSpaceFormat, data);

                    String name = root + " (" + inner + ")";

                    rootNames.addElement(name);
                    freeSpaces.addElement(new Long(available));
                } catch(Exception ex) {
                    rootNames.addElement(root);
                    freeSpaces.addElement(new Long(-1));
                } finally {
                    try {
                        if(connection != null) connection.close();
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }
                    // Repainting per root shows names as they are collected.
                    this.repaint();
                }
                if(rootPaths.size() == 0) {
                    // Probe
                    String path;
                    if((path = System.getProperty(propertyKeys[0])) == null || !path.startsWith("file:///" + root)) {
                        rootPaths.addElement(root);
                    } else {
                        rootPaths.addElement(path);
                    }
                } else {
                    rootPaths.addElement(root);
                }
            }
        } finally {
            // In a finally block, so the spinner stops and the view is built even if the loop
            // throws.
            Animation spinner;
            (spinner = app.getSpinner()).setVisible(false);
            spinner.stop();
            this.refreshView();
        }
    }
    /**
     * Picks the largest unit in which the value is at least 1 and truncates to one decimal:
     * 5,000,000 gives 4882 / 1024 = 4.76, shown as "4.7 Mb"; 2048 gives "2.0 Kb"; 500 gives "500
     * b". A negative value, such as −1, falls to the bytes branch as "-1 b".
     */
    private static String formatSize(long bytes) {
        String unit;
        String number;
        double value;
        if(bytes / (1024 * 1024) > 0) {
            unit = " Mb";
            value = ((double) (bytes / 1024)) / 1024;
        } else if(bytes / 1024 > 0) {
            unit = " Kb";
            value = ((double) (bytes)) / 1024;
        } else {
            return bytes + " b";
        }
        value = ((double) ((int) (value * 10))) / 10;
        number = Double.toString(value);
        return number + unit;
    }
    public final boolean isPageAvailable(int page) {
        if(page == 0) return true;
        Long freeSpace;
        long free;
        // Row 0 is always available; a root row is disabled only when its free space is known (≥
        // 0) and smaller than the total size, e.g. 4 MB free against 10 MB needed.
        if((free = (freeSpace = (Long) freeSpaces.elementAt(page - 1)).longValue()) >= 0 && free < AppConfig.totalSize) {
            return false;
        } else {
            return true;
        }
    }
}
