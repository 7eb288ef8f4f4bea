/*
 * Shows a splash canvas and loads the dictionary engine on a background thread. The engine is
 * loaded from a record store or from a folder, depending on the saved source. If loading fails, it
 * closes the engine, resets the saved source and folder, saves them, stores an error message and
 * title, and runs command 17. Otherwise it runs command 16. The finally block always puts the app
 * canvas back on the display. Every key event is swallowed while loading.
 */
import javax.microedition.lcdui.Display;

import app.codec.CodeException;
import app.codec.FormatException;
import app.ui.Command2;
import app.ui.Node;
import app.widget.Widget;

public final class LoadingScreen extends Widget implements Node, Runnable {
    /**
     * Returning true for every key, repeat and release ignores input while loading runs.
     */
    public final boolean onKey(int keyCode, int action) {
        return true;
    }

    public final boolean onKeyRepeat(int keyCode, int action) {
        return true;
    }

    public final boolean onKeyUp(int keyCode, int action) {
        return true;
    }

    public LoadingScreen(MainScreen app) {
        super(MainScreen.getCanvas());
        setVisible(false);

        this.app = app;
    }

    public final void attachCommand(Command2 command) {
    }

    public final void activate() {
        SplashCanvas splash = new SplashCanvas(this);

        splash.setFullScreenMode(true);
        // The splash becomes the current display before the thread starts, so it is visible for
        // the whole load.
        Display.getDisplay(app.getApp()).setCurrent(splash);
        splash.repaint();
        (new Thread(this)).start();
    }

    public final void run() {
        try {
            String msg = null;
            // Source 1 loads from the record store and source 2 from the saved folder path. Any
            // other value loads nothing and is treated as success, running command 16.
            int prcSource = SaveManager.getPrcSource();

            try {
                if (prcSource == 1) {
                    app.getApp().getEngine().load(AppConfig.prcStoreName, AppConfig.smsCodeOne, app.getApp().getEngineSources(), new RecordStoreReader());
                } else if (prcSource == 2) {
                    String path = SaveManager.getPrcFolder();

                    app.getApp().getEngine().load(path, AppConfig.smsCodeOne, app.getApp().getEngineSources(), new PrcFileReader());
                }
            } catch (CodeException e) {
                msg = Localization.getString("shdd.error.cant_init_downloaded_prc");
            } catch (FormatException e) {
                msg = Localization.getString("shdd.error.cant_init_downloaded_prc");
            }
            // Both exception types set the same message, so either one takes the failure path.
            if (msg != null) {
                try {
                    // A failure while closing is ignored so the reset and error report still
                    // happen.
                    app.getApp().getEngine().closeAll();
                } catch (CodeException e) {
                }
                // After the reset the source is 0, so a later run of this method loads nothing.
                SaveManager.setPrcSource(0);
                SaveManager.setPrcFolder("");
                SaveManager.saveItems();
                SaveManager.setMessageText(msg);
                SaveManager.setMessageTitle(Localization.getString("shdd.error"));
                app.executeCommandId(17);
            } else {
                app.executeCommandId(16);
            }
            return;
        } finally {
            // This runs on success, on failure, and when load throws an unchecked exception.
            app.getCanvas().show();
        }
    }

    /**
     * Any command just hides this screen.
     */
    public final synchronized boolean accepts(Command2 command) {
        setVisible(false);
        return true;
    }

    private MainScreen app;
}
