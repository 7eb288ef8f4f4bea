/*
 * Builds an about page as a scrollable list of styled text items and opens a link from it through
 * the platform. activate() picks the engine whose language pair matches the saved language, or
 * else its parent. It clears and refills a reused MenuState with headline, version, registration,
 * vendor, tag-derived footer and link lines, direction, article count and database version, then
 * hands it to the shared app.cursor. onFocusChanged attaches command 34 and records the focused
 * URL in pendingUrl, and accepts() passes that URL to platformRequest. Any other command hides the
 * screen and detaches the document.
 */
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import app.codec.Dictionary;
import app.codec.IndexedHeader;
import app.codec.SpellDictionary;
import app.ui.Command2;
import app.ui.Node;
import app.widget.IoUtil;
import app.widget.Label;
import app.widget.MenuBar;
import app.widget.Widget;

// "About" screen.
//
// Shows the headline, version, registration status, vendor line, footer
// tags, the active direction, the article count and the database version.
// The selected link (initially `Localization.getString("shdd.about_text4")`)
// is opened via `MIDlet.platformRequest` with command 34.

public final class AboutScreen
        extends Widget
        implements Node, LinkListener, TagHandler {
    /**
     * Keys go to the shared cursor that holds this screen's document while it is shown; repeat and
     * key-up below do the same.
     */
    public final boolean onKey(int keyCode, int type) {
        return app.cursor.onKey(keyCode, type);
    }

    public final boolean onKeyRepeat(int keyCode, int type) {
        return app.cursor.onKeyRepeat(keyCode, type);
    }

    public final boolean onKeyUp(int keyCode, int type) {
        return app.cursor.onKeyUp(keyCode, type);
    }

    public AboutScreen(MainScreen app) {
        // The widget starts hidden and only becomes visible at the end of activate(), after its
        // content is built.
        super(MainScreen.getCanvas());
        setVisible(false);
        this.app = app;
        titleBar = new MenuBar(this, 36);
        // The main screen receives the title bar's command events.
        this.titleBar.setListener(app);
        titleBar.setPriority((byte) -2);
        Theme.applyListStyle(titleBar);
        // A full-width label 10 pixels high; activate() places the cursor area directly below it.
        aboutLabel = new Label(this, 0, 0, width, 10,
                Localization.getString("shdd.about"));
        Theme.applyHintStyle(aboutLabel);
    }

    private MainScreen app;
    private MenuBar titleBar;
    private Label aboutLabel;
    /**
     * Created on the first activate() and cleared on every later call, so items from an earlier
     * visit never pile up.
     */
    private MenuState contentForm;
    /**
     * URL opened by command 34. activate() sets it to a default, onFocusChanged replaces or clears
     * it, and while it is null command 34 closes the screen like any other command.
     */
    private String pendingUrl;


    public final void attachCommand(Command2 command) {
        // Only MenuEntry commands are placed on the title bar; any other command is ignored.
        if (command instanceof MenuEntry) {
            MenuEntry.attach((MenuEntry) command, titleBar);
        }
    }

    /**
     * Builds and shows the about text. When the active language pair does
     * not match the loaded dictionary, the parent dictionary is described.
     */
    public final void activate() {
        SpellDictionary engine = app.getApp().getEngine();
        int fromCode = engine.getDictionary().getFromCode();
        int toCode = engine.getDictionary().getToCode();
        LangPair childLang = new LangPair(fromCode, toCode);
        // If the loaded dictionary's from/to codes differ from the saved language pair, the parent
        // engine supplies the name, article count, texts and version used below.
        if (!SaveManager.getLanguage().matches(childLang)) {
            engine = (SpellDictionary) engine.getParent();
        }
        if (contentForm == null) contentForm = new MenuState();
        contentForm.clear();
        boolean showVersion = true; // cleared when the headline already shows the version

        // Headline: "%n" is the dictionary name, "%for%" and "%ver%" are substituted.
        String brandKey = "Lexora\n%ver%";
        if (brandKey.length() == 0) {
            // No headline configured: show the dictionary name.
            String dictName = IntTable.fetchAltText(engine.getDictionary());
            contentForm.addItem(dictName, (byte) 1, true, false, 0, true, false, true, false, null, true);
        } else {
            String brandText = brandKey;
            int placeholderIdx = brandKey.indexOf("%n");
            if (placeholderIdx != -1) {
                // Substitute the "%n" token with the dictionary's name.
                StringBuffer sb = new StringBuffer();
                sb.append(brandKey);
                // Two deletions at the same index drop both characters of "%n", and the name goes
                // where the token began, so "A %n" becomes "A " plus the name; only the first "%n"
                // is replaced.
                sb.deleteCharAt(placeholderIdx);
                sb.deleteCharAt(placeholderIdx);
                String dictName = IntTable.fetchAltText(engine.getDictionary());
                sb.insert(placeholderIdx, dictName);
                brandText = sb.toString();
            }
            if (brandText.indexOf("%for%") != -1) {
                brandText = Localization.replaceAll(brandText, new String[]{"%for%"},
                        new String[]{Localization.getString("shdd.for")});
            }
            if (brandText.indexOf("%ver%") != -1) {
                brandText = Localization.replaceAll(brandText, new String[]{"%ver%"},
                        new String[]{SaveManager.getVersion()});
                // With the version already in the headline, the separate version line below is
                // skipped.
                showVersion = false;
            }
            contentForm.addItem(brandText, (byte) 1, true, false, 0, true, false, true, false, null, true);
        }

        // Version line (skipped when the headline already shows it).
        if (showVersion) {
            String raw = Localization.formatString(
                    Localization.getString("shdd.about_text0"),
                    new String[]{SaveManager.getVersion()});
            contentForm.addItem(raw, (byte) 2, false, false, 0, true, false, true, false, null, true);
        }

        // Blank spacer line.
        contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);

        // Registration status line (red when unregistered).
        boolean registered = SaveManager.isHintShown();
        if (registered) {
            contentForm.addItem(Localization.getString("IDS_REGISTERED"),
                    (byte) 2, false, false, 0, true, false, false, false, null, true);
        } else {
            contentForm.addItem(Localization.getString("IDS_UNREGISTERED2"),
                    (byte) 2, false, false, 0xFF0000, true, false, false, false, null, true);
        }

        // Spacer.
        contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);

        // Vendor line.
        String vendorLine = Localization.formatString(Localization.getString("shdd.about_text1"),
                new String[]{((MIDlet) app.app).getAppProperty("MIDlet-Vendor")});
        contentForm.addItem(vendorLine, (byte) 2, false, false, 0, true, false, false, false, null, true);

        // Footer lines given as inline tags, parsed one "/>"-terminated tag at a time.
        String footerTags = "<left text='\u00a9 Lexora GmbH, 2011'/><left text='$\n\nWeb: '/><link text='$www.lexora.example'/>";
        if (footerTags.length() > 0) {
            contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);
            TagParser parser = new TagParser();
            parser.setHandler(this);
            // Each pass gives the remaining string to the parser, then cuts everything through the
            // first "/>". It stops when no "/>" is left or that tag ends the string. The value
            // here holds three "/>" and the third ends the string, so the loop parses three times.
            for (String remaining = footerTags; remaining != null; ) {
                int tagEnd = remaining.indexOf("/>");
                if (tagEnd == -1) break;
                parser.parse(remaining);
                if (((tagEnd + 2) == remaining.length())) break;
                remaining = remaining.substring(tagEnd + 2);
            }
        }
        contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);

        // Further links.
        contentForm.addItem(Localization.getString("shdd.interested"), (byte) 2, false, false, 0, true, false, false, false, null, true);
        // This item carries the same default link string that activate() later stores in
        // pendingUrl.
        contentForm.addItem(Localization.getString("shdd.about_text3"), (byte) 2, true, false, 255, true, true, false, true, Localization.getString("shdd.about_text4"), false);

        contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);
        contentForm.addItem(Localization.getString("shdd.about_text5"), (byte) 2, false, false, 0, true, false, false, false, null, true);
        contentForm.addItem(Localization.getString("shdd.about_text6"), (byte) 2, true, false, 255, true, false, false, false, null, true);
        contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);

        // Active direction / article count block.
        String direction = Localization.formatString(
                Localization.getString("shdd.about.activeDirection"),
                new String[]{SaveManager.getLanguage().rawTag()});
        contentForm.addItem(direction, (byte)2, false, false, 0, true, false, false, false, null, true);

        String count = Localization.formatString(
                Localization.getString("shdd.about.articles"),
                new String[]{"" + engine.getDictionary().getCount()});
        contentForm.addItem(count, (byte)2, false, false, 0, true, false, false, false, null, true);

        // Second tag block; without tags, the dictionary's own texts are shown instead.
        String extraTags = "<left text=' '>";
        if (extraTags.length() != 0) {
            String remaining = extraTags;
            int tagEnd = remaining.indexOf("/>");
            // The spacer is added only when at least one "/>" exists. The value here has none, so
            // no spacer is added and the loop below exits before any parse call.
            if (tagEnd != -1) {
                contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);
            }
            TagParser parser = new TagParser();
            parser.setHandler(this);
            for (; remaining != null; ) {
                tagEnd = remaining.indexOf("/>");
                if (tagEnd == -1) break;
                parser.parse(remaining);
                if (((tagEnd + 2) == remaining.length())) break;
                remaining = remaining.substring(tagEnd + 2);
            }
        } else {
            contentForm.addItem("", (byte) 1, false, false, 0, true, false, false, false, null, false);
            contentForm.addItem(Localization.getString("shdd.about_text7"), (byte) 2, false, false, 0, true, false, false, false, null, true);
            Dictionary dictionary = engine.getDictionary();
            // Two texts are fetched by index from the dictionary for the current locale's packed
            // code.
            String text = dictionary.getText(Localization.getLocale().getPackedCode(), 9);
            contentForm.addItem(text, (byte) 2, false, false, 0, false, false, false, false, null, true);
            dictionary = engine.getDictionary();
            text = dictionary.getText(Localization.getLocale().getPackedCode(), 10);
            contentForm.addItem(text, (byte) 2, true, false, 0xFF, true, false, false, false, null, true);
        }

        // The cast requires the dictionary to be an IndexedHeader; a null version string leaves
        // out the line.
        String extVersion = ((IndexedHeader) engine.getDictionary()).getVersionString();
        if (extVersion != null) {
            contentForm.addItem("Database version: " + extVersion, (byte) 2, false, false, 0, true, false, false, false, null, true);
        }

        // Hook the text area in as the cursor's scroll target and show it.
        app.cursor.setDocument(null);
        app.cursor.setParent(this);
        // Example: screen height 320, bar 30, label at y 0 with height 10 gives an area starting
        // at y 10 that is 320-30-0-10 = 280 tall.
        app.cursor.setBounds(0, aboutLabel.getY() + aboutLabel.getHeight(), getWidth(),
                getHeight() - titleBar.getBarHeight()
                        - aboutLabel.getY() - aboutLabel.getHeight());
        app.cursor.setListener(this);
        app.cursor.setDocument(contentForm);
        // Gives command 34 a target before any focus change reports a link.
        pendingUrl = Localization.getString("shdd.about_text4");
        titleBar.layout();
        setVisible(true);
        repaint();
    }

    public final boolean accepts(Command2 command) {
        // A successful request returns true and leaves the screen shown. On either caught
        // exception it returns false, also without hiding.
        if (command.getId() == 34 && pendingUrl != null) {
            try {
                ((MIDlet) app.getApp()).platformRequest(IoUtil.urlEncode(pendingUrl));
                return true;
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (SecurityException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Reached by every other command, and by command 34 when no URL is pending: the screen
        // hides and the cursor drops the form.
        setVisible(false);
        app.cursor.setDocument(null);
        return true;
    }


    public final void onEndTag(String tag) {
    }

    public final void onFocusChanged(boolean hasFocus, String url) {
        // Command 34 is always detached first, so it appears at most once. It is reattached only
        // while a focused item has a URL. The lookup result is cast to MenuEntry.
        MenuEntry entry = (MenuEntry) app.findCommand(34);
        MenuEntry.detach(entry, titleBar);
        pendingUrl = null;
        if (hasFocus && url != null) {
            MenuEntry.attach(entry, titleBar);
            pendingUrl = url;
        }
        titleBar.repaint();
    }

    public final void onStartTag(String tag, Hashtable attrs) {
        if (tag.equals("left")) {
            String text = (String) attrs.get("text");
            if (text != null) {
                // A leading '$' marks raw text and is stripped, so "$\n\nWeb: " becomes "\n\nWeb:
                // " with raw true. A lone "$" becomes empty text without wrapping. An empty
                // attribute throws at charAt(0).
                boolean raw = text.charAt(0) == '$';
                boolean wrap = true;
                if (raw && text.length() > 1)  text = text.substring(1);
                else if (raw) { text = ""; wrap = false; }
                contentForm.addItem(text, (byte) 2, false, false, 0, raw, false,
                        false, false, null, wrap);
            }
        } else if (tag.equals("link")) {
            String link = (String) attrs.get("text");
            if (link != null) {
                boolean linkRaw = (link.charAt(0) == '$');
                boolean linkWrap = true;
                if (linkRaw && link.length() > 1) link = link.substring(1);
                else if (linkRaw) { link = ""; linkWrap = false; }
                // Links follow the same '$' rules, but are added with color 0xFF and the third
                // flag set, like the link lines in activate().
                contentForm.addItem(link, (byte) 2, true, false, 0xFF, linkRaw,
                        false, false, false, null, linkWrap);
            }
        }
    }

    public final void onLinkSelected(String url) {
        // The argument only gates the call; the URL later opened is pendingUrl.
        if (url != null) {
            app.executeCommandId(34);
        }
    }
}
