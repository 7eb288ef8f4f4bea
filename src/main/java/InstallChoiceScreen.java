/*
 * A two-row list under an info message, both placed in the app's shared cursor view above a menu
 * bar. The starting selection comes from SaveManager. Command 5 acts on the current row, and any
 * other command saves the row and closes the screen.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.SoftKeys;
import app.widget.ListListener;
import app.widget.MenuBar;
import app.widget.Widget;

// Two-item choice; the selection is stored as the save slot
public final class InstallChoiceScreen extends Widget implements ListListener, Node, PageFilter {
    private String overCompMessage = Localization.getString("shdd.overComp");
    private String overAirMessage = Localization.getString("shdd.overAir");

    private MainScreen app;
    private MenuBar titleBar;
    private MenuState infoBox;
    private PagedTextView listView;

    public final boolean onKey(int keyCode, int type) {
        // Without key codes or touch, any key runs command 40 instead of moving in the list.
        if(SoftKeys.hasKeyCodes() || SoftKeys.hasTouch())  {
            return listView.onKey(keyCode, type);
        } else {
            app.executeCommandId(40);
            return true;
        }
    }
    public final boolean onKeyRepeat(int keyCode, int type) {
        return listView.onKeyRepeat(keyCode, type);
    }
    public final boolean onKeyUp(int keyCode, int type) {
        return listView.onKeyUp(keyCode, type);
    }

    public InstallChoiceScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        this.setVisible(false);
        this.app = app;

        titleBar = new MenuBar(this, 36);
        titleBar.setListener(app);
        titleBar.setBackgroundColor((byte) -2);
        Theme.applyListStyle(titleBar);

        // Init list view
        int listHeight = this.getHeight() - titleBar.getBarHeight();
        // Placed at the top for now; activate() moves it below the message.
        listView = new PagedTextView(this, 0, 0, this.getWidth(), listHeight, this, 0,0);
    }
    
    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, titleBar);
    }
    public final void activate() {
        // The range 0..1 matches the two cases that getItemText answers.
        listView.setRange(0, 1);

        if(infoBox == null) infoBox = new MenuState();
        infoBox.clear();
        infoBox.addItem(Localization.getString("shdd.choosePrcLoc"), (byte) 0, false, false, 0, false, false, true, false, null, true);
		// The document is detached before the view is reparented and resized, then attached last,
		// in the same order as MessageScreen.show.
		app.cursor.setDocument(null);
        app.cursor.setParent(this);
        app.cursor.setBounds(0, 0, this.getWidth(), this.getHeight() - titleBar.getBarHeight());
        app.cursor.setListener(null);
        app.cursor.setDocument(infoBox);

        int listY = app.cursor.getY() + app.cursor.getTotalHeight();
        // The list starts under the message plus 5% of the screen height, e.g. 16 px on a 320 px
        // screen.
        listY += (int) (this.getHeight() * 0.05);

        listView.setBounds(0, listY, this.getWidth(), this.getHeight() - listY - titleBar.getBarHeight());
        listView.setListener(this);
        Theme.applyFormStyle(listView);

        listView.setSelectedIndex(SaveManager.getSlot());

        titleBar.layout();
        this.setVisible(true);
        this.repaint();
    }
    public final boolean accepts(Command2 command) {
        // Row 0 runs command 16 and row 1 runs command 17; the screen stays visible and the
        // command is consumed.
        if(command.getId() == 5) {
			switch(listView.getSelectedIndex()) {
                case 0:
                    app.executeCommandId(16);
                    break;
                case 1:
                    app.executeCommandId(17);
                    break;
            }
        } else {
			// For any other command the shared view is released and the selection is kept as the
			// slot before hiding.
			app.cursor.setDocument(null);
            SaveManager.setSlot(listView.getSelectedIndex());
            this.setVisible(false);
            return true;
        }
        return false;
    }

    public final String getItemText(int index) {
		switch (index){		
			case 0:	return overCompMessage;	
			case 1:	return overAirMessage;			
			// Rows outside 0..1 have no text.
			default: return null;
		}
	}
    
    public final boolean isPageAvailable(int page) {
        return true;
    }

    public final void onItemSelected(int index) {
    }
    public final void onConfirm() {
        // Confirming a row goes through command 5 and so through accepts().
        app.executeCommand(app.findCommand(5));
    }
}
