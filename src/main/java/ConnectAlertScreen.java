/*
 * Shows one localized notice above a menu bar and hides as soon as any command reaches it. The
 * constructor wires the bar to the main screen. activate puts the notice into a MenuState and
 * lends it to the main screen's shared cursor view. accepts takes that document back and hides the
 * screen.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.MenuBar;
import app.widget.Widget;

// Warn of additional online connection for downloading
public final class ConnectAlertScreen extends Widget implements Node {
    private MainScreen app;
    private MenuBar titleBar;
    private MenuState infoBox;

    /**
     * Every key event returns true without doing anything, and the repeat and release handlers
     * below do the same.
     */
    public final boolean onKey(int keyCode, int type) {
        return true;
    }
    public final boolean onKeyRepeat(int keyCode, int type) {
        return true;
    }
    public final boolean onKeyUp(int keyCode, int type) {
        return true;
    }

    public ConnectAlertScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        this.setVisible(false);
        this.app = app;
        
        titleBar = new MenuBar(this, 36);
        titleBar.setListener(app);
        titleBar.setBackgroundColor((byte) -2);
        Theme.applyListStyle(titleBar);
    }
    
    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, titleBar);
    }
    public final void activate() {
    	// The MenuState is created on first activation and cleared on each later one, so the
    	// notice never appears twice.
    	if(infoBox == null) infoBox = new MenuState();
        infoBox.clear();
        infoBox.addItem(Localization.getString("shdd.connectAttention"), (byte) 0, false, false, 0, false, false, true, false, null, true);
		// The shared cursor view is detached from whatever document it held before it is
		// reparented and resized, then given the notice.
		app.cursor.setDocument(null);
        app.cursor.setParent(this);
        app.cursor.setBounds(0, 0, this.getWidth(), this.getHeight() - titleBar.getBarHeight());
        app.cursor.setListener(null);
        app.cursor.setDocument(infoBox);

        titleBar.layout();
        this.setVisible(true);
        this.repaint();
    }
    public final boolean accepts(Command2 command) {
		// Detaching the document here leaves the shared cursor free for the next screen that
		// borrows it.
		app.cursor.setDocument(null);
        this.setVisible(false);
        return true;
    }
}
