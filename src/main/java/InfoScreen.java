/*
 * A hidden screen that shows a heading, a focusable tab button, a title text and a paged list of
 * entry lines from the current dictionary engine, or from that engine's parent. activate() chooses
 * the dictionary, fills the title, sizes the list to the entry count and puts focus on the tab.
 * Key handling moves focus between the tab and the list. accepts() uses the focused widget to
 * decide what command 21 does. getItemText() supplies the list rows, cleaning each line once and
 * caching it in a two-slot cache keyed by dictionary version.
 */
import app.codec.CodeException;
import app.codec.SpellDictionary;
import app.ui.Command2;
import app.ui.Node;
import app.widget.Font;
import app.widget.Label;
import app.widget.ListListener;
import app.widget.MenuBar;
import app.widget.UiUtil;
import app.widget.Widget;

public final class InfoScreen extends Widget implements ListListener, Node,
    Runnable, PageFilter {
    /**
     * While the tab has focus, action 8 runs command 16 and action 6 moves focus to list row 0.
     * While the list is on row 0, action 1 moves focus back to the tab. Every other key goes to
     * the list.
     */
    public final boolean onKey(int keyCode, int action) {
        if (focusedWidget == infoTab) {
            if (action == 8) {
                app.executeCommandId(16);
                return true;
            } else if (action == 6) {
                focusedWidget = contentList;
                contentList.setSelectedIndex(0);
                updateTabs();
                return true;
            }
        } else if (action == 1 && contentList.getSelectedIndex() == 0) {
            focusedWidget = infoTab;
            updateTabs();
            return true;
        }
        return contentList.onKey(keyCode, action);
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        return contentList.onKeyRepeat(keyCode, action);
    }

    public final boolean onKeyUp(int keyCode, int action) {
        return contentList.onKeyUp(keyCode, action);
    }

    /**
     * Widgets are stacked top-down, each placed from the Y and height of the one above it; the
     * margin is a 34th of the screen width, e.g. 240 px gives 7 px.
     */
    public InfoScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);

        this.app = app;
        toolbar = new MenuBar(this, 36);
        toolbar.setListener(app);
        toolbar.setPriority((byte) -2);
        Theme.applyListStyle(toolbar);
        Font defaultFont = UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false);
        Label titleLabel = new Label(this, 0, 0, getWidth(), 10,
                               Localization.getString("shdd.info"));
        Theme.applyHintStyle(titleLabel);
        int margin = SlovoEd.screenWidth / 34;

        infoTab = new ScaledButton(this, margin, titleLabel.getY() + titleLabel.getHeight() + 10,
                                   getWidth() - margin * 2, 10, Localization.getString("shdd.about"));
        Theme.applyTextFieldStyle(infoTab);
        titleField = new ThumbItem(this, margin + 10,
                                   infoTab.getY() + infoTab.getHeight() + 15,
                                   getWidth() - margin * 2, 10, "");
        Theme.applyFocusedButtonStyle(titleField);
        // Starting height only; activate() recomputes the list bounds from the title field's real
        // content height.
        int listHeight = getHeight() - toolbar.getBarHeight() - titleLabel.getY() - titleLabel.getHeight();

        contentList = new PagedTextView(this, 0, titleField.getY() + titleField.getContentHeight(),
                                         getWidth(), listHeight, this, 0, 0);
        contentList.setListener(this);
        Theme.applyFormStyle(contentList);
        // Row padding is 20% of the small font height, truncated, e.g. a 15 px font gives 3 px.
        contentList.setItemPadding((int) (defaultFont.getHeight() * 0.2));
        contentList.setBackgroundColor(11908533);
    }

    public final void attachCommand(Command2 command) {
        MenuEntry.attach((MenuEntry) command, toolbar);
    }

    public final void activate() {
        SpellDictionary spellDictionary = app.getApp().getEngine();
        int from = spellDictionary.getDictionary().getFromCode();
        int to = spellDictionary.getDictionary().getToCode();
        LangPair pair = new LangPair(from, to);

        // Uses the parent engine when the saved fallback pair differs from the engine's from/to
        // pair; getItemText repeats this test, so the row count and the row texts come from the
        // same dictionary.
        if (!SaveManager.getFallbackLanguage().equals(pair)) {
            spellDictionary = (SpellDictionary) spellDictionary.getParent();
        }
        String summary;

        if ("".length() > 0) {
            summary = "";
        } else {
            summary = IntTable.fetchText(spellDictionary.getDictionary());
        }

        titleField.setText(summary);
        // The title is shrunk or grown to its wrapped text so the list can start 5 px under it.
        titleField.setBounds(titleField.getX(), titleField.getY(), titleField.getWidth(),
                             titleField.getContentHeight());
        int listHeight = getHeight() - toolbar.getBarHeight() -
            (titleField.getY() + titleField.getContentHeight() + 5);

        // One row per dictionary entry; the selection and focus below are reset on every
        // activation.
        contentList.setRange(0, spellDictionary.countEntries() - 1);
        contentList.setBounds(0, titleField.getY() + titleField.getContentHeight() + 5,
                getWidth(), listHeight);
        contentList.setSelectedIndex(0);
        toolbar.layout();
        focusedWidget = infoTab;
        updateTabs();
        setVisible(true);
        repaint();
    }

    public final boolean accepts(Command2 command) {
        // Hides the screen before looking at the command. Command 21 is handled here and returns
        // false; any other command returns true.
        setVisible(false);
        int id = command.getId();
        if (id == 21) {
            if (focusedWidget == infoTab) {
                app.executeCommandId(16);
                return false;
            } else {
                // With the list focused, the chosen row is stored as the entry index with lookup
                // mode 2 before command 17 runs.
                int selected = contentList.getSelectedIndex();
                SaveManager.setEntryIndex(selected);
                SaveManager.setLookupMode(2);
                app.executeCommandId(17);
                return false;
            }
        }
        return true;
    }

    public final String getItemText(int index) {
        SpellDictionary spellDictionary = app.getApp().getEngine();
        int from = spellDictionary.getDictionary().getFromCode();
        int to = spellDictionary.getDictionary().getToCode();
        LangPair pair = new LangPair(from, to);

        if (!SaveManager.getFallbackLanguage().equals(pair)) {
            spellDictionary = (SpellDictionary) spellDictionary.getParent();
        }

        String line = "";

        try {
            // one cache of cleaned-up lines per dictionary id
            int key = spellDictionary.getDictionary().getVersion();
            String[] cache = null;
            // A slot whose key is 0 is free: it is claimed and sized to the entry count; otherwise
            // a slot whose key matches is reused. When both slots hold other versions, cache stays
            // null and rows are read raw on every call.
            for (int slot = 0; slot < entryCacheKeys.length; slot++) {
                if (entryCacheKeys[slot] == 0) {
                    entryCacheKeys[slot] = key;
                    entryCache[slot] = new String[spellDictionary.countEntries()];
                    cache = entryCache[slot];
                    break;
                }
                if (entryCacheKeys[slot] == key) {
                    cache = entryCache[slot];
                    break;
                }
            }
            // An index past the cached array also falls through to a raw, uncleaned read.
            if (cache != null && cache.length > index) {
                if (cache[index] == null) {
                    String text = spellDictionary.readLine(index);
                    // Drops a leading U+FEFF byte order mark.
                    if (text.startsWith(String.valueOf('\ufeff'))) {
                        text = text.substring(1);
                    }
                    if (text.length() > 0) {
                        // Trailing "/0" is tested before "/", so "word/0" and "word/" both become
                        // "word".
                        if (text.endsWith("/0")) {
                            text = text.substring(0, text.length() - 2);
                        } else if (text.endsWith("/")) {
                            text = text.substring(0, text.length() - 1);
                        }
                    }
                    cache[index] = text;
                }
                return cache[index];
            }
            return spellDictionary.readLine(index);
        } catch (OutOfMemoryError e) {
            // After an OutOfMemoryError, fonts are cleared, a collection is requested and the
            // thread pauses one second; the row then shows as empty.
            UiUtil.clearFonts();
            Runtime.getRuntime().gc();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
        } catch (CodeException ex) {
            ex.printStackTrace();
            // Queues run() on the canvas, which runs command 15, and shows the row as empty.
            app.getCanvas().invokeLater(this);
            return "";
        }
        return line;
    }

    public final void onItemSelected(int index) {
    }

    public final void onConfirm() {
        // Confirming a row goes through command 21 and so through accepts().
        app.executeCommand(app.findCommand(21));
    }

    public final void run() {
        app.executeCommandId(15);
    }

    public final boolean isPageAvailable(int page) {
        return true;
    }

    private void updateTabs() {
        // Only one of the two looks focused: the list selection is hidden while the tab has focus,
        // and the tab's colours are swapped when it loses focus.
        if (focusedWidget == infoTab) {
            infoTab.setTextColor(Theme.primaryColor);
            infoTab.setBorderColor(0xFFFFFF);
            infoTab.setBackgroundColor(0xFFFFFFFF);
            contentList.setHideSelection(true);
        } else {
            contentList.setHideSelection(false);
            infoTab.setTextColor(0xFFFFFF);
            infoTab.setBorderColor(0x000000);
            infoTab.setBackgroundColor(11908533);
        }
        repaint();
    }

    private MainScreen app;
    private MenuBar toolbar;
    private ThumbItem titleField;
    private PagedTextView contentList;
    private ScaledButton infoTab;
    private Widget focusedWidget;
    /**
     * Two cache slots of cleaned lines, each sized to the entry count of the dictionary that
     * claimed it.
     */
    private String[][] entryCache = new String[2][];
    /**
     * Dictionary version that owns each cache slot; 0 marks a free slot.
     */
    private int[] entryCacheKeys = new int[2];
}
