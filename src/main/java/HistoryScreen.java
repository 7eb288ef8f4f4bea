/*
 * Lists recent lookups from RecentHistory, showing each row as its label followed by the language
 * tag in parentheses. Key input goes to the list view. Confirming a row runs command 3. For that
 * command, accepts stores the selected word, lookup mode 0 and the row's language pair in
 * SaveManager, then hides the screen.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.Label;
import app.widget.ListListener;
import app.widget.ListModel;
import app.widget.ListView;
import app.widget.MenuBar;
import app.widget.Widget;

public final class HistoryScreen extends Widget implements ListModel,
    ListListener, Node {
    public final boolean onKey(int keyCode, int action) {
        return historyList.onKey(keyCode, action);
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        return historyList.onKeyRepeat(keyCode, action);
    }

    public final boolean onKeyUp(int keyCode, int action) {
        return historyList.onKeyUp(keyCode, action);
    }

    public HistoryScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);

        this.app = app;

        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        toolbar.setPriority((byte) -2);
        Theme.applyListStyle(toolbar);
        Label titleLabel = new Label(this, 0, 0, getWidth(), 10,
                Localization.getString("shdd.history"));
        Theme.applyHintStyle(titleLabel);
        // The list fills the space between the title label and the toolbar bar.
        int listHeight = getHeight() - toolbar.getBarHeight() - titleLabel.getY() - titleLabel.getHeight();
        historyList = new ListView(this, 0, titleLabel.getY() + titleLabel.getHeight(), getWidth(), listHeight, this, 0, 0);
        historyList.setListener(this);
        Theme.applyFormStyle(historyList);
    }

    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, toolbar);
    }

    public final void activate() {
        // The range ends at the last index: three entries give rows 0..2, and empty history gives
        // 0..-1.
        historyList.setRange(0, RecentHistory.size() - 1);
        historyList.setSelectedIndex(0);
        toolbar.layout();
        setVisible(true);
        repaint();
    }

    public final boolean accepts(Command2 command) {
        if (command.getId() == 3) {
            // With empty history, command 3 returns false and the screen stays visible.
            if (RecentHistory.size() <= 0) {
                return false;
            }
            int index = historyList.getSelectedIndex();
            String label = RecentHistory.labelAt(index);
            LangPair pair = RecentHistory.langPairAt(index);

            // This stores the word text with lookup mode 0. The search screen instead stores an
            // entry index with mode 1.
            SaveManager.setLookupWord(label);
            SaveManager.setLookupMode(0);
            SaveManager.setFallbackLanguage(pair);
        }
        // Every command, including a handled command 3, ends by hiding the screen.
        setVisible(false);
        return true;
    }

    public final String getItemText(int index) {
        String label = RecentHistory.labelAt(index);

        // A label "cat" whose pair tag is T is shown as "cat (T)".
        label = label +
            " (" +
            RecentHistory.langPairAt(index).tag() +
            ")";
        return label;
    }

    public final void onItemSelected(int index) {
    }

    /**
     * Confirming a row goes through the app's command 3 so accepts does the saving.
     */
    public final void onConfirm() {
        app.executeCommand(app.findCommand(3));
    }

    private MainScreen app;
    private MenuBar toolbar;
    private ListView historyList;
}
