/*
 * Builds the help page each time it is opened. activate picks the engine dictionary matching the
 * saved language pair, chooses an info or about wording by entry count, and fills a help template
 * with localized menu names. The result becomes a single item in a MenuState document. That
 * document is loaded into the app's shared cursor view, which is re-parented to this screen and
 * sized to fit under the help label. Key input goes to that same shared cursor. Any command hides
 * the screen and detaches the document from the cursor.
 */
import app.codec.SpellDictionary;
import app.ui.Command2;
import app.ui.Node;
import app.widget.Label;
import app.widget.MenuBar;
import app.widget.Widget;

public final class HelpScreen extends Widget implements Node, LinkListener {
    /**
     * The cursor belongs to the app rather than to this screen. It shows the help text only while
     * activate has attached helpContent and accepts has not yet cleared it.
     */
    public final boolean onKey(int keyCode, int action) {
        return app.cursor.onKey(keyCode, action);
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        return app.cursor.onKeyRepeat(keyCode, action);
    }

    public final boolean onKeyUp(int keyCode, int action) {
        return app.cursor.onKeyUp(keyCode, action);
    }

    public HelpScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);
        this.app = app;
        dictionary = app.getApp().getEngine();
        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        toolbar.setPriority((byte) -2);
        Theme.applyListStyle(toolbar);
    }

    public final void attachCommand(Command2 command) {
        if (command instanceof MenuEntry) {
            MenuEntry.attach((MenuEntry) command, toolbar);
        }
    }

    public final void activate() {
        // The label and document are created on the first activation only and reused afterwards.
        // Because of that, helpContent is cleared before each refill.
        if (helpLabel == null) {
            helpLabel = new Label(this, 0, 0, width, 10,
                                  Localization.getString("shdd.help"));
            Theme.applyHintStyle(helpLabel);
            helpContent = new MenuState();
        }
        // The engine is fetched again on every activation rather than relying on the value stored
        // by the constructor.
        dictionary = app.getApp().getEngine();
        int from = dictionary.getDictionary().getFromCode();
        int to = dictionary.getDictionary().getToCode();
        LangPair pair = new LangPair(from, to);

        // When the saved pair differs from the engine dictionary's own from/to codes, the parent
        // dictionary is used instead. The cast assumes that parent is a SpellDictionary.
        if (!SaveManager.getLanguage().equals(pair)) {
            dictionary = (SpellDictionary) dictionary.getParent();
        }
        String aboutDict;
        String aboutApp;

        // A dictionary with entries gets the "info" wording, and an empty one gets the "about"
        // wording. The chosen text fills one slot of the help template.
        if (dictionary.countEntries() > 0) {
            aboutDict = Localization.getString("shdd.info");
        } else {
            aboutDict = Localization.getString("shdd.about");
        }
        String dir = Localization.getString("shdd.help.change.direction");

        dir = Localization.formatString(dir,
                                        new String[] {
                                        Localization.getString("shdd.directions") });
        // When the feature is disabled and there is no parent dictionary, the change-direction
        // sentence becomes empty. Its template slot then shows nothing.
        if (!app.getApp().isFeatureEnabled() &&
            dictionary.getParent() == null) {
            dir = "";
        }
        aboutApp = Localization.getString("shdd.help1.text");
        // The nine arguments are passed positionally. Reordering them changes which menu name
        // lands in which placeholder of the help text.
        aboutApp = Localization.formatString(aboutApp,
                                             new String[] {
                                             Localization.getString("shdd.translate"), dir,
                                             Localization.getString("shdd.history"),
                                             Localization.getString("shdd.settings"),
                                             Localization.getString("shdd.registration"),
                                             Localization.getString("IDS_MENU_CHECK_UPDATES"),
                                             aboutDict, Localization.getString("shdd.help"),
                                             Localization.getString("shdd.exit") });
        helpContent.clear();
        helpContent.addItem(aboutApp, (byte) 0, false, false, 0, false, false, false, false, null, true);
        // The old document is detached before the cursor is moved and resized. The new document is
        // set only after the listener is in place.
        app.cursor.setDocument(null);
        app.cursor.setParent(this);
        app.cursor.setBounds(0, helpLabel.getY() + helpLabel.getHeight(), getWidth(),
                             getHeight() - toolbar.getBarHeight() - helpLabel.getY() -
                             helpLabel.getHeight());
        app.cursor.setListener(this);
        app.cursor.setDocument(helpContent);
        toolbar.layout();
        setVisible(true);
        repaint();
    }

    /**
     * Every command closes help and releases the shared cursor's document, so other screens get
     * the cursor back without this text.
     */
    public final boolean accepts(Command2 command) {
        setVisible(false);
        app.cursor.setDocument(null);
        return true;
    }

    /**
     * Both link callbacks ignore their input; the help text is only read.
     */
    public final void onLinkSelected(String address) {
    }

    public final void onFocusChanged(boolean focused, String address) {
    }

    private MainScreen app;
    private MenuBar toolbar;
    private Label helpLabel;
    private MenuState helpContent;
    private SpellDictionary dictionary;
}
