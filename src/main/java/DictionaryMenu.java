/*
 * Shows a list of language directions to choose from: the saved language pair, its reversed pair
 * when the engine's dictionary has a parent, and possibly an "other dictionary" row. The list view
 * reads each row's text from getItemText, and all key input is forwarded to it. activate must run
 * before the menu is shown, because it recomputes both pairs and the row range. onConfirm asks the
 * app to run command 21, and accepts then either keeps the current pair, saves the reversed one,
 * or hands off to command 16.
 */
import app.codec.SpellDictionary;
import app.ui.Command2;
import app.ui.Node;
import app.widget.Label;
import app.widget.ListListener;
import app.widget.ListModel;
import app.widget.ListView;
import app.widget.MenuBar;
import app.widget.Widget;

public final class DictionaryMenu extends Widget implements ListModel,
    ListListener, Node {
    /**
     * Each of the three key callbacks returns the list view's own result unchanged.
     */
    public final boolean onKey(int keyCode, int action) {
        return list.onKey(keyCode, action);
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        return list.onKeyRepeat(keyCode, action);
    }

    public final boolean onKeyUp(int keyCode, int action) {
        return list.onKeyUp(keyCode, action);
    }

    public DictionaryMenu(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);

        this.app = app;

        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        toolbar.setPriority((byte) -2);
        Theme.applyListStyle(toolbar);
        Label titleLabel = new Label(this, 0, 0, getWidth(), 10,
                Localization.getString("shdd.directions"));
        Theme.applyHintStyle(titleLabel);
        // The list takes all the height between the bottom of the title label and the top of the
        // toolbar's bar.
        int listHeight = getHeight() - toolbar.getBarHeight() - titleLabel.getY() - titleLabel.getHeight();
        list = new ListView(this, 0, titleLabel.getY() + titleLabel.getHeight(), getWidth(), listHeight, this, 0, 0);
        list.setListener(this);
        Theme.applyFormStyle(list);
    }

    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, toolbar);
    }

    public final void activate() {
        SpellDictionary spellDictionary = app.getApp().getEngine();

        // cur is re-read from the saved settings each time. other is non-null only when the engine
        // has a parent, and then it is cur reversed.
        cur = SaveManager.getLanguage();
        other = null;
        if (spellDictionary.getParent() != null) {
            other = cur.reversed();
        }

        // release builds with several volumes get an extra "other dictionary" row
        if (app.getApp().isFeatureEnabled() && SaveManager.getCatalogSize() > 1) {
            // The second argument is the last row index, so with other set this gives rows 0..2:
            // cur, the reversed pair, and the "other dictionary" row. Without the feature flag and
            // with no parent, the range is 0..0 and only cur is listed.
            list.setRange(0, other == null ? 1 : 2);
        } else {
            list.setRange(0, other == null ? 0 : 1);
        }
        list.setSelectedIndex(0);
        toolbar.layout();
        setVisible(true);
        repaint();
    }

    public final boolean accepts(Command2 command) {
        // Row 0 keeps the current pair and hides the menu. Row 1 saves the reversed pair, but only
        // when one exists. Any remaining row is the "other dictionary" row (index 1 when other is
        // null, 2 otherwise); it runs command 16 and returns false without hiding the menu.
        if (command.getId() == 21) {
            int selected;
            if ((selected = list.getSelectedIndex()) == 0) {
                setVisible(false);
                return true;
            }
            if (selected == 1 && other != null) {
                SaveManager.setLanguage(other);
                setVisible(false);
                return true;
            }
            app.executeCommandId(16);
            return false;
        }
        // Every command other than 21 just hides the menu.
        setVisible(false);
        return true;
    }

    public final String getItemText(int index) {
        switch (index) {
        case 0:
            return cur.rawTag();

        case 1:
            if (other != null) {
                return other.rawTag();
            }
            break;
        }
        // Reached for index 1 when there is no reversed pair, and for index 2 or above.
        return Localization.getString("IDS_OTHER_DICTIONARY");
    }

    public final void onItemSelected(int index) {
    }

    /**
     * Confirming a row goes through the app's command 21 rather than acting here, so accepts
     * receives it.
     */
    public final void onConfirm() {
        app.executeCommand(app.findCommand(21));
    }

    private MainScreen app;
    private MenuBar toolbar;
    private LangPair cur;
    private LangPair other;
    private ListView list;
}
