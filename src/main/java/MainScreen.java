import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import app.ui.Node;
import app.ui.Transition;
import app.ui.UiController;
import app.widget.Align;
import app.widget.Animation;
import app.widget.CommandListener2;
import app.widget.DisplayCanvas;
import app.widget.ItemListener;
import app.widget.ListItem;
import app.widget.Refreshable;
import app.widget.UiUtil;

public final class MainScreen
        extends UiController
        implements CommandListener2, Refreshable, ItemListener {
    protected static DisplayCanvas canvas;
    public Node currentView;
    ReaderView cursor;
    protected LinkPromptScreen defaultMenu;
    protected SlovoEd app;
    private static TimedScreen animatorD;
    private static TimedScreen animatorC;
    private static TimedScreen animatorB;
    private static TimedScreen animatorA;
    private final Display display;
    private Hashtable itemsByKey = new Hashtable();
    private Animation spinner;

    public final SlovoEd getApp() {
        return this.app;
    }

    public MainScreen(SlovoEd app) {
        this.display = Display.getDisplay(app);
        this.app = app;
        canvas = new DisplayCanvas(Display.getDisplay(app), true, false, this);
        canvas.initialize();
        canvas.activate();

        Vector frames = new Vector();
        try {
            frames.addElement(Image.createImage("/wait1.png"));
            frames.addElement(Image.createImage("/wait2.png"));
            frames.addElement(Image.createImage("/wait3.png"));
            frames.addElement(Image.createImage("/wait4.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.spinner = new Animation(canvas, 0, 0, frames, true);
        this.spinner.setFrameDelay(200L);
        this.spinner.start();
        this.spinner.setVisible(false);
        this.spinner.setPriority((byte) -120);

        PrcInitTask.setHandler(this);
        rebuild();
        Align.register(this);

        this.cursor = new ReaderView(this, null, 0, 0, 0, 0, null, null);
        Theme.applyCursorStyle(this.cursor);
    }


    public final void defineNodes() {
        MenuEntry aboutCmd = new MenuEntry(3, Localization.getString("shdd.translate"), 0, 10, 0, false);
        this.itemsByKey.put(aboutCmd.item, aboutCmd);
        addCommand(aboutCmd);

        int row = 49;
        MenuEntry menuCmd = null;
        if ((SlovoEd.isFeatureEnabled()) || (AppConfig.fallbackUrl.length() > 0)) {
            menuCmd = createItem(12, Localization.getString("shdd.directions"), 1, 49, 49);
            row++;
        }
        MenuEntry historyCmd = createItem(37, Localization.getString("shdd.history"), 1, row, row++);
        MenuEntry settingsCmd = createItem(33, Localization.getString("shdd.settings"), 1, row, row++);
        MenuEntry editCmd = createItem(14, Localization.getString("shdd.registration"), 1, row, row++);
        MenuEntry buyCmd = createItem(7, Localization.getString("shdd.buy"), 1, 20, 50);
        MenuEntry retryCmd = createItem(18, Localization.getString("shdd.retry"), 1, 0, 0);
        MenuEntry infoCmd = createItem(50, Localization.getString("IDS_MENU_CHECK_UPDATES"), 1, row, row++);
        MenuEntry proceedCmd = createItem(1, Localization.getString("shdd.about"), 1, row, row);
        MenuEntry silentProceedCmd = createItem(38, Localization.getString("shdd.info"), 1, row, row++);
        MenuEntry showDetailsCmd = createItem(8, Localization.getString("shdd.help"), 1, row, row++);
        MenuEntry dismissCmd = createItem(2, Localization.getString("shdd.exit"), 1, row, 48);
        MenuEntry closeCmd = createItem(51, Localization.getString("shdd.exit"), 0, row, 0);
        MenuEntry doneCmd = createItem(39, Localization.getString("shdd.done"), 1, 10, 49);
        MenuEntry cancelCmd = createItem(15, Localization.getString("shdd.cancel"), 0, 0, 0);
        MenuEntry saveCmd = createItem(34, Localization.getString("shdd.go"), 1, 0, 0);
        MenuEntry openCmd = createItem(41, Localization.getString("IDS_CAP_DOWNLOAD"), 1, 0, 0);
        MenuEntry nextCmd = createItem(21, Localization.getString("shdd.select"), 1, 0, 49);
        MenuEntry switchCmd = createItem(4, Localization.getString("shdd.stop"), 0, 0, 0);
        MenuEntry selectCmd = createItem(20, Localization.getString("shdd.more"), 1, 10, 50);
        MenuEntry previousCmd = createItem(5, Localization.getString("shdd.nextStep"), 1, 0, 0);
        MenuEntry skipCmd = createItem(11, Localization.getString("shdd.back"), 0, 0, 0);
        MenuEntry confirmCmd = createItem(35, Localization.getString("shdd.yes"), 1, 0, 0);
        MenuEntry denyCmd = createItem(43, Localization.getString("shdd.no"), 0, 0, 0);
        createItem(52, Localization.getString("shdd.continue"), 1, 0, 0);

        MenuEntry searchDictCmd = null;
        String otherDict = Localization.getString("IDS_OTHER_DICTIONARY");
        if (menuCmd != null)
            searchDictCmd = createItem(47, otherDict.substring(0, otherDict.length() - 1), 1, 0, 49);
        MenuEntry openBraceCmd = createItem(48, Localization.getString("shdd.history_back"), 1, 30, 50);
        MenuEntry markCmd = createItem(49, Localization.getString("shdd.history_forward"), 1, 20, 50);

        MenuEntry spaceCmd = createItemById(23);
        MenuEntry backspaceCmd = createItemById(16);
        MenuEntry enterCmd = createItemById(17);
        MenuEntry idsLnkDirectionsCmd = createItemById(26);
        MenuEntry idsContextDictCmd = createItemById(44);
        MenuEntry idsDisplayDictCmd = createItemById(45);
        MenuEntry idsTranslateCmd = createItemById(46);
        MenuEntry idsPeriodicCmd = createItemById(40);

        SearchScreen flashC = new SearchScreen(this);
        CatalogLoader flashD = new CatalogLoader(this.app);
        MenuForm mainC = new MenuForm(this);
        HistoryScreen flashB = new HistoryScreen(this);
        SettingsForm settingsC = new SettingsForm(this);
        AboutScreen aboutFC = new AboutScreen(this);
        HelpScreen helpC = new HelpScreen(this);
        AboutScreen2 aboutC = new AboutScreen2(this);
        MoveConfirmScreen confirmCopyC = new MoveConfirmScreen(this);
        if (canvas.supportsAnimation()) {
            animatorD = new SplashScreen(this);
            animatorC = new SplashScreen(this);
            animatorB = new SplashScreen(this);
            animatorA = new SplashScreen(this);
        } else {
            animatorD = new WaitScreen(this);
            animatorC = new WaitScreen(this);
            animatorB = new WaitScreen(this);
            animatorA = new WaitScreen(this);
        }
        RegistrationForm registerC = new RegistrationForm(this);
        LinkPromptScreen requestBuyC = new LinkPromptScreen(this);
        LinkPromptScreen askEmailC = new LinkPromptScreen(this);
        this.defaultMenu = new LinkPromptScreen(this);
        LinkPromptScreen noDictC = new LinkPromptScreen(this);
        LinkPromptScreen infoC = new LinkPromptScreen(this);
        ExitScreen exitC = new ExitScreen(this);
        DictionaryMenu ruMenuC = new DictionaryMenu(this);
        DictionaryScreen ruC = new DictionaryScreen(this);
        UpdateScreen infoUpdateC = new UpdateScreen(this, true);
        UpdateScreen updateC = new UpdateScreen(this, false);
        PrcDownloadScreen prcDownloadC = new PrcDownloadScreen(this);
        PrcSearchScreen prcSearchC = new PrcSearchScreen(this);
        StorageChoiceScreen storageChoiceC = new StorageChoiceScreen(this);
        this.currentView = new OverwriteScreen(this);
        TutorialScreen tutorialC = new TutorialScreen(this);
        BaseMoveScreen baseMoveC = new BaseMoveScreen(this);
        ConnectAlertScreen connectAlertC = new ConnectAlertScreen(this);
        LoadingScreen loadingC = new LoadingScreen(this);

        this.startNode = flashC;
        addRib(infoC, retryCmd, infoUpdateC);
        addRib(infoC, cancelCmd, flashC);
        addRib(flashC, infoCmd, infoUpdateC);
        addRib(infoUpdateC, saveCmd, flashD);
        addRib(infoUpdateC, switchCmd, flashC);
        addRib(infoUpdateC, cancelCmd, flashC);
        addRib(infoUpdateC, backspaceCmd, infoC);
        addRib(infoUpdateC, enterCmd, requestBuyC);

        LinkPromptScreen updateErrorC = new LinkPromptScreen(this);
        LinkPromptScreen updateDoneC = new LinkPromptScreen(this);

        // where the dictionary update screens return to
        Node ribACStart = searchDictCmd == null ? ruMenuC : flashC;
        addRib(updateDoneC, doneCmd, ribACStart);
        addRib(updateErrorC, retryCmd, updateC);
        addRib(updateErrorC, cancelCmd, ribACStart);
        addRib(updateC, switchCmd, ribACStart);
        addRib(updateC, cancelCmd, ribACStart);
        addRib(updateC, backspaceCmd, updateErrorC);
        addRib(updateC, enterCmd, updateDoneC);
        addRib(updateC, idsLnkDirectionsCmd, ruC);

        addRib(flashC, aboutCmd, animatorD);

        addRib(animatorD, spaceCmd, mainC);
        addRib(animatorD, switchCmd, flashC);
        addRib(animatorD, backspaceCmd, this.defaultMenu);
        addRib(animatorC, backspaceCmd, this.defaultMenu);
        addRib(animatorB, backspaceCmd, this.defaultMenu);
        addRib(animatorA, backspaceCmd, this.defaultMenu);
        addRib(flashC, dismissCmd, flashD);
        addRib(flashC, backspaceCmd, this.defaultMenu);


        addRib(mainC, doneCmd, flashC);
        addRib(mainC, markCmd, animatorC);
        addRib(mainC, openBraceCmd, animatorC);
        addRib(mainC, aboutCmd, animatorC);
        addRib(mainC, selectCmd, animatorD);
        addRib(animatorC, spaceCmd, mainC);
        addRib(animatorC, switchCmd, flashC);

        if (menuCmd != null)
            addRib(flashC, menuCmd, ruMenuC);
        if (searchDictCmd != null) addRib(flashC, searchDictCmd, ruC);
        addRib(ruMenuC, nextCmd, flashC);
        addRib(ruMenuC, cancelCmd, flashC);
        addRib(ruMenuC, backspaceCmd, ruC);
        addRib(ruC, openCmd, flashD);
        addRib(ruC, cancelCmd, ribACStart);
        addRib(ruC, backspaceCmd, requestBuyC);
        addRib(ruC, infoCmd, updateC);

        addRib(flashC, historyCmd, flashB);
        addRib(flashB, doneCmd, flashC);
        addRib(flashB, aboutCmd, animatorB);
        addRib(animatorB, spaceCmd, mainC);
        addRib(animatorB, switchCmd, flashB);

        addRib(flashC, settingsCmd, settingsC);
        addRib(settingsC, doneCmd, flashC);
        addRib(settingsC, cancelCmd, flashC);
        addRib(settingsC, idsDisplayDictCmd, flashC);
        addRib(settingsC, idsTranslateCmd, null);

        addRib(flashC, proceedCmd, aboutFC);
        addRib(aboutFC, cancelCmd, flashC);
        addRib(aboutFC, saveCmd, flashD);

        addRib(flashC, showDetailsCmd, helpC);
        addRib(helpC, doneCmd, flashC);

        addRib(this.currentView, closeCmd, flashD);
        addRib(this.currentView, previousCmd, null);
        addRib(this.currentView, backspaceCmd, tutorialC);
        addRib(this.currentView, enterCmd, storageChoiceC);
        addRib(this.currentView, idsPeriodicCmd, exitC);
        addRib(tutorialC, previousCmd, prcSearchC);
        addRib(tutorialC, skipCmd, this.currentView);
        addRib(storageChoiceC, previousCmd, connectAlertC);
        addRib(storageChoiceC, skipCmd, this.currentView);
        addRib(connectAlertC, previousCmd, prcDownloadC);
        addRib(connectAlertC, skipCmd, storageChoiceC);
        addRib(prcDownloadC, backspaceCmd, loadingC);
        addRib(prcDownloadC, enterCmd, this.defaultMenu);
        addRib(prcDownloadC, idsLnkDirectionsCmd, confirmCopyC);
        addRib(prcDownloadC, idsContextDictCmd, noDictC);
        addRib(prcDownloadC, switchCmd, this.currentView);
        addRib(this.defaultMenu, doneCmd, this.currentView);
        addRib(prcSearchC, backspaceCmd, loadingC);
        addRib(prcSearchC, enterCmd, this.defaultMenu);
        addRib(prcSearchC, idsLnkDirectionsCmd, confirmCopyC);

        addRib(confirmCopyC, confirmCmd, baseMoveC);
        addRib(confirmCopyC, denyCmd, loadingC);
        addRib(loadingC, backspaceCmd, flashC);
        addRib(loadingC, enterCmd, this.defaultMenu);
        addRib(baseMoveC, backspaceCmd, loadingC);
        addRib(baseMoveC, enterCmd, this.defaultMenu);
        addRib(baseMoveC, switchCmd, confirmCopyC);

        addRib(flashC, silentProceedCmd, aboutC);
        addRib(aboutC, cancelCmd, flashC);
        addRib(aboutC, backspaceCmd, aboutFC);
        addRib(aboutC, enterCmd, animatorA);
        addRib(animatorA, spaceCmd, mainC);
        addRib(animatorA, switchCmd, aboutC);
        addRib(aboutC, nextCmd, aboutC);

        addRib(flashC, editCmd, registerC);
        addRib(registerC, buyCmd, flashD);
        addRib(registerC, doneCmd, registerC);
        addRib(registerC, cancelCmd, flashC);
        addRib(registerC, backspaceCmd, requestBuyC);
        addRib(registerC, enterCmd, askEmailC);
        addRib(registerC, idsDisplayDictCmd, flashC);

        addRib(requestBuyC, doneCmd, flashC);

        addRib(askEmailC, doneCmd, registerC);

        addRib(noDictC, retryCmd, prcDownloadC);
        addRib(noDictC, cancelCmd, this.currentView);
        addRib(exitC, backspaceCmd, this.currentView);
        addRib(exitC, doneCmd, null);
        addRib(exitC, enterCmd, flashC);
        addRib(flashC, idsPeriodicCmd, exitC);
    }


    public final void onSelect(ListItem item) {
        MenuEntry entry = (MenuEntry) this.itemsByKey.get(item);
        if (entry == null) return;
        executeCommand(entry);
    }


    private MenuEntry createItem(int labelKey, String label, int type, int column, int subColumn) {
        MenuEntry ent = new MenuEntry(labelKey, label, type, column, subColumn);
        this.itemsByKey.put(ent.item, ent);
        addCommand(ent);
        return ent;
    }

    private MenuEntry createItemById(int idsPeriodicCmd) {
        MenuEntry id = new MenuEntry(idsPeriodicCmd);
        addCommand(id);
        return id;
    }

    protected final void fireRibs() {
        Enumeration conditionIter = this.ribs.elements();
        Transition rib = null;

        while (conditionIter.hasMoreElements()) {
            rib = (Transition) conditionIter.nextElement();
            MenuEntry command;
            if ((command = (MenuEntry) rib.command).item != null) {
                rib.fromNode.execute(rib.command);
            }
        }
    }

    public static DisplayCanvas getCanvas() {
        return canvas;
    }

    public final synchronized void restart() {
        canvas.show();
        enterNode(this.startNode);
    }

    public final void rebuild() {
        UiUtil.clearFonts();
        canvas.clearCache();
        this.itemsByKey.clear();
        MenuEntry.reset();
        super.rebuild();
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
    }

    public final Animation getSpinner() {
        return this.spinner;
    }

    public final void refresh() {
        Enumeration menuCommands = this.commands.elements();
        MenuEntry menuCommand = null;


        while (menuCommands.hasMoreElements()) {
            if ((menuCommand = (MenuEntry) menuCommands.nextElement()).item != null) {
                menuCommand.item.type = (menuCommand.index == 0) ? Align.LEFT : Align.RIGHT;
            }
        }

        MenuEntry.initialize();
    }

    public final Display getDisplay() {
        return this.display;
    }

    public static void stopAnimators() {
        if (animatorD != null) animatorD.updateFrame();
        if (animatorC != null) animatorC.updateFrame();
        if (animatorB != null) animatorB.updateFrame();
        if (animatorA != null) animatorA.updateFrame();
    }
}
