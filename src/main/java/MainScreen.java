/*
 * Builds the application's screen graph and holds the display state the screens share. The
 * constructor creates the static canvas and a spinner that is started and then hidden. It then
 * calls rebuild, which clears fonts, caches and the item map before rebuilding through the
 * superclass. defineNodes creates the MenuEntry commands, the screen nodes and the addRib
 * transitions between them, with searchC as the start node. List selections come back through
 * onSelect, which maps the chosen item to its entry and executes it. refresh and attachCommands
 * walk the inherited commands and ribs, and restart shows the canvas and re-enters the start node.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import app.ui.Node;
import app.ui.Transition;
import app.ui.UiController;
import app.widget.SoftKeys;
import app.widget.Animation;
import app.widget.ScreenController;
import app.widget.DisplayCanvas;
import app.widget.ItemListener;
import app.widget.ListItem;
import app.widget.Refreshable;
import app.widget.UiUtil;

public final class MainScreen
        extends UiController
        implements ScreenController, Refreshable, ItemListener {
    /**
     * Static, so the most recently constructed MainScreen replaces it for every caller of
     * getCanvas. defineNodes calls canvas.supportsAnimation(), so the field must be set before
     * that method runs.
     */
    protected static DisplayCanvas canvas;
    /**
     * Holds the InstallChoiceScreen built in defineNodes. tutorialC, storageChoiceC, prcDownloadC,
     * messageScreen, noDictC and keyWizardC all have transitions back to it.
     */
    public Node installScreen;
    ReaderView cursor;
    /**
     * Shared message screen reached from the four wait screens, searchC, prcDownloadC, prcSearchC,
     * loadingC and baseMoveC. Its only transition here is on doneCmd and leads to installScreen.
     */
    protected MessageScreen messageScreen;
    protected SlovoEd app;
    /**
     * The four wait screens are static so stopAnimators can reach them without an instance. Each
     * is a SplashScreen when the canvas supports animation and a WaitScreen otherwise.
     */
    private static TimedScreen searchWait;
    private static TimedScreen articleWait;
    private static TimedScreen historyWait;
    private static TimedScreen infoWait;
    private final Display display;
    /**
     * Maps each labelled entry's list item to its MenuEntry so onSelect can resolve a selection.
     * It is cleared on every rebuild.
     */
    private Hashtable itemsByKey = new Hashtable();
    /**
     * Started and then hidden in the constructor, and handed out through getSpinner.
     */
    private Animation spinner;

    public final SlovoEd getApp() {
        return this.app;
    }

    public MainScreen(SlovoEd app) {
        // Both this field and the canvas take Display.getDisplay(app), which MIDP returns as the
        // one Display of this MIDlet, so the canvas draws on the display that getDisplay returns.
        this.display = Display.getDisplay(app);
        this.app = app;
        canvas = new DisplayCanvas(Display.getDisplay(app), true, false, this);
        canvas.initialize();
        canvas.activate();

        // If one image fails to load, the frames after it are skipped and the spinner is built
        // from only the frames read so far, possibly none.
        Vector frames = new Vector();
        try {
            frames.addElement(Image.createImage("/wait1.png"));
            frames.addElement(Image.createImage("/wait2.png"));
            frames.addElement(Image.createImage("/wait3.png"));
            frames.addElement(Image.createImage("/wait4.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The Animation takes the canvas, so the canvas has to be created and activated first. The
        // spinner sits at 0,0 with a 200-millisecond frame delay.
        this.spinner = new Animation(canvas, 0, 0, frames, true);
        this.spinner.setFrameDelay(200L);
        this.spinner.start();
        this.spinner.setVisible(false);
        this.spinner.setPriority((byte) -120);

        PrcInitTask.setHandler(this);
        // rebuild ends with a one-second sleep, so construction blocks at least that long. The
        // static canvas is already assigned when rebuild runs.
        rebuild();
        SoftKeys.register(this);

        // Created with zeros and nulls for its other arguments. Its colours and scroll bar come
        // from Theme.applyCursorStyle.
        this.cursor = new ReaderView(this, null, 0, 0, 0, 0, null, null);
        Theme.applyCursorStyle(this.cursor);
    }


    public final void defineNodes() {
        // Built directly with an extra boolean argument, but registered the same way createItem
        // does: in itemsByKey under its item and through addCommand.
        MenuEntry translateCmd = new MenuEntry(3, Localization.getString("shdd.translate"), 0, 10, 0, false);
        this.itemsByKey.put(translateCmd.item, translateCmd);
        addCommand(translateCmd);

        // row numbers the menu entries. Java evaluates arguments left to right, so createItem(...,
        // row, row++) passes the same value twice and then advances row. Without the directions
        // entry, history gets 49, settings 50, registration 51, check updates 52, about and info
        // both 53 (the about call does not advance row), help 54, and exit column 55. With
        // directions present, directions takes 49 and every later value is one higher.
        int row = 49;
        MenuEntry directionsCmd = null;
        // The directions entry exists only when the feature is enabled or a fallback URL is set.
        // It also decides whether otherDictCmd and the searchC transitions to directionsC and
        // dictionariesC are created.
        if ((SlovoEd.isFeatureEnabled()) || (AppConfig.fallbackUrl.length() > 0)) {
            directionsCmd = createItem(12, Localization.getString("shdd.directions"), 1, 49, 49);
            row++;
        }
        MenuEntry historyCmd = createItem(37, Localization.getString("shdd.history"), 1, row, row++);
        MenuEntry settingsCmd = createItem(33, Localization.getString("shdd.settings"), 1, row, row++);
        MenuEntry registrationCmd = createItem(14, Localization.getString("shdd.registration"), 1, row, row++);
        MenuEntry buyCmd = createItem(7, Localization.getString("shdd.buy"), 1, 20, 50);
        MenuEntry retryCmd = createItem(18, Localization.getString("shdd.retry"), 1, 0, 0);
        MenuEntry checkUpdatesCmd = createItem(50, Localization.getString("IDS_MENU_CHECK_UPDATES"), 1, row, row++);
        MenuEntry aboutCmd = createItem(1, Localization.getString("shdd.about"), 1, row, row);
        MenuEntry infoCmd = createItem(38, Localization.getString("shdd.info"), 1, row, row++);
        MenuEntry helpCmd = createItem(8, Localization.getString("shdd.help"), 1, row, row++);
        MenuEntry exitCmd = createItem(2, Localization.getString("shdd.exit"), 1, row, 48);
        MenuEntry closeCmd = createItem(51, Localization.getString("shdd.exit"), 0, row, 0);
        MenuEntry doneCmd = createItem(39, Localization.getString("shdd.done"), 1, 10, 49);
        MenuEntry cancelCmd = createItem(15, Localization.getString("shdd.cancel"), 0, 0, 0);
        MenuEntry goCmd = createItem(34, Localization.getString("shdd.go"), 1, 0, 0);
        MenuEntry downloadCmd = createItem(41, Localization.getString("IDS_CAP_DOWNLOAD"), 1, 0, 0);
        MenuEntry selectCmd = createItem(21, Localization.getString("shdd.select"), 1, 0, 49);
        MenuEntry stopCmd = createItem(4, Localization.getString("shdd.stop"), 0, 0, 0);
        MenuEntry moreCmd = createItem(20, Localization.getString("shdd.more"), 1, 10, 50);
        MenuEntry nextStepCmd = createItem(5, Localization.getString("shdd.nextStep"), 1, 0, 0);
        MenuEntry backCmd = createItem(11, Localization.getString("shdd.back"), 0, 0, 0);
        MenuEntry confirmCmd = createItem(35, Localization.getString("shdd.yes"), 1, 0, 0);
        MenuEntry denyCmd = createItem(43, Localization.getString("shdd.no"), 0, 0, 0);
        // This entry is still registered in itemsByKey and as a command, although no transition
        // below uses its result.
        createItem(52, Localization.getString("shdd.continue"), 1, 0, 0);

        MenuEntry otherDictCmd = null;
        // The label drops the last character of this localized string, so the string must be
        // non-empty or substring(0, -1) throws; a five-character string yields its first four.
        String otherDict = Localization.getString("IDS_OTHER_DICTIONARY");
        if (directionsCmd != null)
            otherDictCmd = createItem(47, otherDict.substring(0, otherDict.length() - 1), 1, 0, 49);
        MenuEntry historyBackCmd = createItem(48, Localization.getString("shdd.history_back"), 1, 30, 50);
        MenuEntry historyForwardCmd = createItem(49, Localization.getString("shdd.history_forward"), 1, 20, 50);

        // These entries carry only an id and are not put in itemsByKey, so onSelect never resolves
        // them. They appear here only as rib commands, such as backspaceCmd and enterCmd on the
        // update and install screens.
        MenuEntry spaceCmd = createItemById(23);
        MenuEntry backspaceCmd = createItemById(16);
        MenuEntry enterCmd = createItemById(17);
        MenuEntry idsLnkDirectionsCmd = createItemById(26);
        MenuEntry idsContextDictCmd = createItemById(44);
        MenuEntry idsDisplayDictCmd = createItemById(45);
        MenuEntry idsTranslateCmd = createItemById(46);
        MenuEntry keyWizardCmd = createItemById(40);

        // Every screen below receives this controller, except quitC, which is built from the
        // SlovoEd app.
        SearchScreen searchC = new SearchScreen(this);
        CatalogLoader quitC = new CatalogLoader(this.app);
        MenuForm mainC = new MenuForm(this);
        HistoryScreen historyC = new HistoryScreen(this);
        SettingsForm settingsC = new SettingsForm(this);
        AboutScreen aboutC = new AboutScreen(this);
        HelpScreen helpC = new HelpScreen(this);
        InfoScreen infoC = new InfoScreen(this);
        MoveConfirmScreen confirmCopyC = new MoveConfirmScreen(this);
        // The wait screens are created anew each time this runs. They replace any earlier static
        // instances that stopAnimators would reach.
        if (canvas.supportsAnimation()) {
            searchWait = new SplashScreen(this);
            articleWait = new SplashScreen(this);
            historyWait = new SplashScreen(this);
            infoWait = new SplashScreen(this);
        } else {
            searchWait = new WaitScreen(this);
            articleWait = new WaitScreen(this);
            historyWait = new WaitScreen(this);
            infoWait = new WaitScreen(this);
        }
        RegistrationForm registerC = new RegistrationForm(this);
        MessageScreen requestBuyC = new MessageScreen(this);
        MessageScreen askEmailC = new MessageScreen(this);
        this.messageScreen = new MessageScreen(this);
        MessageScreen noDictC = new MessageScreen(this);
        MessageScreen checkErrorC = new MessageScreen(this);
        KeyWizardScreen keyWizardC = new KeyWizardScreen(this);
        DictionaryMenu directionsC = new DictionaryMenu(this);
        DictionaryScreen dictionariesC = new DictionaryScreen(this);
        UpdateScreen infoUpdateC = new UpdateScreen(this, true);
        UpdateScreen updateC = new UpdateScreen(this, false);
        PrcDownloadScreen prcDownloadC = new PrcDownloadScreen(this);
        PrcSearchScreen prcSearchC = new PrcSearchScreen(this);
        StorageChoiceScreen storageChoiceC = new StorageChoiceScreen(this);
        this.installScreen = new InstallChoiceScreen(this);
        TutorialScreen tutorialC = new TutorialScreen(this);
        BaseMoveScreen baseMoveC = new BaseMoveScreen(this);
        ConnectAlertScreen connectAlertC = new ConnectAlertScreen(this);
        LoadingScreen loadingC = new LoadingScreen(this);

        // restart re-enters this node.
        this.startNode = searchC;
        // Update-check flow: searchC opens infoUpdateC, which leads to quitC on go, to searchC on
        // stop or cancel, to checkErrorC on backspaceCmd and to requestBuyC on enterCmd.
        // checkErrorC can retry back into infoUpdateC.
        addRib(checkErrorC, retryCmd, infoUpdateC);
        addRib(checkErrorC, cancelCmd, searchC);
        addRib(searchC, checkUpdatesCmd, infoUpdateC);
        addRib(infoUpdateC, goCmd, quitC);
        addRib(infoUpdateC, stopCmd, searchC);
        addRib(infoUpdateC, cancelCmd, searchC);
        addRib(infoUpdateC, backspaceCmd, checkErrorC);
        addRib(infoUpdateC, enterCmd, requestBuyC);

        // The dictionary update flow through updateC gets its own error and done message screens,
        // separate from the shared messageScreen.
        MessageScreen updateErrorC = new MessageScreen(this);
        MessageScreen updateDoneC = new MessageScreen(this);

        // where the dictionary update screens return to
        Node updateReturnC = otherDictCmd == null ? directionsC : searchC;
        // otherDictCmd is non-null exactly when directionsCmd was created. With the directions
        // entry present, done, cancel and stop in this flow return to searchC; without it they
        // return to directionsC.
        addRib(updateDoneC, doneCmd, updateReturnC);
        addRib(updateErrorC, retryCmd, updateC);
        addRib(updateErrorC, cancelCmd, updateReturnC);
        addRib(updateC, stopCmd, updateReturnC);
        addRib(updateC, cancelCmd, updateReturnC);
        addRib(updateC, backspaceCmd, updateErrorC);
        addRib(updateC, enterCmd, updateDoneC);
        addRib(updateC, idsLnkDirectionsCmd, dictionariesC);

        // Each wait screen goes to mainC on spaceCmd and to messageScreen on backspaceCmd. On
        // stopCmd, searchWait and articleWait return to searchC, historyWait to historyC and
        // infoWait to infoC.
        addRib(searchC, translateCmd, searchWait);

        addRib(searchWait, spaceCmd, mainC);
        addRib(searchWait, stopCmd, searchC);
        addRib(searchWait, backspaceCmd, this.messageScreen);
        addRib(articleWait, backspaceCmd, this.messageScreen);
        addRib(historyWait, backspaceCmd, this.messageScreen);
        addRib(infoWait, backspaceCmd, this.messageScreen);
        addRib(searchC, exitCmd, quitC);
        addRib(searchC, backspaceCmd, this.messageScreen);


        // From mainC, history back, history forward and translate all pass through articleWait,
        // moreCmd goes through searchWait, and doneCmd returns to searchC.
        addRib(mainC, doneCmd, searchC);
        addRib(mainC, historyForwardCmd, articleWait);
        addRib(mainC, historyBackCmd, articleWait);
        addRib(mainC, translateCmd, articleWait);
        addRib(mainC, moreCmd, searchWait);
        addRib(articleWait, spaceCmd, mainC);
        addRib(articleWait, stopCmd, searchC);

        if (directionsCmd != null)
            addRib(searchC, directionsCmd, directionsC);
        if (otherDictCmd != null) addRib(searchC, otherDictCmd, dictionariesC);
        addRib(directionsC, selectCmd, searchC);
        addRib(directionsC, cancelCmd, searchC);
        addRib(directionsC, backspaceCmd, dictionariesC);
        addRib(dictionariesC, downloadCmd, quitC);
        addRib(dictionariesC, cancelCmd, updateReturnC);
        addRib(dictionariesC, backspaceCmd, requestBuyC);
        addRib(dictionariesC, checkUpdatesCmd, updateC);

        addRib(searchC, historyCmd, historyC);
        addRib(historyC, doneCmd, searchC);
        addRib(historyC, translateCmd, historyWait);
        addRib(historyWait, spaceCmd, mainC);
        addRib(historyWait, stopCmd, historyC);

        // settingsC returns to searchC on done, cancel and idsDisplayDictCmd. idsTranslateCmd is
        // given a null target.
        addRib(searchC, settingsCmd, settingsC);
        addRib(settingsC, doneCmd, searchC);
        addRib(settingsC, cancelCmd, searchC);
        addRib(settingsC, idsDisplayDictCmd, searchC);
        addRib(settingsC, idsTranslateCmd, null);

        addRib(searchC, aboutCmd, aboutC);
        addRib(aboutC, cancelCmd, searchC);
        addRib(aboutC, goCmd, quitC);

        addRib(searchC, helpCmd, helpC);
        addRib(helpC, doneCmd, searchC);

        // Install flow: installScreen leads to quitC, tutorialC, storageChoiceC or keyWizardC.
        // storageChoiceC continues through connectAlertC to prcDownloadC, and tutorialC continues
        // to prcSearchC.
        addRib(this.installScreen, closeCmd, quitC);
        addRib(this.installScreen, nextStepCmd, null);
        addRib(this.installScreen, backspaceCmd, tutorialC);
        addRib(this.installScreen, enterCmd, storageChoiceC);
        addRib(this.installScreen, keyWizardCmd, keyWizardC);
        addRib(tutorialC, nextStepCmd, prcSearchC);
        addRib(tutorialC, backCmd, this.installScreen);
        addRib(storageChoiceC, nextStepCmd, connectAlertC);
        addRib(storageChoiceC, backCmd, this.installScreen);
        addRib(connectAlertC, nextStepCmd, prcDownloadC);
        addRib(connectAlertC, backCmd, storageChoiceC);
        addRib(prcDownloadC, backspaceCmd, loadingC);
        addRib(prcDownloadC, enterCmd, this.messageScreen);
        addRib(prcDownloadC, idsLnkDirectionsCmd, confirmCopyC);
        addRib(prcDownloadC, idsContextDictCmd, noDictC);
        addRib(prcDownloadC, stopCmd, this.installScreen);
        addRib(this.messageScreen, doneCmd, this.installScreen);
        addRib(prcSearchC, backspaceCmd, loadingC);
        addRib(prcSearchC, enterCmd, this.messageScreen);
        addRib(prcSearchC, idsLnkDirectionsCmd, confirmCopyC);

        // confirmCopyC leads to baseMoveC on yes and to loadingC on no. loadingC returns to
        // searchC on backspaceCmd, and baseMoveC's stopCmd goes back to confirmCopyC.
        addRib(confirmCopyC, confirmCmd, baseMoveC);
        addRib(confirmCopyC, denyCmd, loadingC);
        addRib(loadingC, backspaceCmd, searchC);
        addRib(loadingC, enterCmd, this.messageScreen);
        addRib(baseMoveC, backspaceCmd, loadingC);
        addRib(baseMoveC, enterCmd, this.messageScreen);
        addRib(baseMoveC, stopCmd, confirmCopyC);

        addRib(searchC, infoCmd, infoC);
        addRib(infoC, cancelCmd, searchC);
        addRib(infoC, backspaceCmd, aboutC);
        addRib(infoC, enterCmd, infoWait);
        addRib(infoWait, spaceCmd, mainC);
        addRib(infoWait, stopCmd, infoC);
        // This selectCmd leads from infoC back to infoC itself, as registerC's doneCmd does below
        // for registerC.
        addRib(infoC, selectCmd, infoC);

        addRib(searchC, registrationCmd, registerC);
        addRib(registerC, buyCmd, quitC);
        addRib(registerC, doneCmd, registerC);
        addRib(registerC, cancelCmd, searchC);
        addRib(registerC, backspaceCmd, requestBuyC);
        addRib(registerC, enterCmd, askEmailC);
        addRib(registerC, idsDisplayDictCmd, searchC);

        addRib(requestBuyC, doneCmd, searchC);

        addRib(askEmailC, doneCmd, registerC);

        addRib(noDictC, retryCmd, prcDownloadC);
        addRib(noDictC, cancelCmd, this.installScreen);
        addRib(keyWizardC, backspaceCmd, this.installScreen);
        addRib(keyWizardC, doneCmd, null);
        addRib(keyWizardC, enterCmd, searchC);
        addRib(searchC, keyWizardCmd, keyWizardC);
    }


    /**
     * An item registered by neither createItem nor the translate entry, including any id-only
     * entry, maps to null and is ignored.
     */
    public final void onSelect(ListItem item) {
        MenuEntry entry = (MenuEntry) this.itemsByKey.get(item);
        if (entry == null) return;
        executeCommand(entry);
    }


    /**
     * Hashtable rejects null keys, so the new entry's item must be non-null. An item equal to an
     * existing key replaces that mapping.
     */
    private MenuEntry createItem(int id, String label, int type, int column, int subColumn) {
        MenuEntry ent = new MenuEntry(id, label, type, column, subColumn);
        this.itemsByKey.put(ent.item, ent);
        addCommand(ent);
        return ent;
    }

    /**
     * Unlike createItem, this adds the entry only as a command.
     */
    private MenuEntry createItemById(int id) {
        MenuEntry entry = new MenuEntry(id);
        addCommand(entry);
        return entry;
    }

    /**
     * Only ribs whose command has a non-null item are attached to their source node. The cast
     * expects every rib command to be a MenuEntry, as all ribs built in defineNodes are.
     */
    protected final void attachCommands() {
        Enumeration ribIter = this.ribs.elements();
        Transition rib = null;

        while (ribIter.hasMoreElements()) {
            rib = (Transition) ribIter.nextElement();
            MenuEntry command;
            if ((command = (MenuEntry) rib.command).item != null) {
                rib.fromNode.attachCommand(rib.command);
            }
        }
    }

    public static DisplayCanvas getCanvas() {
        return canvas;
    }

    /**
     * Synchronized, so concurrent restarts show the canvas and enter the start node one at a time.
     */
    public final synchronized void restart() {
        canvas.show();
        enterNode(this.startNode);
    }

    /**
     * Fonts, the canvas cache, the item map and MenuEntry state are cleared before super.rebuild,
     * so the rebuild starts without entries from an earlier build. gc and a one-second sleep
     * follow, and an interrupt only cuts the sleep short.
     */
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

    /**
     * Assigns each labelled command's item to the left soft key when its index is 0 and to the
     * right one otherwise (index 2, for example, also goes right). MenuEntry.initialize runs
     * afterwards.
     */
    public final void refresh() {
        Enumeration menuCommands = this.commands.elements();
        MenuEntry menuCommand = null;


        while (menuCommands.hasMoreElements()) {
            if ((menuCommand = (MenuEntry) menuCommands.nextElement()).item != null) {
                menuCommand.item.type = (menuCommand.index == 0) ? SoftKeys.LEFT : SoftKeys.RIGHT;
            }
        }

        MenuEntry.initialize();
    }

    public final Display getDisplay() {
        return this.display;
    }

    /**
     * Calls updateFrame on each wait screen built so far. Null fields are skipped, so this can run
     * before defineNodes.
     */
    public static void stopAnimators() {
        if (searchWait != null) searchWait.updateFrame();
        if (articleWait != null) articleWait.updateFrame();
        if (historyWait != null) historyWait.updateFrame();
        if (infoWait != null) infoWait.updateFrame();
    }
}
