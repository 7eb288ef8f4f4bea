/*
 * Reuses the app's shared cursor view to show a text under a title label, with a menu bar below.
 * Keys go straight to that view. The static show() does the layout and is also called by other
 * screens with their own title, bottom edge and document.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.Label;
import app.widget.MenuBar;
import app.widget.Widget;

// Message box: the title set by SaveManager.setMessageTitle, the text set by
// SaveManager.setMessageText (or the prepared text of SaveManager.setPreparedMessage),
// and the commands of its ribs (Done, Retry, Cancel).
public final class MessageScreen extends Widget implements Node {
    public final boolean onKey(int keyCode, int action) {
        return app.cursor.onKey(keyCode, action);
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        return app.cursor.onKeyRepeat(keyCode, action);
    }

    public MessageScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);
        this.app = app;
        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        Theme.applyListStyle(toolbar);
        titleLabel = new Label(this, 0, 0, width, 10, "");
        Theme.applyHintStyle(titleLabel);
    }

    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, toolbar);
    }

    public final void activate() {
        // A null title or text is shown as empty.
        String title = SaveManager.getMessageTitle();
        titleLabel.setText(title == null ? "" : title);
        MenuState content = SaveManager.getPreparedMessage();
        // When no prepared message is flagged, a one-item document is rebuilt from the plain text;
        // it is reused across activations.
        if (!SaveManager.isMessagePrepared()) {
            if (message == null) message = new MenuState();
            message.clear();
            String text = SaveManager.getMessageText();
            message.addItem(text == null ? "" : text, (byte) 0, false, false, 0, false, false, true, false, null, true);
            content = message;
        }
        show(app, this, titleLabel, getHeight() - toolbar.getBarHeight(), content, toolbar);
    }

    // Shows the text in the shared reader view, from below the title down to bottom
    static void show(MainScreen app, Widget screen, Label title, int bottom, MenuState text, MenuBar toolbar) {
        // The old document is detached before moving the view, and the new one is attached last.
        app.cursor.setDocument(null);
        app.cursor.setParent(screen);
        // The view fills the space from the title's bottom to bottom, e.g. a title at 0 with
        // height 20 and a bottom of 300 gives a height of 280.
        app.cursor.setBounds(0, title.getY() + title.getHeight(), screen.getWidth(), bottom - title.getY() - title.getHeight());
        app.cursor.setListener(null);
        app.cursor.setDocument(text);
        toolbar.layout();
        screen.setVisible(true);
        screen.repaint();
    }

    public final boolean accepts(Command2 command) {
        // Every command closes the box and frees the shared view for the next screen.
        setVisible(false);
        app.cursor.setDocument(null);
        return true;
    }

    private MainScreen app;
    private MenuBar toolbar;
    private Label titleLabel;
    private MenuState message;
}
