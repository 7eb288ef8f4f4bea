import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.codec.BlockCoder;
import app.codec.CodeException;
import app.codec.FormatException;
import app.codec.SpellDictionary;
import app.widget.UiUtil;

// Main MIDlet of the dictionary.
//
// On first start it shows a splash screen and loads the dictionary on a
// background thread; the main screen replaces the splash once loading is
// done and at least one second has passed.

public class SlovoEd
        extends MIDlet
        implements Runnable {

    private boolean appLaunched        = false;
    private boolean splashDismissed     = false;  // set once the splash screen is done
    private MainScreen mainScreen;                  // root UI container
    private Canvas canvas;                      // splash screen
    private SpellDictionary engine;                  // active dictionary engine
    private BlockCoder[] engineSources;   // data sources for lookups


    public static int screenWidth;
    public static int screenHeight;
    public static int fontSizeLarge = 17;
    public static int fontSizeMedium = 12;
    public static int fontSizeSmall = 14;
    public static int fontSizeTiny = 14;
    public static String headerLogo;




    public final SpellDictionary getEngine() {
        return engine;
    }

    public final BlockCoder[] getEngineSources() {
        return engineSources;
    }

    /**
     * Build-time switch; always {@code true} with the value compiled in.
     */
    public static boolean isFeatureEnabled() {
        String value = "true";
        if (!"true".equals("true") && !value.startsWith("$") && value.length() != 0) {
            return false;
        }
        return true;
    }

    /**
     * On the first start, records whether the MIDlet is signed, shows the
     * splash screen and starts loading in the background; otherwise resumes
     * the main canvas.
     */
    protected final void startApp() {
        if (!appLaunched) {
            String jarRsa = getAppProperty("MIDlet-Jar-RSA-SHA1");
            String cert = getAppProperty("MIDlet-Certificate-1-1");
            SaveManager.setSigned(jarRsa != null || cert != null);
            canvas = new StartSplashCanvas(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.repaint();
            appLaunched = true;
            Thread loader = new Thread(this);
            loader.start();
        } else {
            MainScreen.getCanvas().show();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Resets the engine when a non-default dictionary source is in use,
     * stops the PRC init task and exits.
     */
    protected void destroyApp(boolean unconditional) {
        if (SaveManager.getPrcSource() != 0) {
            engine.resetState();
        }
        PrcInitTask.getInstance().stop();
        notifyDestroyed();
    }

    /**
     * Background initialisation:
     *  1. Load the stored items and settings.
     *  2. Pick a locale (detected or stored).
     *  3. Open the dictionary, falling back to the stored PRC source
     *     (a record store or a file).
     *  4. Build the {@link MainScreen}; if no dictionary could be opened,
     *     reset the stored source and show the error screen.
     *  5. Keep the splash visible for at least one second.
     */
    public void run() {
        long startTimeMs = System.currentTimeMillis();
        SaveManager.loadItems(this);
        SaveManager.loadSettings(this);
        if (SaveManager.isAutoLocale()) {
            Localization.detectLocale();
            SaveManager.setUiLocale(Localization.getLocale());
        } else {
            Localization.setLocale(SaveManager.getUiLocale());
        }

        // Try the default dictionary source.
        boolean dictionaryReady = false;
        engine = new SpellDictionary();
        engineSources = new BlockCoder[3];
        engineSources[0] = SaveManager.idle;
        engineSources[1] = SaveManager.fallbackState;
        try {
            engine.load("", AppConfig.smsCodeOne, engineSources,
                    new BinResourceReader());
            dictionaryReady = true;
        } catch (CodeException ce) {
        } catch (FormatException fe) {
        }

        // Fallback: the stored PRC source 1 (record store) or 2 (file).
        if (!dictionaryReady) {
            int source = SaveManager.getPrcSource();
            if (source == 1) {
                try {
                    engine.load(AppConfig.prcStoreName,
                            AppConfig.smsCodeOne, engineSources, new RecordStoreReader());
                    dictionaryReady = true;
                } catch (CodeException ce) {
                } catch (FormatException fe) {
                }
            } else if (source == 2) {
                try {
                    String folder = SaveManager.getPrcFolder();
                    engine.load(folder, AppConfig.smsCodeOne,
                            engineSources, new PrcFileReader());
                    dictionaryReady = true;
                } catch (CodeException ce) {
                } catch (FormatException fe) {
                }
            }
        }

        // Wait until the splash screen reports that it is done.
        synchronized (canvas) {
            if (!splashDismissed) {
                try {
                    canvas.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        canvas = null;

        // Set up fonts and the main UI tree.
        UiUtil.configure(AppConfig.screenFlags, false,
                AppConfig.fontFiles);

        mainScreen = new MainScreen(this);

        if (!dictionaryReady) {
            // Dictionary load failed — reset the stored source and pick the start screen.
            SaveManager.loadRoots();
            try {
                engine.closeAll();
            } catch (CodeException ce) {
            }
            int previousSource = SaveManager.getPrcSource();
            SaveManager.setPrcFolder("");
            SaveManager.setPrcSource(0);
            SaveManager.saveItems();
            if (previousSource != 0) {
                SaveManager.setMessageText(Localization.getString("shdd.error.cant_init_downloaded_prc"));
                SaveManager.setMessageTitle(Localization.getString("shdd.error"));
                mainScreen.setStartNode(mainScreen.messageScreen);
            } else {
                mainScreen.setStartNode(mainScreen.installScreen);
            }
        }

        // Enforce a minimum 1-second splash display.
        long elapsedMs = System.currentTimeMillis() - startTimeMs;
        if (1000L > elapsedMs) {
            try {
                synchronized (this) {
                    wait(1000L - elapsedMs);
                }
            } catch (InterruptedException ie2) {
                ie2.printStackTrace();
            }
        }
        mainScreen.restart();
    }

    static boolean markReady(SlovoEd outer, boolean val) {
        outer.splashDismissed = true;
        return true;
    }
}
