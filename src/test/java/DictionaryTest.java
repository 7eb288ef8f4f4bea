/*
 * Checks SpellDictionary against sample PRC files on an emulated memory card. insertCard copies
 * two files into a temporary folder and registers it as the file system root, and open() reloads
 * the 02A3 dictionary before each test. Two Recorder instances serve as the full and demo
 * strategies: they gather decoded article parts and share one map of licence rows, so a reload
 * within a test sees counters changed before it. Other tests write PRC files built by
 * DictionaryEncoder to check collation groups and failed loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.codec.BlockCoder;
import app.codec.BlockHeader;
import app.codec.CodeException;
import app.codec.FormatException;
import app.codec.IndexedHeader;
import app.codec.LookupException;
import app.codec.SpellDictionary;
import app.codec.TextCodec;
import dictionary.DictionaryEncoder;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sample dictionary (stubs/dictionary/*.prc) read from the memory card, as SlovoEd.run opens it. */
public class DictionaryTest {

    @ClassRule
    public static TemporaryFolder card = new TemporaryFolder();

    static final String DIR = "file:///card/";

    /** Records what the engine hands to a strategy; keeps the licence rows as SaveManager does. */
    static final class Recorder implements BlockCoder {
        final List<String> parts = new ArrayList<>();
        final Map<Integer, int[]> rows;

        Recorder(Map<Integer, int[]> rows) { this.rows = rows; }

        public boolean encode(IndexedHeader header, BlockHeader tree, char[] text, int step, int partCount) {
            if (step == 0 || step == 3) parts.clear();
            if (step == 1) parts.add(tree.getFlags() + ":" + new String(text, 0, TextCodec.charLength(text)));
            return true;
        }

        /**
         * Stores a copy, so later changes to the engine's array do not reach the map.
         */
        public void update(int line, int[] row) { rows.put(line, row.clone()); }

        /**
         * Copies the first three stored values into row and reports whether a stored row existed.
         * For an unknown line, row is left untouched.
         */
        public boolean check(int line, int[] row) {
            int[] stored = rows.get(line);
            if (stored != null) System.arraycopy(stored, 0, row, 0, 3);
            return stored != null;
        }
    }

    /**
     * These are instance fields, so JUnit makes a fresh map, fresh recorders and a fresh
     * dictionary for each test.
     */
    Map<Integer, int[]> rows = new HashMap<>();
    Recorder full = new Recorder(rows), demo = new Recorder(rows);
    SpellDictionary dict = new SpellDictionary();

    @BeforeClass
    public static void insertCard() throws Exception {
        File dir = card.newFolder("card");
        for (String key : new String[]{"02A3", "02A4"})
            Files.copy(new File("stubs/dictionary/" + key + ".prc").toPath(), new File(dir, key + ".prc").toPath());
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", card.getRoot().getAbsolutePath());
        // fsRoot points the emulator's file connection at the temporary root, where the card
        // folder sits.
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
    }

    @Before
    public void open() {
        dict.load(DIR, "02A3", new BlockCoder[]{full, demo, null}, new PrcFileReader());
    }

    static char[] chars(String s) {
        // Appends a '\0' terminator, so "ho" gives three chars.
        return (s + "\0").toCharArray();
    }

    String article(SpellDictionary d, String word) {
        // Looks the word up, decodes its article with 1 as the second argument, and returns full's
        // parts joined by '|'.
        d.getWord(d.findIndex(chars(word)), 1);
        return String.join("|", full.parts);
    }

    @Test
    public void listsHeadwordsInOrder() {
        List<String> words = new ArrayList<>();
        // Walks all 20 indexes. Index 20, one past the last, must throw LookupException.
        for (int i = 0; i < dict.getDictionary().getCount(); i++) words.add(dict.getWord(i, 0));
        assertEquals(Arrays.asList("bank", "beautiful", "book", "bread", "car", "cat", "day", "dog", "door", "friend",
                "good", "home", "house", "milk", "night", "read", "school", "small", "tree", "water"), words);
        assertEquals("water", dict.getWord(19, 0));
        // Reading index 9 after 19 moves backwards through the list.
        assertEquals("friend", dict.getWord(9, 0));   // back again: from the key index
        try {
            dict.getWord(20, 0);
            fail();
        } catch (LookupException expected) {
        }
    }

    @Test
    public void twoThreadsLookingUpGetTheirOwnWords() throws Exception {
        String[] seen = new String[2];
        // Another thread reads index 19 while this one reads indexes 0 and 9, up to 3000 rounds
        // each. A wrong word marks seen, which must stay all null.
        Thread other = new Thread(() -> {
            for (int n = 0; n < 3000 && seen[1] == null; n++)
                if (!dict.getWord(19, 0).equals("water")) seen[1] = "water";
        });
        other.start();
        for (int n = 0; n < 3000 && seen[0] == null; n++) {
            char[] row = dict.getWordChars(9, 0);
            if (!dict.getWord(0, 0).equals("bank") || !new String(row, 0, TextCodec.charLength(row)).equals("friend"))
                seen[0] = "bank, friend";
        }
        other.join();
        assertArrayEquals(new String[2], seen);
    }

    @Test
    public void findsWordByPrefix() {
        // "ho" finds home, the first headword with that prefix, ahead of house. Case is ignored,
        // as "HOUSE" and "School" show. "door" sorts after "dog" because 'o' > 'g' at the third
        // letter.
        assertEquals("home", dict.getWord(dict.findIndex(chars("ho")), 0));
        assertEquals("house", dict.getWord(dict.findIndex(chars("HOUSE")), 0));
        assertEquals("water", dict.getWord(dict.findIndex(chars("wat")), 0));
        assertEquals(0, dict.compareWords(chars("School"), chars("school")));
        assertTrue(dict.compareWords(chars("door"), chars("dog")) > 0);
    }

    @Test
    public void collationGroupsExpandAndEndWithTheTable() throws Exception {
        // the collation with two groups: "\u00df" sorts as "ss", "ch" as c h; a "c" without h matches no group
        List<DictionaryEncoder.Section> sections = DictionaryEncoder.read(new File("stubs/dictionary/words.txt"));
        Map<String, byte[]> blocks = DictionaryEncoder.encode(sections.get(0), sections.get(1));
        // The block grows to 1028 + 64 bytes. Offset 1024 gets the group count 2, and the two
        // groups of eight ints (32 bytes each) fill offsets 1028 to 1091.
        ByteBuffer comp = ByteBuffer.wrap(Arrays.copyOf(blocks.get("COMP0000"), 1028 + 64)).putInt(1024, 2);
        comp.position(1028);
        for (int key : new int[]{0xDF000000, 0x63680000})
            comp.putInt(key).putInt(key).putInt(-1).putInt(0).putInt((key == 0xDF000000 ? 's' : 'c') << 8)
                    .putInt((key == 0xDF000000 ? 's' : 'h') << 8).putInt(-1).putInt(-1);
        blocks.put("COMP0000", comp.array());
        Files.write(new File(card.getRoot(), "card/0CMP.prc").toPath(), DictionaryEncoder.prc("0CMP", blocks));
        // A new dictionary loads the rewritten file, so the comparisons below use the added
        // groups.
        dict = new SpellDictionary();
        dict.load(DIR, "0CMP", new BlockCoder[]{full, demo, null}, new PrcFileReader());
        assertEquals(0, dict.compareWords(chars("Stra\u00dfe"), chars("strasse")));
        // Both pairs compare equal, as the comment above describes, because the group letter
        // expands to two letters.
        assertEquals(0, dict.compareWords(chars("Fu\u00dfcreme"), chars("Fusscreme")));
    }

    @Test
    public void decodesArticleWithSensesAndLinks() {
        assertEquals("0:house|4: |4:noun|4:\n1.|4: |1:Haus|4: |4:see|4: |3:<link link=\"home\" dir=\"0\">|0:home|3:</link>"
                + "|4:\n2.|4: |1:Gebäude|4: |4:German-English:|4: |3:<link link=\"Haus\" dir=\"1\">|1:Haus|3:</link>",
                article(dict, "house"));
        assertEquals("0:milk|4: |4:noun|4: |1:Milch", article(dict, "milk"));
        // No parts reached the demo recorder; both articles went to the full strategy.
        assertEquals(0, demo.parts.size());
    }

    @Test
    public void reverseDirectionIsTheInnerDictionary() {
        // getParent yields the inner dictionary, whose from and to codes are those of "germ" and
        // "engl". There the key "tur" reaches Tür.
        SpellDictionary inner = (SpellDictionary) dict.getParent();
        assertEquals(Language.packCode("germ"), inner.getDictionary().getFromCode());
        assertEquals(Language.packCode("engl"), inner.getDictionary().getToCode());
        assertEquals("0:Tür|4: |4:f|4: |1:door", article(inner, "tur"));
        assertEquals("0:Auto|4: |4:n|4: |1:car|4: |4:English-German:|4: |3:<link link=\"car\" dir=\"1\">|1:car|3:</link>",
                article(inner, "auto"));
    }

    @Test
    public void readsInfoPages() {
        // There is one info page. readLine gives its title, and parseEntries hands its content to
        // the full recorder. The inner dictionary's title is in German.
        assertEquals(1, dict.countEntries());
        assertEquals("About this dictionary", dict.readLine(0));
        dict.parseEntries(0);
        assertEquals("0:English-German sample dictionary\n|1:A small sample made from a word list. Try the entry"
                + "|4: |3:<link link=\"house\" dir=\"0\">|0:house|3:</link>", String.join("|", full.parts));
        assertEquals("Über dieses Wörterbuch", ((SpellDictionary) dict.getParent()).readLine(0));
        assertEquals("English-German", dict.getDictionary().getText(Language.packCode("engl"), 0));
    }

    @Test
    public void refusedKeyLeavesTheCopyUnregisteredAndTheTrialCountersAsTheyWere() {
        int version = dict.getDictionary().getVersion();
        // Copied before the attempts, so the comparison after them sees any change to the row.
        int[] counters = rows.get(version).clone();
        // the form's key: "J1", the dictionary's version as four characters, three number fields
        String serial = "J1" + (char) (version >>> 24) + (char) (version >>> 16 & 255) + (char) (version >>> 8 & 255) + (char) (version & 255);
        assertFalse(dict.verifyKey(serial + "-12345-67890-11111", "J1"));
        assertFalse(dict.verifyKey(serial + "---", "J1"));
        assertArrayEquals(counters, rows.get(version));
        assertEquals(0xABCDFEED, counters[0]);
    }

    @Test
    public void unregisteredCopyShowsDemoTextAfterManyArticles() {
        int version = dict.getDictionary().getVersion();
        // The third counter is set to 40 and the dictionary is reloaded. The next article then
        // reaches no full part, while the counter keeps rising.
        rows.get(version)[2] = 40;   // articles read so far
        dict = new SpellDictionary();
        open();
        dict.getWord(0, 1);
        assertEquals(0, full.parts.size());
        assertTrue(rows.get(version)[2] > 40);
    }

    @Test
    public void missingBlockOrFileFailsToLoad() throws Exception {
        List<DictionaryEncoder.Section> sections = DictionaryEncoder.read(new File("stubs/dictionary/words.txt"));
        Map<String, byte[]> blocks = DictionaryEncoder.encode(sections.get(0), sections.get(1));
        // When the index block is missing, and for a file that does not exist (0NON), load throws
        // CodeException with code 516.
        blocks.remove("INDX0000");
        Files.write(new File(card.getRoot(), "card/0BAD.prc").toPath(), DictionaryEncoder.prc("0BAD", blocks));
        for (String key : new String[]{"0BAD", "0NON"}) {
            try {
                new SpellDictionary().load(DIR, key, new BlockCoder[]{full, demo, null}, new PrcFileReader());
                fail(key);
            } catch (CodeException expected) {
                assertEquals(516, expected.getCode());
            }
        }
    }

    @Test(expected = FormatException.class)
    public void malformedHeaderFailsToLoad() throws Exception {
        List<DictionaryEncoder.Section> sections = DictionaryEncoder.read(new File("stubs/dictionary/words.txt"));
        Map<String, byte[]> blocks = DictionaryEncoder.encode(sections.get(0), sections.get(1));
        // A header cut to 40 bytes makes load throw FormatException.
        blocks.put("HEAD0000", Arrays.copyOf(blocks.get("HEAD0000"), 40));
        Files.write(new File(card.getRoot(), "card/0HDR.prc").toPath(), DictionaryEncoder.prc("0HDR", blocks));
        new SpellDictionary().load(DIR, "0HDR", new BlockCoder[]{full, demo, null}, new PrcFileReader());
    }
}
