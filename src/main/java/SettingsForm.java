/*
 * Lets the user choose the interface locale (automatic or one of the available locales) and
 * whether the virtual keyboard is on, each with a CandidateBar picker under a label. Index 0 is
 * the locale row and index 1 the keyboard row. With a single locale, row 0 is never created and
 * focus stays on row 1. activate reloads the picker choices from SaveManager, and accepts writes
 * them back on command 39, rebuilding the screen when the locale changes.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.Button;
import app.widget.CandidateBar;
import app.widget.Label;
import app.widget.MenuBar;
import app.widget.Widget;
import java.util.Vector;

public final class SettingsForm extends Widget implements Node
{
    private MainScreen app;
    private MenuBar toolbar;
    /**
     * Arrays are indexed by row; row 0 entries stay null when there is only one locale.
     */
    private CandidateBar[] optionPickers = new CandidateBar[2];
    private Button[] optionLabels = new Button[2];
    private Vector[] optionLists = new Vector[2];
    private int selectedIndex; // 0 or 1, focused button
    /**
     * Fixed at construction from the locale count.
     */
    private boolean singleLocale = Localization.getLocales().length == 1;

    final public boolean onKey(int keyCode, int keyAction)
    {
        // Actions 6 and 1 cycle focus between rows with wraparound, for example 6 from row 1 goes
        // to row 0. With a single locale focus never moves.
        if (!singleLocale)
            {
            if (keyAction == 6)
                {
                selectedIndex++;
                if (selectedIndex >= optionPickers.length)
                    selectedIndex = 0;
                refreshPickers();
                repaint();
                return false;
                }
            else
                if (keyAction == 1)
                {
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = optionPickers.length - 1;
                refreshPickers();
                repaint();
                return false;
                }
            }
        // Actions 5 and 2 go to the focused picker; any other action returns true unhandled.
        if (keyAction == 5 || keyAction == 2)
            return optionPickers[selectedIndex].onKey(keyCode, keyAction);
        return true;
    }

    final public boolean onKeyRepeat(int keyCode, int keyAction)
    {
        return onKey(keyCode, keyAction);
    }

    final public boolean onKeyUp(int keyCode, int keyAction)
    {
        if (keyAction == 5 || keyAction == 2)
            return optionPickers[selectedIndex].onKeyUp(keyCode, keyAction);
        return true;
    }

    private void refreshPickers()
    {
        // The null check skips the locale picker when it was never created.
        for (int i = 0; i < optionPickers.length; i++)
            if(optionPickers[i] != null)
                {
                Theme.applyBoxStyle(optionPickers[i], i == selectedIndex, false);
                optionPickers[i].setFocused(i == selectedIndex);
                }
    }

    public SettingsForm(MainScreen parent)
    {
        super(MainScreen.getCanvas());
        setVisible(false);
        app = parent;
        toolbar = new MenuBar(this, 36);
        toolbar.setListener(parent);
        toolbar.setPriority((byte) -2);
        Theme.applyListStyle(toolbar);
        Label titleLabel = new Label(this, 0, 0, getWidth(), 8 + 2, Localization.getString("shdd.settings"));
        Theme.applyHintStyle(titleLabel);
        selectedIndex = 0;

        // with a single locale the locale picker is skipped and the rest move up one row
        for (int i = (singleLocale) ? (1) : (0); i < optionPickers.length; i++)
            {
            int row = i;
            if (singleLocale)
                row--;
            // These bounds are placeholders; the positioning loop below replaces them.
            optionLabels[i] = new Button(this, 8 + 2, 8 + 2 + row * 80, getWidth() - ((8 + 2) << 1), 8 + 2, "");
            optionPickers[i] = new CandidateBar(this, (8 + 2), 40 + row * 80, getWidth() - ((8 + 2) << 1), 8 + 2, 2);
            optionLists[i] = new Vector(2);
            optionPickers[i].setCandidates(optionLists[i]);
            if (i == 0)
                {
                Language[]locs = Localization.getLocales();
                optionLabels[i].setText(Localization.getString("shdd.settings.locale"));
                // Item 0 means automatic and item j+1 is locale j. With locales [A, B] and B
                // chosen manually, item 2 is selected.
                optionLists[i].addElement(Localization.getString("shdd.settings.locale.auto"));
                if(SaveManager.isAutoLocale())
                    optionPickers[i].setSelectedIndex(0);
                for (int j = 0; j < locs.length; j++)
                    {
                    optionLists[i].addElement(locs[j].getNativeName());
                    if (!SaveManager.isAutoLocale() && locs[j].sameAs(Localization.getLocale()))
                        optionPickers[i].setSelectedIndex(j + 1);
                    }
                }
            else
                if (i == 1)
                {
                optionLabels[i].setText(Localization.getString("shdd.virtual.keyboard"));
                optionLists[i].addElement(Localization.getString("shdd.on"));
                optionLists[i].addElement(Localization.getString("shdd.off"));
                // Keyboard item 0 means on and item 1 means off.
                optionPickers[i].setSelectedIndex((SaveManager.isVirtualKeyboard()) ? (0) : (1));
                }
            Theme.applyPlainButtonStyle(optionLabels[i]);
            Theme.applyBoxStyle(optionPickers[i], i == selectedIndex, true);
            }

        // positioning
        int margin = SlovoEd.screenWidth / 30;
        // Heights are taken from whichever row exists.
        int labelHeight = (optionLabels[0] != null) ? (optionLabels[0].getHeight()) : (optionLabels[1].getHeight());
        int pickerHeight = (optionPickers[0] != null) ? (optionPickers[0].getHeight()) : (optionPickers[1].getHeight());
        int gap = titleLabel.getHeight();
        // Row pitch is the label height plus 1.8 picker heights, truncated; a label and picker of
        // 10 each give 10 + 20 × 0.9 = 28.
        int delta = (int)(labelHeight + (pickerHeight << 1) * 0.9);
        for (int i = (singleLocale) ? (1) : (0); i < optionLabels.length; i++)
            {
            int row = i;
            if (singleLocale)
                row--;
            // Labels start one title height below the title, and each picker sits 2 pixels under
            // its label.
            optionLabels[i].setBounds(margin, titleLabel.getY() + titleLabel.getHeight() + gap + row * delta, width - (margin << 1), labelHeight);
            optionPickers[i].setBounds(margin, titleLabel.getY() + titleLabel.getHeight() + gap + labelHeight + 2 + row * delta, width - (margin << 1), pickerHeight);
            }
    }

    final public void attachCommand(Command2 command)
    {
        MenuEntry entry = ((MenuEntry)command);
        MenuEntry.attach(entry, toolbar);
    }

    final public void activate()
    {
        // Selections are reloaded from SaveManager, so choices left unconfirmed on the previous
        // visit are discarded.
        selectedIndex = 0;
        if (singleLocale)
            selectedIndex++;
        refreshPickers();
        if (!singleLocale)
            {
            if (!SaveManager.isAutoLocale())
                {
                Language[] locs = Localization.getLocales();
                for (int k = 0; k < locs.length; k++)
                    if (locs[k].sameAs(Localization.getLocale()))
                    {
                        optionPickers[0].setSelectedIndex(k + 1);
                        break;
                    }
                }
            else
                optionPickers[0].setSelectedIndex(0);
            }
        optionPickers[1].setSelectedIndex((SaveManager.isVirtualKeyboard()) ? (0) : (1));
        toolbar.layout();
        setVisible(true);
        repaint();
    }

    final public boolean accepts(Command2 command)
    {
        // Only command 39 stores anything; every command hides the form.
        if (command.getId() == 39)
             {
            boolean changed = false;
            boolean autoLocale = false;
            Language newLocale = null;
            if (!singleLocale)
                {
                if (optionPickers[0].getSelectedIndex() == 0)
                    {
                    // The automatic choice re-detects the locale and uses whatever detection
                    // yields as the new locale.
                    autoLocale = true;
                    Localization.detectLocale();
                    newLocale = Localization.getLocale();
                    }
                else
                    newLocale = Localization.getLocales()[optionPickers[0].getSelectedIndex() - 1];
                if (autoLocale != SaveManager.isAutoLocale())
                    {
                    SaveManager.setAutoLocale(autoLocale);
                    changed = true;
                    }
                }
            boolean keyboard = (optionPickers[1].getSelectedIndex() == 0);
            if (SaveManager.isVirtualKeyboard() != keyboard)
                {
                SaveManager.setVirtualKeyboard(keyboard);
                changed = true;
                }
            // Flag changes are saved once here; a locale change triggers a second save below.
            if (changed)
                SaveManager.saveSettings();
            // When the chosen locale differs from the stored UI locale, it is stored, applied and
            // followed by app.rebuild.
            if (!singleLocale && !SaveManager.getUiLocale().sameAs(newLocale))
                {
                SaveManager.setUiLocale(newLocale);
                SaveManager.saveSettings();
                Localization.setLocale(newLocale);
                app.rebuild();
                }
            }
        setVisible(false);
        repaint();
        return true; // accept command
    }
}
