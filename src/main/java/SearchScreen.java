/*
 * Main search screen: a header logo and language label, an editable search field, an optional
 * on-screen keypad, and a list with one row per word in the current dictionary. Typing triggers
 * notifyChanged, which locates the prefix in the dictionary and selects that row; selecting a row
 * copies its word back into the field. activate must run before the screen is shown: it syncs the
 * saved language pair with the engine, rebuilds toolbar entries, restores the saved text and lays
 * out widgets. accepts saves the text and settings, plus the selected entry for command 3.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import app.codec.CodeException;
import app.codec.DictionaryException;
import app.codec.LookupException;
import app.codec.SpellDictionary;
import app.codec.TextCodec;
import app.ui.Command2;
import app.ui.Node;
import app.widget.SoftKeys;
import app.widget.Button;
import app.widget.ImageWidget;
import app.widget.InputListener;
import app.widget.Label;
import app.widget.ListListener;
import app.widget.ListModel;
import app.widget.ListView;
import app.widget.MenuBar;
import app.widget.KeypadPanel;
import app.widget.TextListener;
import app.widget.Widget;

public final class SearchScreen extends Widget implements InputListener,
    TextListener, ListModel, ListListener, Node, Runnable, CommandListener {
    public final boolean onKey(int keyCode, int action) {
        // On devices reporting neither key codes nor touch, any key runs command 40 at once.
        if (!SoftKeys.hasKeyCodes() && !SoftKeys.hasTouch()) {
            app.executeCommandId(40);
            return true;
        } else if (secretCode[codeIndex] == keyCode) {
            codeIndex++;
            if (codeIndex == secretCode.length) {
                codeIndex = 0;
                app.executeCommandId(40);
                return true;
            }
        } else {
            codeIndex = 0;
        }

        // A true result from the toolbar passes the key on to the keypad, and a true from the
        // keypad passes it to the list, whose result is returned.
        if (toolbar.onKey(keyCode, action)) {
            if (keypad.onKey(keyCode, action)) {
                return resultList.onKey(keyCode, action);
            }
        } else {
            // When the toolbar keeps the key and its selection state has changed, the field is
            // made editable only while the toolbar has no selection. autoVisible is never changed
            // in this class, so the update always happens.
            if (toolbar.hasSelection() != wasDisabled) {
                wasDisabled = toolbar.hasSelection();
                if (wasDisabled || autoVisible) {
                    searchField.setEditable(!wasDisabled);
                }
            }
        }
        return false;
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        // The same toolbar, keypad, list chain as onKey, without the key-sequence check.
        return toolbar.onKeyRepeat(keyCode, action) && keypad.onKeyRepeat(keyCode, action)
                && resultList.onKeyRepeat(keyCode, action);
    }

    public final boolean onKeyUp(int keyCode, int action) {
        return toolbar.onKeyUp(keyCode, action) && keypad.onKeyUp(keyCode, action)
            && resultList.onKeyUp(keyCode, action);
    }

    public SearchScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);
        this.app = app;
        dictionary = app.getApp().getEngine();

        headerImage = new ImageWidget(this);
        // If the configured logo fails to load, /logo.png is tried. If that fails too, only the
        // stack trace is printed.
        try {
            headerImage.loadImage(SlovoEd.headerLogo);
        } catch (IOException ex) {
            try {
                headerImage.loadImage("/logo.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        headerImage.setBounds((getWidth() - headerImage.getWidth()) / 2, 0,
                headerImage.getWidth(), headerImage.getHeight() + 4);
        langLabel = new Label(this, 0, 0, 0, 0, "");
        Theme.applyLabelStyle(langLabel);
        // The first width is 1.1 times the width of the sample text. activate recomputes it from
        // the real tag.
        int labelWidth = (int) (langLabel.getFont().getMetrics().stringWidth("Www-Www") * 1.1);

        langLabel.setBounds(width - labelWidth, 0,
                labelWidth, Math.max(headerImage.getHeight(), langLabel.getFont().getMetrics().getHeight()));
        // If a centered logo would overlap the label, it is moved to the left edge.
        if (headerImage.getX() + headerImage.getWidth() >= langLabel.getX()) {
            headerImage.setPosition(0, headerImage.getY());
        }

        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        toolbar.setPriority((byte) -2);
        Theme.applyListStyle(toolbar);

        // The field starts below whichever is taller, the logo or the label.
        int fieldY = Math.max(headerImage.getY() + headerImage.getHeight(),
                langLabel.getY() + langLabel.getHeight());
        searchField = new Button(this, 3, fieldY, getWidth() - 6, 28, "");
        // Code below reads inputBuffer as the text being searched.
        inputBuffer = searchField.getBuffer();
        searchField.setEditable(true);
        searchField.setListener((InputListener) this);
        Theme.applyButtonStyle(searchField);

        keypad = new KeypadPanel(this, 0, 0, getWidth(), 10);
        keypad.setPriority((byte)( -1));
        keypad.setInputField(searchField);
        keypad.setTextListener(this);
        Theme.applyKeypadStyle(keypad);
        // The keypad sits directly above the toolbar's bar.
        keypad.setBounds(keypad.getX(), getHeight()
                                   - toolbar.getBarHeight() - keypad.getPanelHeight(), keypad.getPanelWidth(),
                                   keypad.getPanelHeight());
        // These bounds are placeholders; activate sets the real position and size.
        resultList = new ListView(this, 0, 0, 10, 10, this, 0, 0);
        resultList.setListener((ListListener) this);
        Theme.applyFormStyle(resultList);
    }

    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, toolbar);
    }

    public final void activate() {
        // On the first activation, while settings are unmodified, the engine's own pair becomes
        // the saved language.
        if (!SaveManager.isModified()) {
            int from = dictionary.getDictionary().getFromCode();
            int to = dictionary.getDictionary().getToCode();
            LangPair pair = new LangPair(from, to);
            SaveManager.setLanguage(pair);
            SaveManager.setModified(true);
        }

        int from = dictionary.getDictionary().getFromCode();
        int to = dictionary.getDictionary().getToCode();
        LangPair pair = new LangPair(from, to);

        // If the saved pair differs from the engine's, the parent dictionary is used when one
        // exists. Otherwise the saved pair is overwritten, so the saved pair and the dictionary in
        // use agree.
        if (!SaveManager.getLanguage().equals(pair)) {
            if (dictionary.getParent() != null) {
                dictionary = (SpellDictionary) dictionary.getParent();
            } else {
                SaveManager.setLanguage(pair);
            }
        }
        // The last index is count-1, so every word in the dictionary has a row.
        resultList.setRange(0, dictionary.getDictionary().getCount() - 1);

        app.findCommand(12);

        // Command 47 is removed from the toolbar if it exists and is not added back here.
        MenuEntry otherDictsCmd = (MenuEntry) app.findCommand(47);
        if (otherDictsCmd != null) {
            MenuEntry.detach(otherDictsCmd, toolbar);
        }

        MenuEntry historyCmd = (MenuEntry) app.findCommand(37);
        // Each optional entry is detached first and attached again only when its condition holds.
        // History appears only if RecentHistory has entries.
        MenuEntry.detach(historyCmd, toolbar);
        if (RecentHistory.size() > 0) {
            MenuEntry.attach(historyCmd, toolbar);
        }
        MenuEntry infoCmd = (MenuEntry) app.findCommand(38);
        MenuEntry translateCmd = (MenuEntry) app.findCommand(3);
        translateCmd.item.keyCode= 49;
        MenuEntry aboutCmd = (MenuEntry) app.findCommand(1);
        MenuEntry.detach(infoCmd, toolbar);
        MenuEntry.detach(aboutCmd, toolbar);
        // A dictionary with entries shows the info command (38); an empty one shows the about
        // command (1).
        if (dictionary.countEntries() > 0) {
            MenuEntry.attach(infoCmd, toolbar);
        } else {
            MenuEntry.attach(aboutCmd, toolbar);
        }
        MenuEntry me7 = (MenuEntry) app.findCommand(14);
        MenuEntry.detach(me7, toolbar);
        // Command 14 stays on the toolbar only until SaveManager reports the hint as shown.
        if (!SaveManager.isHintShown()) {
            MenuEntry.attach(me7, toolbar);
        }
        searchField.setText(SaveManager.getSearchText());
        searchField.setEditable(true);
        searchField.setActive(false);
        // The 100-character limit also caps the native TextBox opened by onKeyOne.
        searchField.setMaxLength(maxMatchLen);
        updateSuggestions();
        langLabel.setText(SaveManager.getLanguage().tag());
        // The label is resized to 1.1 times the width of the actual tag.
        int labelWidth = (int) (langLabel.getFont().getMetrics().
                        stringWidth(langLabel.getText()) * 1.1);

        langLabel.setBounds(width - labelWidth, 0,
                labelWidth, langLabel.getHeight());
        headerImage.setPosition((getWidth() - headerImage.getWidth()) / 2, 0);
        // Unlike the constructor, an overlapping logo here is placed to end just left of the
        // label.
        if (headerImage.getX() + headerImage.getWidth() >= langLabel.getX()) {
            headerImage.setPosition(
                    langLabel.getX() - headerImage.getWidth(),
                    headerImage.getY());
        }
        keypad.setKeyLabels(SaveManager.getLanguage().getFrom().getInputLayout());
        boolean keyboard = SaveManager.isVirtualKeyboard();

        // The keypad accepts input only when the virtual keyboard setting is off.
        keypad.setInputEnabled(!keyboard);
        // Example: with height 320, field bottom at 60 and a 30-pixel bar, the list gets 229
        // pixels. A visible 80-pixel keypad reduces that to 149.
        int listHeight = getHeight() - searchField.getY()
            - searchField.getHeight() - toolbar.getBarHeight() - 1;

        if (keyboard) {
            listHeight -= keypad.getPanelHeight();
        }
        resultList.setBounds(0, searchField.getY()
                                   + searchField.getHeight() + 1, getWidth(), listHeight);
        SaveManager.history.clear();
        layout();
        setVisible(true);
        repaint();
    }

    public final boolean accepts(Command2 command) {
        int id = command.getId();
        // The flag is true only when this screen closes through command 40.
        KeyWizardScreen.fromSearch = id == 40;

        searchField.setActive(false);
        searchField.setEditable(false);
        // The text and settings are saved for every command, before any lookup data is stored.
        SaveManager.setSearchText(inputBuffer.toString());

        SaveManager.saveSettings();
        // Command 3 stores the selected row index with lookup mode 1. Command 38 only records the
        // current pair as the fallback language.
        if (id == 3) {
            int selected = resultList.getSelectedIndex();

            SaveManager.setEntryIndex(selected);
            SaveManager.setLookupMode(1);
            SaveManager.setFallbackLanguage(SaveManager.getLanguage());
        } else if (id == 38) {
            SaveManager.setFallbackLanguage(SaveManager.getLanguage());
        }
        setCurrentScreen(null);
        setVisible(false);
        return true;
    }

    private void updateSuggestions() {
        // The array is one char longer than the text, and its last slot keeps the default value 0.
        char[] prefChars = new char[inputBuffer.length() + 1];

        inputBuffer.getChars(0, inputBuffer.length(), prefChars, 0);
        try {
            // findIndex gives a row for the prefix. If the dictionary's compareWords says that row
            // matches, the loop moves forward through rows that still match and prefers the first
            // one where compareStrings is exact. Example: row 10 matches loosely and row 11
            // exactly, so row 11 is chosen. If rows 10 and 12 match loosely and 13 does not match,
            // the selection returns to row 10.
            int wordIndex = dictionary.findIndex(prefChars);
            char[] wordChars = dictionary.getWordChars(wordIndex, 0);
            int comparison = dictionary.compareWords(wordChars, prefChars);

            if (comparison == 0) {
                // among the entries sharing the prefix, prefer an exact match
                int index = wordIndex;
                boolean found = false;

                while (true) {
                    if (TextCodec.compareStrings(wordChars, prefChars) == 0) {
                        found = true;
                    } else {
                        wordIndex++;
                        if (wordIndex < dictionary.getDictionary().getCount()) {
                            wordChars = dictionary.getWordChars(wordIndex, 0);
                            if (dictionary.compareWords(wordChars, prefChars) == 0) {
                                continue;
                            }
                        }
                    }
                    if (!found) {
                        wordIndex = index;
                    }
                    break;
                }
            }
            resultList.setSelectedIndex(wordIndex);
        } catch (CodeException e) {
            e.printStackTrace();
        } catch (LookupException e) {
            e.printStackTrace();
        }
        resultList.repaint();
    }

    public final void insertChar(char c) {
    }

    public final void notifyChanged() {
        updateSuggestions();
    }

    public final String getItemText(int index) {
        try {
            return dictionary.getWord(index, 0);
        } catch (DictionaryException ex) {
            // A failed word read schedules run() on the canvas and shows an empty row for now.
            app.getCanvas().invokeLater(this);
            return "";
        }
    }

    public final void onItemSelected(int index) {
        // Selecting a row replaces the field text with that row's word.
        searchField.setText(getItemText(index));
        searchField.setShowCursor(true);
        searchField.repaint();
    }

    public final void commitCursor() {
    }

    public final void onConfirm() {
        app.executeCommandId(3);
    }

    public final void onKeyOne() {
        try {
            // Opens a native TextBox preloaded with the current text. Any failure is ignored and
            // the screen stays as it was.
            Displayable tb = new TextBox("", inputBuffer.toString(), maxMatchLen, 0);

            tb.addCommand(new Command(Localization.getString("shdd.ok"), 4, 0));

            tb.setCommandListener(this);
            app.getDisplay().setCurrent(tb);
        } catch (Exception ex) {
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        try {
            // The entered text is lowercased before it replaces the field. Suggestions are then
            // recomputed and the app canvas is shown again.
            String newText = ((TextBox)displayable).getString().toLowerCase();
            searchField.setText(newText);
            updateSuggestions();

            app.getCanvas().show();
            app.getCanvas().repaint();
        } catch (Exception e) {
        }
    }

    public final void run() {
        // This resets the source the same way the loading screen's failure path does, but it runs
        // command 16 instead of 17.
        SaveManager.setPrcSource(0);
        SaveManager.setPrcFolder("");
        SaveManager.saveItems();
        SaveManager.setMessageText(Localization.getString("shdd.error.cant_init_downloaded_prc"));
        SaveManager.setMessageTitle(Localization.getString("shdd.error"));
        app.executeCommandId(16);
    }

    private MainScreen app;
    private MenuBar toolbar;
    private Label langLabel;
    private ImageWidget headerImage;
    private KeypadPanel keypad;
    private ListView resultList;
    private Button searchField;
    private StringBuffer inputBuffer;
    private SpellDictionary dictionary;
    /**
     * Shared by the field and the TextBox as their maximum length.
     */
    private int maxMatchLen = 100;
    // "*302#"
    private final char[] secretCode = new char[]{
        '*', '3', '0', '2', '#'
    };
    /**
     * codeIndex is the position of the next expected character of secretCode.
     */
    private int codeIndex;
    /**
     * wasDisabled holds the toolbar's last seen selection state.
     */
    private boolean wasDisabled = false;
    private boolean autoVisible = true;
}
