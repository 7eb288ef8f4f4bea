/*
 * Shows help on loading a dictionary as a document in the shared cursor: instructions, configured
 * URLs, and folders from SaveManager plus the device music folder. Each activate() clears and
 * refills a lazily created form and hands it to the cursor above the title bar. Any command passed
 * to accepts() hides the screen and detaches the form.
 */
import java.util.Vector;

import app.ui.Command2;
import app.ui.Node;
import app.widget.MenuBar;
import app.widget.Widget;

// Help screen on loading a dictionary file.
//
// Lists the instruction texts, the configured links and the folders
// reported by SaveManager#getRoots (plus the device's music folder).

public final class TutorialScreen
        extends Widget
        implements Node {
    /**
     * Keys go to the shared cursor while it holds this screen's form.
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

    public TutorialScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);
        this.app = app;
        titleBar = new MenuBar(this, 36);
        this.titleBar.setListener(app);
        titleBar.setBackgroundColor(-2);
        Theme.applyListStyle(titleBar);
    }

    private MainScreen app;
    private MenuBar titleBar;
    private MenuState contentForm;


    public final void attachCommand(Command2 command) {
        // Every command is cast to MenuEntry; any other type throws ClassCastException.
        MenuEntry.attach((MenuEntry) command, titleBar);
    }

    public final void activate() {
        if (contentForm == null) contentForm = new MenuState();
        contentForm.clear();
        // Instructions followed by the configured links.
        contentForm.addItem(Localization.getString("shdd.loadBaseTut1"), (byte) 0, false, false, 0, false, false, true, false, null, true);
        // The catalog URL is always listed. The fallback URL follows only when it is non-empty.
        contentForm.addItem(AppConfig.catalogUrl,                  (byte) 0, false, false, 255, true,  false, true, false, null, true);

        if (AppConfig.fallbackUrl.length() > 0) {
            contentForm.addItem(AppConfig.fallbackUrl, (byte) 0, false, false, 255, true, false, true, false, null, true);
        }

        contentForm.addItem(Localization.getString("shdd.loadBaseTut2"), (byte) 0, false, false, 0, true, false, true, false, null, true);

        Vector roots = SaveManager.getRoots();
        // A null roots list adds no folder lines, including the music folder.
        if (roots != null) {
            String musicPath = System.getProperty("fileconn.dir.music");
            if (musicPath != null) {
                if (musicPath.startsWith("file:///")) musicPath = musicPath.substring(8);
                // The music folder goes into the Vector returned by getRoots, so the loop lists it
                // last.
                roots.addElement(musicPath);
            }
            for (int i = 0; i < roots.size(); i++) {
                String root = (String) roots.elementAt(i);
                contentForm.addItem(root, (byte) 0, true, false, 0, true, false, true, false, null, true);
            }
        }

        app.cursor.setDocument(null);
        app.cursor.setParent(this);
        // The cursor area fills the whole screen above the title bar.
        app.cursor.setBounds(0, 0, getWidth(), getHeight() - titleBar.getBarHeight());
        // With no listener, focus and link events from the cursor reach this screen nowhere.
        app.cursor.setListener(null);
        app.cursor.setDocument(contentForm);
        titleBar.layout();
        setVisible(true);
        repaint();
    }

    public final boolean accepts(Command2 command) {
        // Every command is accepted and closes the screen.
        app.cursor.setDocument(null);
        setVisible(false);
        return true;
    }

}
