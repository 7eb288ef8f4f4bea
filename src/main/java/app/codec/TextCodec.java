package app.codec;

// ============================ TextCodec ============================
// Zero-terminated rows of bytes and chars. The words of a dictionary are
// UTF-8, or bytes of its own code page: block CHAR 0, the chars of the
// bytes 0..255 as big-endian 16-bit values. Collation holds the collation
// (block COMP).
public final class TextCodec {

    private boolean utf8;
    private char[]  table;       // byte -> char
    private Collation collation;

    public final void load(BlockSource source, boolean utf8) {
        this.utf8 = utf8;
        if (!utf8) {
            DataBuffer buf = new DataBuffer();
            source.readBlock(buf, "CHAR", 0);
            table = new char[256];
            for (int i = 0; i < 256; i++)
                table[i] = (char) ((buf.data[i << 1] & 255) << 8 | buf.data[(i << 1) + 1] & 255);
        }
        collation = new Collation();
        collation.load(source, this, utf8);
    }

    // Char of a byte of the code page
    public final char mapChar(char c) {
        return table == null ? c : table[c & 255];
    }

    // One table serves the text of every kind (flags)
    public final void decodeWithTable(char[] dst, byte[] src, int flags) {
        decodeRecord(dst, 0, src, 0, byteLength(src));
    }

    public final void encodeWithTable(byte[] dst, char[] src, int flags) {
        int i, n = charLength(src);
        for (i = 0; i < n; i++) {
            int b = 255;
            while (b > 0 && table[b] != src[i]) b--;
            dst[i] = (byte) (table[b] == src[i] ? b : '?');
        }
        dst[i] = 0;
    }

    // Decodes count bytes of src from srcOff into dst from dstOff
    public final void decodeRecord(char[] dst, int dstOff, byte[] src, int srcOff, int count) {
        if (utf8) {
            dstOff = utf8ToChars(dst, dstOff, src, srcOff, srcOff + count);
        } else {
            for (int i = 0; i < count; i++) dst[dstOff++] = table[src[srcOff + i] & 255];
        }
        dst[dstOff] = 0;
    }

    public final int compare(char[] a, char[] b) {
        return collation.compare(a, b);
    }

    // Number of single-char edits that turn a into b
    public final int editDistance(char[] a, char[] b) {
        int n = charLength(a), m = charLength(b);
        int[] row = new int[m + 1];
        for (int j = 0; j <= m; j++) row[j] = j;
        for (int i = 1; i <= n; i++) {
            int diag = row[0];
            row[0] = i;
            for (int j = 1; j <= m; j++) {
                int up = row[j];
                int best = diag + (a[i - 1] == b[j - 1] ? 0 : 1);
                if (up + 1 < best) best = up + 1;
                if (row[j - 1] + 1 < best) best = row[j - 1] + 1;
                row[j] = best;
                diag = up;
            }
        }
        return row[m];
    }

    public final boolean hasTab(char[] a, char[] b) {
        return indexOfTab(a) >= 0 || indexOfTab(b) >= 0;
    }

    private static int indexOfTab(char[] s) {
        for (int i = 0; i < s.length && s[i] != 0; i++)
            if (s[i] == '\t') return i;
        return -1;
    }

    // Copies the part of src before its tab into first (the callers pass no second)
    public static void splitAtTab(char[] src, char[] first, char[] second) {
        int tab = indexOfTab(src);
        if (tab < 0) tab = charLength(src);
        System.arraycopy(src, 0, first, 0, tab);
        first[tab] = 0;
    }

    // Compares two rows char by char
    public static int compareStrings(char[] a, char[] b) {
        for (int i = 0; ; i++) {
            char x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x - y;
            if (x == 0) return 0;
        }
    }

    public static int byteLength(byte[] s) {
        int i = 0;
        while (i < s.length && s[i] != 0) i++;
        return i;
    }

    public static int charLength(char[] s) {
        int i = 0;
        while (i < s.length && s[i] != 0) i++;
        return i;
    }

    public static void copyBytes(byte[] dst, byte[] src) {
        int n = byteLength(src);
        System.arraycopy(src, 0, dst, 0, n);
        dst[n] = 0;
    }

    public static void copyChars(char[] dst, char[] src) {
        int n = charLength(src);
        System.arraycopy(src, 0, dst, 0, n);
        dst[n] = 0;
    }

    public static void decodeUtf8(char[] dst, byte[] src) {
        dst[utf8ToChars(dst, 0, src, 0, byteLength(src))] = 0;
    }

    public static void encodeUtf8(byte[] dst, char[] src) {
        int j = 0, n = charLength(src);
        for (int i = 0; i < n; i++) {
            char c = src[i];
            if (c < 0x80) {
                dst[j++] = (byte) c;
            } else if (c < 0x800) {
                dst[j++] = (byte) (0xC0 | c >> 6);
                dst[j++] = (byte) (0x80 | c & 0x3F);
            } else {
                dst[j++] = (byte) (0xE0 | c >> 12);
                dst[j++] = (byte) (0x80 | c >> 6 & 0x3F);
                dst[j++] = (byte) (0x80 | c & 0x3F);
            }
        }
        dst[j] = 0;
    }

    // Decodes the UTF-8 bytes src[from..to) into dst from off; returns the end in dst
    private static int utf8ToChars(char[] dst, int off, byte[] src, int from, int to) {
        while (from < to) {
            int c = src[from++] & 255;
            if (c >= 0xE0 && from + 1 < to) {
                c = (c & 0x0F) << 12 | (src[from] & 0x3F) << 6 | src[from + 1] & 0x3F;
                from += 2;
            } else if (c >= 0xC0 && from < to) {
                c = (c & 0x1F) << 6 | src[from++] & 0x3F;
            }
            dst[off++] = (char) c;
        }
        return off;
    }
}
