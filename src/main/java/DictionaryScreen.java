/*
 * Lets the user pick downloadable dictionaries in two stages kept in state. In state 0 two
 * candidate bars choose a source and a target language; both are filled from entryIndex, which
 * activate builds from the CatalogLoader entries, and loadSubList refills the target bar whenever
 * the source changes. An unhandled command in state 0 switches to state 1, which filters the
 * entries for the chosen pair into selectedEntries and shows them in listView. Command 41 in state
 * 1 opens the selected entry's url. Key events go to the focused bar in state 0 and to listView in
 * state 1, and the shared app.cursor shows a hint in whichever panel is visible.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import app.ui.Command2;
import app.ui.Node;
import app.widget.Button;
import app.widget.CandidateBar;
import app.widget.IoUtil;
import app.widget.Label;
import app.widget.ListListener;
import app.widget.MenuBar;
import app.widget.Widget;

// Select languages to download (choice: from, to)
public final class DictionaryScreen extends Widget implements ListListener, Node, PageFilter {
    private MainScreen app;
    private MenuBar titleBar;
    private Label titleLabel;

    private Widget itemsPanel;
    private Widget listPanel;
    private Vector entries;
    /**
     * Rows of listView in state 1, in display order, so list index i maps to element i; emptied on
     * each activation.
     */
    private Vector selectedEntries = new Vector(5);
    private PagedTextView listView;

    // Source language => (target language => this screen)
    private Hashtable entryIndex;
    private MenuState hintBox;
    /**
     * Index 0 is the source bar and index 1 the target bar; choiceTexts and choiceKeys hold
     * parallel vectors, so a bar's selected index also picks the Language in choiceKeys.
     */
    private CandidateBar[] choices = new CandidateBar[2];
    private Button[] labels = new Button[2];
    private Vector[] choiceTexts = new Vector[2];
    private Vector[] choiceKeys = new Vector[2];
    /**
     * Which bar receives left/right keys; it wraps in both directions.
     */
    private int focusIndex;
    private int state; // 0 -picker, 1 - list

    public final boolean onKey(int keyCode, int type) {
        if(state == 0) {
            if(type == 6) {
                // Focus next choice
                focusIndex++;
                // With two bars, moving forward from 1 gives 2, which wraps to 0.
                if(focusIndex >= choices.length) focusIndex = 0;
                refreshChoices();
                repaint();
                return false;
            } else if(type == 1) {
                // Focus previous choice
                focusIndex--;
                if(focusIndex < 0) focusIndex = choices.length - 1;
                refreshChoices();
                repaint();
                return false;
            } else if(type == 5 || type == 2) {
                // Move cursor left/right
                if(choices[focusIndex].onKey(keyCode, type)) {
                    return true;
                } else {
                    if(focusIndex == 0) {
                        loadSubList();
                        choices[1].repaint();
                    }
                    return false;
                }
            } else {
                // Unknown key
                return true;
            }
        } else {
            return listView.onKey(keyCode, type);
        }
    }
    public final boolean onKeyRepeat(int keyCode, int type) {
        // Repeats act as fresh presses, so holding a key keeps cycling focus or moving within a
        // bar.
        return onKey(keyCode, type);
    }
    public final boolean onKeyUp(int keyCode, int type) {
        if(state == 0) {
            if(type == 5 || type == 2) {
                return choices[focusIndex].onKeyUp(keyCode, type);
            } else {
                return true;
            }
        } else {
            return listView.onKeyUp(keyCode, type);
        }
    }

    public DictionaryScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        this.setVisible(false);
        this.app = app;

        titleBar = new MenuBar(this, 36);
        titleBar.setListener(app);
        titleBar.setBackgroundColor((byte) -2);
        Theme.applyListStyle(titleBar);

        titleLabel = new Label(this, 0, 0, this.getWidth(), 10, Localization.getString("shdd.dictionaries"));
        Theme.applyHintStyle(titleLabel);
        hintBox = new MenuState();

        itemsPanel = new Widget(this);
        listPanel = new Widget(this);
        itemsPanel.setVisible(false);
        listPanel.setVisible(false);

        // Init list view
        int listHeight = this.getHeight() - titleBar.getBarHeight() - (titleLabel.getHeight() * 3);
        listView = new PagedTextView(listPanel, 0, titleLabel.getHeight() * 3, this.getWidth(), listHeight, this, 0, 0);
        listView.disableCenterSelection(false);
        listView.setListener(this);
        Theme.applyFormStyle(listView);

        // Create item widgets
        focusIndex = 0;
        for(int i = 0; i < choices.length; i++) {
            // Positions here are provisional, 80 px apart; activate places each label and bar
            // again below the hint text.
            labels[i] = new Button(itemsPanel, 10, 10 + i * 80, this.getWidth() - 20, 10, "");
            choices[i] = new CandidateBar(itemsPanel, 10, 40 + i * 80, this.getWidth() - 20, 10, 2);
            
            Theme.applyPlainButtonStyle(labels[i]);
            Theme.applyBoxStyle(choices[i], i == focusIndex, true);
        }
        labels[0].setText(Localization.getString("shdd.directions.from"));
        labels[1].setText(Localization.getString("shdd.directions.to"));
    }
    
    public final void attachCommand(Command2 command) {
        MenuEntry entry = (MenuEntry) command;
        // Command 50 is never shown on the bar; activate issues it when no catalog state exists,
        // and accepts then only hides the screen.
        if(entry.getId() != 50) MenuEntry.attach(entry, titleBar);
    }
    public final void activate() {
        setCurrentScreen(null);

        state = 0;
        selectedEntries.removeAllElements();

        MenuEntry ok = (MenuEntry) app.findCommand(41);
        MenuEntry back = (MenuEntry) app.findCommand(15);
        MenuEntry download = (MenuEntry) app.findCommand(21);

        // All three are detached first, then back and download are reattached in that order, so
        // entries left by state 1 do not pile up; ok stays off because it only acts in state 1.
        MenuEntry.detach(ok, titleBar);
        MenuEntry.detach(back, titleBar);
        MenuEntry.detach(download, titleBar);
        MenuEntry.attach(back, titleBar);
        MenuEntry.attach(download, titleBar);

        hintBox.clear();
        hintBox.addItem(Localization.getString("IDS_SELECT_PRODUCT_FOR_DOWNLOAD"), (byte) 0, false, false, 0, true, false, false, false, null, true);
		// The cursor is first given two label heights so that getTotalHeight can measure the hint,
		// then it is resized to exactly that height.
		app.cursor.setDocument(null);
        app.cursor.setParent(itemsPanel);
        app.cursor.setBounds(0, titleLabel.getHeight(), this.getWidth(), titleLabel.getHeight() << 1);
        app.cursor.setListener(null);
        app.cursor.setDocument(hintBox);
        int preferredHeight = app.cursor.getTotalHeight();
        app.cursor.setBounds(0, titleLabel.getHeight(), this.getWidth(), preferredHeight);
        
        // Side margin is one thirtieth of the screen, e.g. 8 px on a 240 px screen.
        int left = SlovoEd.screenWidth / 30;
        int labelHeight = labels[0].getHeight();
        int choiceHeight = choices[0].getHeight();
        int top = app.cursor.getY() + app.cursor.getHeight();
        // Row pitch is one bar plus 1.2 labels; with a 20 px label and a 30 px bar, step = 30 + 24
        // = 54, and each bar sits its label height plus 2 px below its label.
        int step = choiceHeight + (int)((labelHeight * 1.2));
        for(int i = 0; i < labels.length; i++) {
            labels[i].setBounds(left, top + (i * step), width - (left * 2), labelHeight);
            choices[i].setBounds(left, top + labelHeight + 2 + (i * step), width - (left * 2), choiceHeight);
        }
        
        focusIndex = 0;
        refreshChoices();

        itemsPanel.setVisible(true);
        listPanel.setVisible(false);

        // Load dictionary list
        try {
            // With no catalog state, command 50 hides this screen and the rest of activation is
            // skipped.
            if(CatalogLoader.loadState() == null) {
                app.executeCommandId(50);
                return;
            }

            entries = CatalogLoader.loadState().entries;
        } catch(OutOfMemoryError e) {
            // Running out of memory while loading the catalog shows an error through SaveManager
            // and closes via command 16.
            SaveManager.setMessageTitle(Localization.getString("shdd.error")); // Title
            SaveManager.setMessageText(Localization.getString("shdd.out_of_memory")); // Message
            app.executeCommandId(16);
            return;
        }
        // Fewer than two entries is treated as nothing to offer, and command 15 leaves the screen.
        if(entries != null && entries.size() >= 2) {
            entryIndex = new Hashtable();
            for(int i = entries.size() - 1; i >= 0; i--) {
                UpdateEntry entry = (UpdateEntry) entries.elementAt(i);
                // Entries whose productId equals the app's own code are left out of the picker.
                if(entry.productId == AppConfig.appCode) continue;
                if(entry.direction != null) {
                    Hashtable targets;
                    if((targets = (Hashtable) entryIndex.get(entry.direction.getFrom())) == null) {
                        targets = new Hashtable();
                        entryIndex.put(entry.direction.getFrom(), targets);
                    }
                    // The value is only a placeholder, because a Hashtable cannot store null, so
                    // each inner table works as a set of target languages.
                    targets.put(entry.direction.getTo(), this);
                }
                if(entry.secondDirection != null) {
                    Hashtable targets;
                    if((targets = (Hashtable) entryIndex.get(entry.secondDirection.getFrom())) == null) {
                        targets = new Hashtable();
                        entryIndex.put(entry.secondDirection.getFrom(), targets);
                    }
                    targets.put(entry.secondDirection.getTo(), this);
                }
            }

            // Create first list
            choiceTexts[0] = new Vector(5, 5);
            choiceKeys[0] = new Vector(5, 5);
            Enumeration keys = entryIndex.keys();
            while(keys.hasMoreElements()) {
                Language language = (Language) keys.nextElement();
                // Inserting at 0 keeps texts and keys at the same index, which is what lets a bar
                // index be turned back into a Language.
                choiceTexts[0].insertElementAt(language.getTranslatedName(), 0);
                choiceKeys[0].insertElementAt(language, 0);
            }
            choices[0].setCandidates(choiceTexts[0]);

            // Create second list
            loadSubList();

            titleBar.layout();
            this.setVisible(true);
            this.repaint();
        } else {
            app.executeCommandId(15);
        }
    }

    private void loadSubList() {
        // If the selected source has no targets, the method returns and the target bar keeps its
        // previous candidates.
        Language from = (Language) choiceKeys[0].elementAt(choices[0].getSelectedIndex());
        Hashtable dests;
        if((dests = (Hashtable) entryIndex.get(from)) == null) return;

        choiceTexts[1] = new Vector(5, 5);
        choiceKeys[1] = new Vector(5, 5);
        Enumeration keys = dests.keys();
        while(keys.hasMoreElements()) {
            Language language = (Language) keys.nextElement();
            choiceTexts[1].insertElementAt(language.getTranslatedName(), 0);
            choiceKeys[1].insertElementAt(language, 0);
        }
        choices[1].setCandidates(choiceTexts[1]);
    }
    public final boolean accepts(Command2 command) {
        int itemId = command.getId();
        // The command issued when the catalog is missing; the screen only hides.
        if(itemId == 50) {
            this.setVisible(false);
            return true;
        } else if (itemId == 16 || itemId == 15) {
        	if (entries!= null) 
       			entries.removeAllElements();
        	selectedEntries.removeAllElements();
        	entryIndex = null;
        	listView.setRange(0, 0);
            this.setVisible(false);
            return true;
        } else if(state == 1 && itemId == 41) {
            // Open browser
            UpdateEntry entry = (UpdateEntry) selectedEntries.elementAt(listView.getSelectedIndex());
            
            try {
                MIDlet midlet = (MIDlet) app.getApp();
                midlet.platformRequest(IoUtil.urlEncode(entry.url));
                return true;
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
                return false;
            } catch (SecurityException ex) {
                ex.printStackTrace();
                return false;
            }
        } else if(itemId == 41) {
            return false;
        } else if(state == 0) {
            state = 1;

            hintBox.clear();
            hintBox.addItem(Localization.getString("IDS_DOWNLOADABLE_DICTIONARIES"), (byte) 0, false, false, 0, true, false, false, false, null, true);
		    app.cursor.setDocument(null);
            app.cursor.setParent(listPanel);
            app.cursor.setBounds(0, titleLabel.getHeight(), this.getWidth(), titleLabel.getHeight() << 1);
            app.cursor.setListener(null);
            app.cursor.setDocument(hintBox);
            int preferredHeight = app.cursor.getTotalHeight();
            app.cursor.setBounds(0, titleLabel.getHeight(), this.getWidth(), preferredHeight);

            // Adjust list location/size
            int listHeight = this.getHeight() - titleBar.getBarHeight();
            listHeight -= (app.cursor.getY() + app.cursor.getHeight());
            listView.setBounds(0, app.cursor.getY() + app.cursor.getHeight(), this.getWidth(), listHeight);

            MenuEntry ok = (MenuEntry) app.findCommand(41);
            MenuEntry back = (MenuEntry) app.findCommand(15);
            MenuEntry download = (MenuEntry) app.findCommand(21);

            MenuEntry.detach(ok, titleBar);
            MenuEntry.detach(back, titleBar);
            MenuEntry.detach(download, titleBar);
            MenuEntry.attach(ok, titleBar);
            MenuEntry.attach(back, titleBar);

            // Select downloads applicable for pair
            Language from, to;
            from = (Language) choiceKeys[0].elementAt(choices[0].getSelectedIndex());
            to = (Language) choiceKeys[1].elementAt(choices[1].getSelectedIndex());
            LangPair pair = new LangPair(from, to);
            Vector matchTo = new Vector(10), matchFrom = new Vector(10);
            Vector matchFromFrom = new Vector(10);
            Vector matchToTo = new Vector(10);
            // Entries are grouped by relevance: first a direction matching the pair, then the
            // same-language source and same-language target cases, and otherwise a matching
            // secondDirection.
            for(int i = entries.size() - 1; i >= 0; i--) {
                UpdateEntry entry = (UpdateEntry) entries.elementAt(i);
                // An entry with no first direction is skipped even if it has a secondDirection.
                if(entry.productId == AppConfig.appCode || entry.direction == null) continue;
                if((entry.direction.matches(pair))) {
                    insertSorted(matchTo, entry);
                } else if(entry.direction.getFrom().sameAs(pair.getFrom()) && 
                        entry.direction.getTo().sameAs(pair.getFrom())) {
                    insertSorted(matchFromFrom, entry);
                } else if(entry.direction.getFrom().sameAs(pair.getTo()) && 
                        entry.direction.getTo().sameAs(pair.getTo())) {
                    insertSorted(matchToTo, entry);
                } else {
                    if(entry.secondDirection != null) {
                        if((!entry.secondDirection.matches(pair))) continue;
                        insertSorted(matchFrom, entry);
                    }
                }
            }
            // The groups are appended in the order matchTo, matchFrom, matchFromFrom, matchToTo,
            // each already sorted by name.
            for(int i = 0; i < matchTo.size(); i++) {
                selectedEntries.addElement(matchTo.elementAt(i));
            }
            for(int i = 0; i < matchFrom.size(); i++) {
                selectedEntries.addElement(matchFrom.elementAt(i));
            }
            for(int i = 0; i < matchFromFrom.size(); i++) {
                selectedEntries.addElement(matchFromFrom.elementAt(i));
            }
            for(int i = 0; i < matchToTo.size(); i++) {
                selectedEntries.addElement(matchToTo.elementAt(i));
            }
            // The range end is the last index, so with no matches it becomes (0, -1).
            listView.setRange(0, selectedEntries.size() - 1);
            listView.setSelectedIndex(0);

            itemsPanel.setVisible(false);
            listPanel.setVisible(true);
            listPanel.repaint();

            // Returning false keeps the screen open in its new list state, unlike the branches
            // that hide and return true.
            return false;
        } else {
            this.setVisible(false);
            return true;
        }
    }

    /**
     * Scans from the end and inserts after the first element whose trimmed name in the current
     * locale sorts before the new one; inserting "B" into [A, C] compares with C, then A, and
     * lands at index 1. A name equal to an existing one goes in front of it. String.compareTo
     * orders by character code, so upper case sorts before lower case.
     */
    private static void insertSorted(Vector vector, UpdateEntry entry) {
        if(vector.size() > 0) {
            String locale= Localization.getLocale().getName();
            String text = entry.getText(locale).trim();
            for(int j = vector.size() - 1; j >= 0; j--) {
                if(text.compareTo(
                        ((UpdateEntry) vector.elementAt(j)).getText(locale).trim()) > 0) {
                    vector.insertElementAt(entry, j + 1);
                    return;
                } else if(j == 0) {
                    vector.insertElementAt(entry, j);
                    return;
                }
            }
        }
        // Empty list
        vector.addElement(entry);
    }

    /**
     * Row text is the entry's trimmed localized name followed by its formatted size in
     * parentheses.
     */
    public final String getItemText(int index) {
        UpdateEntry entry = (UpdateEntry) selectedEntries.elementAt(index);

        // Name of dictionary
        String locale = Localization.getLocale().getName();
        String result = entry.getText(locale).trim();
        // Size
        result += " (" + CatalogLoader.formatSize(entry.size) + ")";
        
        return result;
    }
    /**
     * Every row of the dictionary list can be chosen.
     */
    public final boolean isPageAvailable(int page) {
        return true;
    }

    public final void onItemSelected(int index) {
    }
    public final void onConfirm() {
        // Confirming a row runs command 41, which in state 1 opens that entry's url.
        app.executeCommand(app.findCommand(41));
    }

    private void refreshChoices() {
        for(int i = 0; i < choices.length; i++) {
            // Only the bar at focusIndex gets the focused style.
            Theme.applyBoxStyle(choices[i], i == focusIndex, false);
        }
    }
}
