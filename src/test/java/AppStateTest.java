/*
 * Checks the state the application starts from, on an emulated device started once for the whole
 * class. The stub MIDlet made in device() is only passed to SaveManager so it can open its record
 * stores. The tests call static classes (Localization, RecentHistory, SaveManager), so they set
 * the values they assert instead of relying on a fresh state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** The rules the start and the jobs rest on: the interface language picked at start-up, and the recent history (J2)
 *  and the settings (J6) kept in MicroEmulator's memory record stores. */
public class AppStateTest {
    private static MIDlet midlet;

    @BeforeClass
    public static void device() throws Exception {
        InstallTestSupport.startDevice();
        // Common keeps the application descriptor in a private field. Reflection reaches it so
        // that a MIDlet-Version attribute is present before any test runs.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((JadProperties) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("MIDlet-Version", "1.0.0");
        // Its lifecycle methods are empty, and the object is never started. It serves only as the
        // handle that SaveManager's load methods take.
        midlet = new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
    }

    @Test
    public void startUpLanguageFollowsTheDeviceLocaleAndFallsBackToEnglish() {
        // Each pair is the locale property and the expected ISO code. The region is dropped
        // ("de-DE" gives "de"), while an absent property and "ja-JP" both give "en".
        String[][] cases = {{null, "en"}, {"de-DE", "de"}, {"ru", "ru"}, {"ja-JP", "en"}};
        for (String[] c : cases) {
            if (c[0] == null) System.clearProperty("microedition.locale");
            else System.setProperty("microedition.locale", c[0]);
            Localization.detectLocale();
            assertEquals(c[0], c[1], Localization.getLocale().getIsoCode());
        }
        // Removed again so later tests do not inherit the last locale set in the loop.
        System.clearProperty("microedition.locale");
    }

    @Test
    public void languagesAreFoundByTheirIsoCodesAndTheirKeypadsOfferTheirLetters() {
        assertEquals("finn", new Language("fi", false).getFourCharCode());
        assertEquals("chin", new Language("zh", false).getFourCharCode());
        // Splitting the layout at '|' gives the letter groups of the keys. Index 3 is the fourth
        // group, where the French and Catalan layouts differ in one accented letter.
        assertEquals("ghi\u00ee\u00ef", new Language("fren").getInputLayout().split("\\|")[3]);
        assertEquals("ghi\u00ed\u00ef", new Language("ctln").getInputLayout().split("\\|")[3]);
    }

    @Test
    public void selfClosingTagIsOpenedAndClosedByItsName() {
        StringBuilder events = new StringBuilder();
        TagParser parser = new TagParser();
        parser.setHandler(new TagHandler() {
            public void onEndTag(String tag) { events.append("/" + tag + " "); }
            public void onStartTag(String tag, Hashtable attributes) { events.append(tag + attributes + " "); }
        });
        parser.parse("<row/>");
        // A self-closing tag gives a start event with an empty attribute table, printed as {},
        // followed by an end event of the same name.
        assertEquals("row{} /row ", events.toString());
    }

    @Test
    public void historyIsNewestFirstWithoutRepeatsAtMostTwentyAndReadsBackInOrder() throws Exception {
        LangPair pair = new LangPair("en-de");
        // Traced: the 22 pushes keep w21 down to w2. The reversed w5 is a new entry and drops w2.
        // Then w10 moves to the front, giving w10, w5, w21, w20 … w11, w9 … w5, w4, w3.
        for (int i = 0; i < 22; i++) RecentHistory.push("w" + i, pair);
        RecentHistory.push("w5", pair.reversed());
        RecentHistory.push("w10", pair);
        assertEquals(20, RecentHistory.size());
        assertEquals("w10", RecentHistory.labelAt(0));
        assertEquals("w5", RecentHistory.labelAt(1));
        assertEquals(pair.reversed(), RecentHistory.langPairAt(1));
        assertEquals("w21", RecentHistory.labelAt(2));
        assertEquals("w5", RecentHistory.labelAt(17)); // the same word in the other direction stays
        assertEquals("w3", RecentHistory.labelAt(19));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RecentHistory.write(new DataOutputStream(bytes));
        // Pushed after writing, so the read below must replace the list rather than add to it for
        // the size and both ends to match.
        RecentHistory.push("later", pair);
        RecentHistory.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(20, RecentHistory.size());
        assertEquals("w10", RecentHistory.labelAt(0));
        assertEquals("w3", RecentHistory.labelAt(19));
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        // Both stores are read before the setters run. The values set next are saved, overwritten
        // in memory and then read back.
        SaveManager.loadItems(midlet);
        SaveManager.loadSettings(midlet);
        SaveManager.setAutoLocale(false);
        SaveManager.setUiLocale(new Language("de"));
        SaveManager.setVirtualKeyboard(false);
        SaveManager.setSearchText("haus");
        SaveManager.setLanguage(new LangPair("de-en"));
        SaveManager.setModified(true);
        SaveManager.saveSettings();

        // These are the opposite values, so the assertions below can only pass if loadSettings
        // takes them from the saved record.
        SaveManager.setAutoLocale(true);
        SaveManager.setUiLocale(new Language("en"));
        SaveManager.setVirtualKeyboard(true);
        SaveManager.setSearchText("");
        SaveManager.setLanguage(new LangPair("en-de"));
        SaveManager.loadSettings(midlet);
        assertFalse(SaveManager.isAutoLocale());
        assertEquals("de", SaveManager.getUiLocale().getIsoCode());
        assertFalse(SaveManager.isVirtualKeyboard());
        assertEquals("haus", SaveManager.getSearchText());
        assertEquals(new LangPair("de-en"), SaveManager.getLanguage());
    }

    /**
     * Builds a record value by value. A String is written by writeUTF (its length, then its
     * bytes), a Long as eight bytes, and any other value as a four-byte int.
     */
    private static byte[] record(Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof String) out.writeUTF((String) v);
            else if (v instanceof Long) out.writeLong((Long) v);
            else out.writeInt((Integer) v);
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadRecordsThatBreakOffAreNotReadBack() throws Exception {
        SaveManager.loadItems(midlet);
        // counter, nickname, the files ("b" without its time); then counter, nickname, no files, the stores ("c" without its time)
        for (byte[] data : new byte[][] {record(0, "", 2, "a", 5L, "b"), record(0, "", 0, 1, "c", 1)}) {
            // Each record goes into record 1 of the download store, replacing the one before it,
            // and is then loaded on its own.
            RecordStore rs = RecordStore.openRecordStore(AppConfig.prcLoadingStoreName, true);
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            SaveManager.loadItems(midlet);
        }
        // Only the complete file entry survives: "a" with its 5 downloaded bytes. The entries that
        // break off before their time are not read back.
        assertEquals(5, SaveManager.findEntry("a").downloadedBytes);
        assertNull(SaveManager.findEntry("b"));
        assertNull(SaveManager.findItem("c"));
    }
}
