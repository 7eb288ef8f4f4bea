/*
 * Shows the shared text cursor over SaveManager.state in a form with a bottom toolbar, then turns
 * the chosen command into lookup settings in SaveManager and hides itself. Key events go straight
 * to the shared cursor. activate takes over the cursor, sizes it above the toolbar and adjusts
 * which of commands 20, 48 and 49 are on the toolbar. onFocusChanged shows command 3 only while
 * something has focus. accepts reads either the anchor under the cursor or a history entry, writes
 * the lookup word, mode, language pair, entry index and target label to SaveManager, then releases
 * the cursor.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.MenuBar;
import app.widget.Widget;
import app.codec.CodeException;
import app.codec.SpellDictionary;

public final class MenuForm extends Widget implements Node, LinkListener
{
    /**
     * Owning screen; its cursor widget is shared with other forms, so this form only holds it
     * between activate and accepts.
     */
    private MainScreen app;
    /**
     * Toolbar whose listener is the owning screen, so command selections reach MainScreen rather
     * than this form directly.
     */
    private MenuBar toolbar;

    /**
     * The cursor must already have been attached by activate for these key calls to reach this
     * form's document.
     */
    final public boolean onKey(int keyCode, int action)
    {
        return app.cursor.onKey(keyCode, action);
    }

    final public boolean onKeyRepeat(int keyCode, int action)
    {
        return app.cursor.onKeyRepeat(keyCode, action);
    }

    final public boolean onKeyUp(int keyCode, int action)
    {
        return app.cursor.onKeyUp(keyCode, action);
    }

    public MenuForm(MainScreen parent)
    {
        super(MainScreen.getCanvas());
        setVisible(false);
        app = parent;
        toolbar = new MenuBar(this, 36);
        toolbar.setListener(parent);
        Theme.applyListStyle(toolbar);
    }

    final public void attachCommand(Command2 command)
    {
        MenuEntry.attach((MenuEntry)command, toolbar);
    }

    final public void activate()
    {
        // Listener and document are cleared before reparenting so the cursor stops reporting to
        // its previous owner while it is moved and resized.
        app.cursor.setListener(null);
        app.cursor.setDocument(null);
        app.cursor.setParent(this);
        app.cursor.setBounds(0, 0, getWidth(), getHeight() - toolbar.getBarHeight());
        app.cursor.setListener(this);
        app.cursor.setDocument(SaveManager.state);
        // Command 20 is always detached first and re-attached only while SaveManager's position is
        // positive, so it never appears twice; each attach resets its key code to 50.
        MenuEntry item = ((MenuEntry)app.findCommand(20));
        MenuEntry.detach(item, toolbar);
        if (SaveManager.getPos() > 0)
            {
            MenuEntry.attach(item, toolbar);
            item.item.keyCode = 50;
            }

        // Commands 49 and 48 are always removed here; the layout call then reflows the remaining
        // entries.
        item = ((MenuEntry)app.findCommand(49));
        MenuEntry.detach(item, toolbar);
        item = ((MenuEntry)app.findCommand(48));
        MenuEntry.detach(item, toolbar);
        toolbar.layout();
        setVisible(true);
        repaint();
    }

    final public boolean accepts(Command2 command)
    {
        // The target label is cleared first, so any path that does not reach the TextRecord branch
        // leaves it null.
        SaveManager.setTargetLabel(null);
        int cmd = command.getId();
        // Command 3 follows the block under the cursor. No anchor or an EmptyCallback looks up the
        // cursor's current text, a TextRecord looks up its label, and any other anchor rejects the
        // command and leaves the form shown.
        if (cmd == 3)
            {
            SaveManager.setPos(0);
            int cursorItem = app.cursor.getCursorItem();
            TextBlock b = (TextBlock)SaveManager.state.blocks.elementAt(cursorItem);
            Labeled anchor = (Labeled)SaveManager.state.anchors.get(b);
            if (anchor == null || (anchor instanceof EmptyCallback))
                {
                // Blocks of kind 1 flip the fallback language pair before the lookup.
                if (b.kind == 1)
                    SaveManager.setFallbackLanguage(SaveManager.getFallbackLanguage().reversed());
                SaveManager.setLookupWord(app.cursor.getCurrentText());
                SaveManager.setLookupMode(0);
                }
            else
                if (anchor instanceof TextRecord)
                {
                TextRecord rec = (TextRecord)anchor;
                if (rec.label == null)
                    return false;
                // A missing or non-numeric hint counts as type 0. Types 1 and 3 reverse the pair,
                // types 0 and 1 use plain word lookup (mode 0), and types 2 and 3 search for the
                // exact entry (mode 2). For example, hint "3" reverses the pair and then searches;
                // other types set no mode.
                int recType = 0;
                if (rec.hint != null)
                    try
                    {
                    recType = Integer.parseInt(rec.hint);
                    }
                catch (NumberFormatException e)
                    {
                    recType = 0;
                    }
                boolean reversed = recType == 1 || recType == 3;
                if (reversed)
                    SaveManager.setFallbackLanguage(SaveManager.getFallbackLanguage().reversed());
                SaveManager.setLookupWord(rec.label);
                if (recType == 0 || recType == 1)
                    SaveManager.setLookupMode(0);
                else
                    if (recType == 2 || recType == 3)
                    {
                    // The engine's own pair is compared with the fallback pair after any reversal;
                    // when they differ, the parent dictionary is searched instead.
                    SpellDictionary dictionary = app.getApp().getEngine();
                    int from = dictionary.getDictionary().getFromCode();
                    int to = dictionary.getDictionary().getToCode();
                    LangPair pair = new LangPair(from, to);
                    if (!SaveManager.getFallbackLanguage().equals(pair))
                        dictionary = (SpellDictionary)dictionary.getParent();
                    int index = findEntryIndex(rec.label, dictionary);
                    if (index == -1)
                        return false;
                    SaveManager.setEntryIndex(index);
                    SaveManager.setLookupMode(2);
                    }
                SaveManager.setTargetLabel(rec.value);
                }
            else
                return false;
            }
        else
            if (command.getId() != 20)
            {
            // Command 20 leaves the position alone, 39 resets it, and 48 and 49 also step through
            // history.
            if (command.getId() == 39)
                SaveManager.setPos(0);
            else
                if (cmd == 48 || cmd == 49)
                {
                SaveManager.setPos(0);
                History history = SaveManager.history;
                // 48 moves back and 49 moves forward. A null entry leaves the lookup settings
                // unchanged; otherwise the entry's address and its dictionary's language pair
                // become the next lookup.
                if (history.getCount() > 0)
                    {
                    HistoryEntry entry = null;
                    if (cmd == 48)
                        entry = history.back();
                    else
                        if (cmd == 49)
                        entry = history.forward();
                    if (entry != null)
                        {
                        SaveManager.setLookupWord(entry.getAddress());
                        SaveManager.setLookupMode(0);
                        SpellDictionary dictionary = entry.getContent();
                        int from = dictionary.getDictionary().getFromCode();
                        int to = dictionary.getDictionary().getToCode();
                        LangPair pair = new LangPair(from, to);
                        SaveManager.setFallbackLanguage(pair);
                        }
                    }
                }
            }
        // Every accepted path hides the form and detaches the cursor so the next owner starts
        // without this form's listener or document.
        setCurrentScreen(null);
        setVisible(false);
        app.cursor.setListener(null);
        app.cursor.setDocument(null);
        repaint();
        return true; // accept command
    }

    final public void onLinkSelected(String text)
    {
        // Runs command 3 through the screen, which brings the request back into accepts with the
        // cursor's current item.
        app.executeCommandId(3);
    }

    final public void onFocusChanged(boolean focused, String text)
    {
        // Command 3 is detached before the optional attach, so the toolbar holds at most one copy.
        MenuEntry item = ((MenuEntry)app.findCommand(3));
        MenuEntry.detach(item, toolbar);
        if (focused)
            MenuEntry.attach(item, toolbar);
        toolbar.repaint();
    }

    /**
     * Returns the first index whose line has the same length as name and compares equal through
     * compareWords. Null or empty names, a read failure and no match all return -1.
     */
    private static int findEntryIndex(String name, SpellDictionary dictionary)
    {
        if (name == null)
            return -1;
        if (name.length() == 0)
            return -1;
        int total = dictionary.countEntries();
        // Both buffers are one char longer than name; word1's last slot stays zero from array
        // initialisation.
        char[]word1 = new char[name.length() + 1];
        char[]word2 = new char[name.length() + 1];
        name.getChars(0, name.length(), word1, 0);
        for (int i = 0; i < total; i++)
            {
            String word = null;
            try
            {
                word = dictionary.readLine(i);
            }
            catch (CodeException e)
            {
                e.printStackTrace();
                return -1;
            }
            // A longer dictionary word is truncated to name's length, and the length check then
            // rejects it. With name "cat", the word "cats" fills word2 with "cat\0" but is skipped
            // because 4 ≠ 3.
            int len = Math.min(word.length(), word2.length - 1);
            word.getChars(0, len, word2, 0);
            word2[len] = '\0';
            if (word.length() == name.length() && dictionary.compareWords(word1, word2) == 0)
                return i;
            }
        return -1;
    }
}
