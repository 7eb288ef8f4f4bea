package dictionary;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

/**
 * STAND-IN for the maker's dictionary compiler, which is not part of this project.
 * It turns the word list words.txt (same folder) into the two Palm resource databases
 * 02A3.prc and 02A4.prc that app.codec.SpellDictionary reads, in exactly the block
 * format the engine reads (see the block list in {@link #encode}).
 * Run: {@code java -cp target/test-classes dictionary.DictionaryEncoder stubs/dictionary}
 */
public final class DictionaryEncoder {

    // Trees: 0..2 code the headwords and the part lists, 3.. are the parts of an article
    static final int WORD = 0, PREFIX = 1, PARTS = 2, HEAD = 3, SENSE = 4, TRANS = 5, NOTE = 6,
            LINK_TAG = 7, LINK_WORD = 8, LINK_END = 9, XLINK_TAG = 10, XLINK_WORD = 11, SPACE = 12, TREES = 13;
    static final int FORMAT = 600;       // below 615: headwords and data share the ARRY stream
    static final int LENGTH_BITS = 16;   // stored data length of an entry with many parts
    static final int MARK_PARTS = 4;     // entries with at least 4 parts store their data length
    static final int LONG_PARTS = 8;     // ... and with this many, also the length of the parts
    static final int INDEX_EVERY = 4;    // a key index record every 4 entries
    static final int TRAILER = 60;       // the header's fifteen ints, then the version text
    static final int LINK_COLOR = 0x0000C0;
    static final Charset CP = Charset.forName("windows-1252");
    static final String[] UI_LANGS = {"engl", "russ", "fren", "ital", "germ", "span"};

    public static final class Section {
        String key, from, to, version, name, title;
        String[] info;
        List<String[]> entries = new ArrayList<>();   // headword, parts...
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/dictionary");
        List<Section> dicts = read(new File(dir, "words.txt"));
        for (int i = 0; i < 2; i++) {
            Section d = dicts.get(i);
            Files.write(new File(dir, d.key + ".prc").toPath(), prc(d.key, encode(d, dicts.get(1 - i))));
        }
    }

    public static List<Section> read(File words) throws IOException {
        List<Section> dicts = new ArrayList<>();
        Section d = null;
        for (String line : Files.readAllLines(words.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                String[] head = line.substring(1, line.indexOf(']')).split(" ");
                String[] names = line.substring(line.indexOf(']') + 1).split("\\|");
                dicts.add(d = new Section());
                d.key = head[0]; d.from = head[1]; d.to = head[2]; d.version = head[3];
                d.name = names[0].trim(); d.title = names[1].trim();
                continue;
            }
            String[] parts = line.split("\\|");
            for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
            if (parts[0].startsWith("info ")) {
                parts[0] = parts[0].substring(5);
                d.info = parts;
            } else {
                d.entries.add(parts);
            }
        }
        return dicts;
    }

    // ---------------------------------------------------------------- text

    static char[] table() {
        char[] t = new char[256];
        for (int b = 0; b < 256; b++) {
            char c = new String(new byte[]{(byte) b}, CP).charAt(0);
            t[b] = c == '\uFFFD' ? (char) b : c;
        }
        return t;
    }

    static byte[] bytes(String s) {
        return s.getBytes(CP);
    }

    // Collation weight of a char: letters by their base letter, case ignored;
    // digits and space as themselves; anything else is skipped (-1)
    static int weight(char c) {
        if (c == ' ' || Character.isDigit(c)) return c;
        if (!Character.isLetter(c)) return -1;
        return Character.toLowerCase(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0));
    }

    // The comparison app.codec.Collation makes with the COMP block written below
    static int collate(String a, String b) {
        int i = 0, j = 0;
        while (true) {
            while (i < a.length() && weight(a.charAt(i)) < 0) i++;
            while (j < b.length() && weight(b.charAt(j)) < 0) j++;
            if (i == a.length() || j == b.length()) return (i == a.length() ? 0 : 1) - (j == b.length() ? 0 : 1);
            int d = weight(a.charAt(i++)) - weight(b.charAt(j++));
            if (d != 0) return d;
        }
    }

    // ---------------------------------------------------------------- bits

    // One step of an entry's bit stream: a symbol of a tree, or a raw value
    static final class Op {
        final int tree, value, bits;
        final String sym;   // symbol bytes as ISO-8859-1 chars
        Op(int tree, String sym) { this.tree = tree; this.sym = sym; value = 0; bits = 0; }
        Op(int value, int bits) { tree = -1; sym = null; this.value = value; this.bits = bits; }
    }

    static void text(List<Op> ops, int tree, byte[] text) {
        for (byte b : text) ops.add(new Op(tree, String.valueOf((char) (b & 255))));
        ops.add(new Op(tree, "\0"));
    }

    static String raw(int value, int bits) {
        StringBuilder s = new StringBuilder();
        for (int i = bits - 1; i >= 0; i--) s.append((value >>> i & 1) == 1 ? '1' : '0');
        return s.toString();
    }

    static String bits(List<Op> ops, Map<Integer, Map<String, String>> codes) {
        StringBuilder s = new StringBuilder();
        for (Op op : ops) {
            s.append(op.tree < 0 ? raw(op.value, op.bits) : codes.get(op.tree).get(op.sym));
        }
        return s.toString();
    }

    static byte[] pack(String bits) {
        byte[] out = new byte[(bits.length() + 7) / 8 + 4];   // padded: a seek may read past the end
        for (int i = 0; i < bits.length(); i++)
            if (bits.charAt(i) == '1') out[i >> 3] |= 0x80 >> (i & 7);
        return out;
    }

    static int bitsFor(int n) {
        int b = 1;
        while ((1 << b) < n) b++;
        return b;
    }

    // ---------------------------------------------------------------- trees

    static final class Node {
        final int count, order;
        final String sym;
        final Node left, right;
        Node(int count, int order, String sym, Node left, Node right) {
            this.count = count; this.order = order; this.sym = sym; this.left = left; this.right = right;
        }
    }

    // Huffman tree of the counted symbols as the bytes after the 84-byte tree header:
    // a node is 2 bytes, pointer to its left child | 0x8000 right child is a leaf |
    // 0x4000 left child is a leaf; the right child follows the node, a leaf is its symbol.
    // A '1' bit goes right.
    static byte[] huffman(Map<String, Integer> counts, Map<String, String> codes) {
        PriorityQueue<Node> queue = new PriorityQueue<>((x, y) -> x.count != y.count ? x.count - y.count : x.order - y.order);
        int order = 0;
        for (Map.Entry<String, Integer> e : new TreeMap<>(counts).entrySet())
            queue.add(new Node(e.getValue(), order++, e.getKey(), null, null));
        if (queue.size() == 1) queue.add(new Node(0, order++, "\u00ff\0", null, null));   // never written
        while (queue.size() > 1) {
            Node a = queue.poll(), b = queue.poll();
            queue.add(new Node(a.count + b.count, order++, null, a, b));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialize(queue.poll(), 0, "", out, codes);
        return out.toByteArray();
    }

    static void serialize(Node n, int base, String path, ByteArrayOutputStream out, Map<String, String> codes) {
        if (n.sym != null) {
            codes.put(n.sym, path);
            out.write(n.sym.getBytes(StandardCharsets.ISO_8859_1), 0, n.sym.length());
            return;
        }
        ByteArrayOutputStream right = new ByteArrayOutputStream();
        serialize(n.right, base + 2, path + "1", right, codes);
        int ptr = base + 2 + right.size();
        int node = ptr | (n.right.sym != null ? 0x8000 : 0) | (n.left.sym != null ? 0x4000 : 0);
        out.write(node >> 8);
        out.write(node);
        out.write(right.toByteArray(), 0, right.size());
        serialize(n.left, ptr, path + "0", out, codes);
    }

    // TREE block: the 84-byte header app.codec.BlockHeader reads, then the tree data
    static byte[] tree(int entryCount, int flags, int level, boolean bold, boolean italic, boolean underline,
                       int color, String prefix, String suffix, byte[] data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(data.length > 0 && entryCount > 1 ? 0x3FFF : 0);     // pointer mask
        out.writeInt(Integer.reverseBytes(color));                          // read back byte-reversed
        out.writeInt(entryCount);
        out.write(new byte[]{(byte) flags, 2, (byte) level, (byte) (bold ? 1 : 0), (byte) (italic ? 1 : 0), 0,
                (byte) (underline ? 1 : 0), 0});
        out.write(fixed32(prefix));
        out.write(fixed32(suffix));
        out.write(data);
        return buf.toByteArray();
    }

    static byte[] fixed32(String s) {
        byte[] b = new byte[32];
        System.arraycopy(bytes(s), 0, b, 0, s.length());
        return b;
    }

    // ---------------------------------------------------------------- dictionary

    /**
     * Blocks of one direction, keyed TYPE + 4 hex digits (sorted as the .prc holds them):
     * HEAD 0 header (IndexedHeader), CHAR 0 code page and COMP 0 collation (TextCodec, Collation),
     * SYMB 0 letter flags (SymbolTable), TREE 0..11 (BlockHeader), ARRY n the entry bit stream,
     * INDX 0 key index (KeyIndex), LANG n the texts per UI language, INFO 0 the info page.
     */
    public static Map<String, byte[]> encode(Section d, Section other) throws IOException {
        List<String[]> entries = sorted(d), others = sorted(other);
        Map<String, Integer> index = indexes(entries), otherIndex = indexes(others);
        int refBits = bitsFor(Math.max(entries.size(), others.size()));
        String version = d.version;
        int keyB = (version.length() ^ TRAILER << 8) & 0xFFFF;   // SpellDictionary.syncKeys fallback key

        // The steps of every entry: its headword; its part list; its parts
        List<List<Op>> heads = new ArrayList<>(), lists = new ArrayList<>(), bodies = new ArrayList<>();
        byte[] prev = new byte[0];
        for (String[] e : entries) {
            byte[] word = bytes(e[0]);
            int common = 0;
            while (common < word.length && common < prev.length && word[common] == prev[common]) common++;
            prev = word;
            List<Op> head = new ArrayList<>(), list = new ArrayList<>(), body = new ArrayList<>();
            list.add(new Op(PARTS, String.valueOf((char) HEAD)));
            for (int i = 1; i < e.length; i++) {
                String p = e[i];
                // the renderer adds no spaces: a space part between two parts; a sense starts a new line
                if (!p.equals("#")) list.add(new Op(PARTS, String.valueOf((char) SPACE)));
                if (p.equals("#")) {
                    list.add(new Op(PARTS, String.valueOf((char) SENSE)));
                } else if (p.startsWith("~")) {
                    list.add(new Op(PARTS, String.valueOf((char) NOTE)));
                    text(body, NOTE, bytes(p.substring(1)));
                } else if (p.startsWith("=") || p.startsWith(">")) {
                    boolean own = p.startsWith("=");
                    Integer target = (own ? index : otherIndex).get(p.substring(1));
                    if (target == null) throw new IOException(e[0] + ": no headword " + p);
                    for (int t : own ? new int[]{LINK_TAG, LINK_WORD, LINK_END} : new int[]{XLINK_TAG, XLINK_WORD, LINK_END})
                        list.add(new Op(PARTS, String.valueOf((char) t)));
                    body.add(new Op(target, refBits));
                    body.add(new Op(target, refBits));
                } else {
                    list.add(new Op(PARTS, String.valueOf((char) TRANS)));
                    text(body, TRANS, bytes(p));
                }
            }
            list.add(new Op(PARTS, "\0"));
            // a trailing 1 after the word: the entry's data length is stored
            byte[] suffix = Arrays.copyOfRange(word, common, word.length + (list.size() > MARK_PARTS ? 1 : 0));
            if (list.size() > MARK_PARTS) suffix[suffix.length - 1] = 1;
            head.add(new Op(PREFIX, (char) (common + 1) + "\0"));
            text(head, WORD, suffix);
            heads.add(head);
            lists.add(list);
            bodies.add(body);
        }

        // Huffman trees of the counted symbols
        Map<Integer, Map<String, String>> codes = new HashMap<>();
        Map<Integer, byte[]> treeData = new HashMap<>();
        for (int t : new int[]{WORD, PREFIX, PARTS, TRANS, NOTE}) {
            Map<String, Integer> counts = new HashMap<>();
            for (List<List<Op>> all : Arrays.asList(heads, lists, bodies))
                for (List<Op> ops : all)
                    for (Op op : ops)
                        if (op.tree == t) counts.merge(op.sym, 1, Integer::sum);
            Map<String, String> c = new HashMap<>();
            treeData.put(t, huffman(counts, c));
            codes.put(t, c);
        }

        // The entry stream: headword, (data length,) part list, (length of the parts,) parts
        StringBuilder stream = new StringBuilder();
        int[] start = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            start[i] = stream.length();
            String body = bits(bodies.get(i), codes);
            String data = bits(lists.get(i), codes);
            if (lists.get(i).size() - 1 >= LONG_PARTS) data += raw(body.length(), LENGTH_BITS);
            data += body;
            stream.append(bits(heads.get(i), codes));
            if (lists.get(i).size() > MARK_PARTS) stream.append(raw(data.length(), LENGTH_BITS));
            stream.append(data);
        }

        Map<String, byte[]> blocks = new TreeMap<>();
        byte[] array = pack(stream.toString());
        for (int i = 0; i * 32768 < array.length; i++)
            blocks.put(name("ARRY", i), Arrays.copyOfRange(array, i * 32768, Math.min(array.length, (i + 1) * 32768)));

        // Header
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        for (int v : new int[]{FORMAT, pack4(d.key), pack4(other.key), pack4(d.from), pack4(d.to), entries.size(), TREES,
                0, 0, refBits, LENGTH_BITS, LENGTH_BITS, LONG_PARTS, TRAILER, version.length()})
            out.writeInt(v);
        out.write(bytes(version));
        blocks.put(name("HEAD", 0), buf.toByteArray());

        // Code page, collation, letter flags
        char[] table = table();
        buf.reset();
        for (char c : table) out.writeChar(c);
        blocks.put(name("CHAR", 0), buf.toByteArray());
        buf.reset();
        for (char c : table) out.writeInt(weight(c) < 0 || c == 0 ? -1 : weight(c) << 8);
        out.writeInt(0);   // no groups
        blocks.put(name("COMP", 0), buf.toByteArray());
        byte[] letters = new byte[256];
        for (int b = 0; b < 256; b++) letters[b] = (byte) (Character.isLetter(table[b]) ? 1 : 0);
        blocks.put(name("SYMB", 0), letters);

        // Trees
        blocks.put(name("TREE", WORD), tree(codes.get(WORD).size(), 0, 0, false, false, false, 0, "", "", treeData.get(WORD)));
        blocks.put(name("TREE", PREFIX), tree(codes.get(PREFIX).size(), 0, 0, false, false, false, 0, "", "", treeData.get(PREFIX)));
        blocks.put(name("TREE", PARTS), tree(codes.get(PARTS).size(), 0, 0, false, false, false, 0, "", "", treeData.get(PARTS)));
        blocks.put(name("TREE", HEAD), tree(0, 0, 3, true, false, false, 0, "", "", new byte[0]));
        blocks.put(name("TREE", SENSE), tree(0, 4, 5, true, false, false, 0, "\n", ".", new byte[0]));
        blocks.put(name("TREE", TRANS), tree(codes.get(TRANS).size(), 1, 0, false, false, false, 0, "", "", treeData.get(TRANS)));
        blocks.put(name("TREE", NOTE), tree(codes.get(NOTE).size(), 4, 0, false, true, false, 0, "", "", treeData.get(NOTE)));
        blocks.put(name("TREE", LINK_TAG), tree(0, 3, 1, false, false, false, 0, "<link link=\"", "\" dir=\"0\">", new byte[0]));
        // a link word is a word of this (flags 0) or the other language (1): the article's cursor stops on those
        blocks.put(name("TREE", LINK_WORD), tree(0, 0, 1, false, false, true, LINK_COLOR, "", "", new byte[0]));
        blocks.put(name("TREE", LINK_END), tree(1, 3, 0, false, false, false, 0, "", "", bytes("</link>")));
        blocks.put(name("TREE", XLINK_TAG), tree(0, 3, 2, false, false, false, 0, "<link link=\"", "\" dir=\"1\">", new byte[0]));
        blocks.put(name("TREE", XLINK_WORD), tree(0, 1, 2, false, false, true, LINK_COLOR, "", "", new byte[0]));
        blocks.put(name("TREE", SPACE), tree(1, 4, 0, false, false, false, 0, "", "", bytes(" ")));

        // Key index: entry, scrambled ARRY position of the next entry, HWRD position (none), word
        buf.reset();
        List<Integer> indexed = new ArrayList<>();
        for (int i = INDEX_EVERY - 1; i + 1 < entries.size(); i += INDEX_EVERY) indexed.add(i);
        out.writeInt(indexed.size());
        for (int i : indexed) {
            out.writeInt(i);
            out.writeInt(scramble(start[i + 1], keyB));
            out.writeInt(0);
            out.write(bytes(entries.get(i)[0]));
            out.write(0);
        }
        blocks.put(name("INDX", 0), buf.toByteArray());

        // Texts per UI language: slot 0 name, 1 empty, 2 title; 64 UTF-16LE chars each
        for (int l = 0; l < UI_LANGS.length; l++) {
            buf.reset();
            out.writeInt(pack4(UI_LANGS[l]));
            for (String s : new String[]{d.name, "", d.title}) {
                char[] slot = new char[64];
                s.getChars(0, s.length(), slot, 0);
                for (char c : slot) out.writeChar(Character.reverseBytes(c));
            }
            blocks.put(name("LANG", l), buf.toByteArray());
        }

        // Info page: the title line, then "/NN" and the text of each part ("//" is '/')
        StringBuilder info = new StringBuilder(d.info[0]).append('\n');
        for (int i = 1; i < d.info.length; i++) {
            String p = d.info[i];
            if (i > 1 && !p.startsWith("!") && !d.info[i - 1].startsWith("!")) info.append("/" + SPACE + " ");   // a space part
            if (p.startsWith("!")) info.append("/03").append(escape(p.substring(1))).append('\n');
            else if (p.startsWith("=")) info.append("/07<link link=\"").append(p.substring(1)).append("\" dir=\"0\">/08")
                    .append(escape(p.substring(1))).append("/09<//link>");
            else info.append("/05").append(escape(p));
        }
        blocks.put(name("INFO", 0), bytes(info.toString()));
        return blocks;
    }

    // The position as stored: SpellDictionary.applyEntry undoes this with keyB
    static int scramble(int p, int keyB) {
        return ((p & 0x09249249) << 1 ^ keyB & 0x12492492) | ((p & 0x12492492) >> 1 ^ keyB & 0x09249249) | p & 0x24924924;
    }

    static String escape(String s) {
        return s.replace("/", "//");
    }

    static List<String[]> sorted(Section d) {
        List<String[]> list = new ArrayList<>(d.entries);
        list.sort((a, b) -> collate(a[0], b[0]) != 0 ? collate(a[0], b[0]) : a[0].compareTo(b[0]));
        return list;
    }

    static Map<String, Integer> indexes(List<String[]> entries) {
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < entries.size(); i++) map.put(entries.get(i)[0], i);
        return map;
    }

    static int pack4(String s) {
        return s.charAt(0) << 24 | s.charAt(1) << 16 | s.charAt(2) << 8 | s.charAt(3);
    }

    static String name(String type, int id) {
        return type + String.format("%04X", id);
    }

    // ---------------------------------------------------------------- .prc

    /** Palm resource database: 78-byte header, then type, id and offset (10 bytes) per block. */
    public static byte[] prc(String name, Map<String, byte[]> blocks) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        byte[] title = new byte[32];
        System.arraycopy(bytes(name), 0, title, 0, name.length());
        out.write(title);
        out.writeShort(1);                    // attributes: resource database
        out.writeShort(1);                    // version
        out.write(new byte[24]);              // dates, modification number, app and sort info
        out.writeInt(pack4("Dict"));          // type
        out.writeInt(pack4("SlEd"));          // creator
        out.writeInt(0);                      // unique id seed
        out.writeInt(0);                      // next record list
        out.writeShort(blocks.size());
        int offset = 78 + 10 * blocks.size() + 2;
        for (Map.Entry<String, byte[]> e : blocks.entrySet()) {
            out.write(e.getKey().substring(0, 4).getBytes(StandardCharsets.ISO_8859_1));
            out.writeShort(Integer.parseInt(e.getKey().substring(4), 16));
            out.writeInt(offset);
            offset += e.getValue().length;
        }
        out.writeShort(0);
        for (byte[] b : blocks.values()) out.write(b);
        return buf.toByteArray();
    }
}
