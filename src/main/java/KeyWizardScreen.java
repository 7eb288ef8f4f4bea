import app.ui.Command2;
import app.ui.Node;
import app.widget.SoftKeys;
import app.widget.Label;
import app.widget.MenuBar;
import app.widget.Widget;

// Menu key wizard: asks for the key under the left arrow, then for the key
// under the right arrow, stores both codes in SoftKeys (which refreshes the
// menus) and goes back: 17 to the search screen, 16 to the install screen.
public final class KeyWizardScreen extends Widget implements Node {
    // set by the search screen before it starts the wizard
    static boolean fromSearch;

    public final boolean onKey(int keyCode, int action) {
        if (step == 0) {
            leftKey = keyCode;
            step = 1;
            repaint();
        } else if (keyCode != leftKey) {
            SoftKeys.setKeys(leftKey, keyCode);
            app.executeCommandId(fromSearch ? 17 : 16);
        }
        return false;
    }

    public KeyWizardScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);
        this.app = app;
        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        Theme.applyListStyle(toolbar);
        titleLabel = new Label(this, 0, 0, width, 10, Localization.getString("Wizard"));
        Theme.applyHintStyle(titleLabel);
    }

    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, toolbar);
    }

    public final void activate() {
        step = 0;
        if (message == null) message = new MenuState();
        message.clear();
        message.addItem(Localization.getString("PLEASE_PUSH"), (byte) 0, false, false, 0, false, false, true, false, null, true);
        MessageScreen.show(app, this, titleLabel, arrowTop(), message, toolbar);
    }

    // Done is the key under the right arrow when the menus already know its code:
    // the codes are then known, else every key would start the wizard again
    public final boolean accepts(Command2 command) {
        if (command.getId() == 39) {
            SoftKeys.setKeys(step == 1 ? leftKey : SoftKeys.LEFT, SoftKeys.RIGHT);
            app.executeCommandId(fromSearch ? 17 : 16);
            return false;
        }
        fromSearch = false;
        setVisible(false);
        app.cursor.setDocument(null);
        return true;
    }

    // An arrow above the soft key asked for
    public final boolean paint() {
        int size = getWidth() / 8;
        int top = arrowTop();
        int x = (step == 0) ? size / 2 : getWidth() - size - size / 2;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, top, getWidth(), size);
        graphics.setColor(Theme.primaryColor);
        graphics.fillTriangle(x, top, x + size, top, x + size / 2, top + size);
        return true;
    }

    private int arrowTop() {
        return getHeight() - toolbar.getBarHeight() - getWidth() / 8;
    }

    private MainScreen app;
    private MenuBar toolbar;
    private Label titleLabel;
    private MenuState message;
    private int step;
    private int leftKey;
}
