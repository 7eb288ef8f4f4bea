/*
 * Axis-aligned rectangle stored as inclusive left, top, right and bottom edges plus an empty flag,
 * used to test overlap and to grow a covered area by union. A union into a box flagged empty
 * replaces its edges, while a union into a non-empty box widens them. The class also holds a
 * static helper that packs four characters into an int code and maps such codes to language names.
 */
package app.widget;

public class Bounds {
    protected int left, top, right, bottom;
    private boolean empty;

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.empty = false;
    }

    /**
     * Also clears the empty flag, so later unions widen this box rather than replace it.
     */
    public final void set(int x1, int y1, int x2, int y2) {
        this.left = x1;
        this.right = x2;
        this.top = y1;
        this.bottom = y2;
        this.empty = false;
    }

    //check for collision (including touch) between two rectangles
    protected final boolean intersects(Bounds b) {
        // Example: (0,0,10,10) and (10,5,20,15) give 0<=20, 10<=10, 0<=15 and 5<=10, so boxes that
        // share only an edge count as intersecting.
        return left <= b.right && b.left <= right && top <= b.bottom && b.top <= bottom;
    }

    //check for collision (including touch) between two rectangles
    protected final boolean intersects(int x, int y, int width, int height) {
        // The other box's right and bottom edges are taken as x+width and y+height, so x=10, y=5,
        // width=10, height=10 tests the same box as (10,5,20,15) above.
        return left <= x + width && x <= right && top <= y + height && y <= bottom;
    }

    public final void union(Bounds b) {
        union(b.left, b.top, b.right, b.bottom);
    }

    /**
     * Example: a non-empty box (0,0,10,10) unioned with (5,-2,20,8) becomes (0,-2,20,10).
     */
    public final void union(int x1, int y1, int x2, int y2) {
        if (empty) {
            set(x1, y1, x2, y2);
            empty = false;
        } else {
            left = Math.min(left, x1);
            right = Math.max(right, x2);
            top = Math.min(top, y1);
            bottom = Math.max(bottom, y2);
            empty = false;
        }
    }

    public final boolean isEmpty() {
        return empty;
    }

    /**
     * After this call the next union takes its edges outright instead of widening the old ones.
     */
    public final void markEmpty() {
        empty = true;
    }

    /**
     * Leaves every edge at zero and the empty flag false, so a union made before markEmpty widens
     * a box anchored at the origin instead of taking the new edges.
     */
    public Bounds() {

    }

    /**
     * Places c1 in the top byte down to c4 in the lowest; the OR does not mask, so each char must
     * fit in eight bits or it spills into its neighbouring byte.
     */
    public static int fourCC(char c1, char c2, char c3, char c4) {
        return (c1 << 24) | (c2 << 16) | (c3 << 8) | c4;
    }

    /**
     * Compares the code against each packed four-letter tag in turn and returns the first matching
     * name; the first test accepts two different codes for the same name, and a code that matches
     * no tag falls through to the final branch.
     */
    public static String languageName(int lang) {
        if ((lang == Bounds.fourCC('\0', '\0', '\0', '\0')) || (lang == Bounds.fourCC('e', 'n', 'g', 'l'))) {
            return "English";
        } else if (lang == Bounds.fourCC('f', 'r', 'e', 'n')) {
            return "French";
        } else if (lang == Bounds.fourCC('g', 'e', 'r', 'm')) {
            return "German";
        } else if (lang == Bounds.fourCC('i', 't', 'a', 'l')) {
            return "Italian";
        } else if (lang == Bounds.fourCC('s', 'p', 'a', 'n')) {
            return "Spanish";
        } else if (lang == Bounds.fourCC('p', 'o', 'r', 't')) {
            return "Portuguese";
        } else if (lang == Bounds.fourCC('r', 'u', 's', 's')) {
            return "Russian";
        } else if (lang == Bounds.fourCC('u', 'k', 'r', 'a')) {
            return "Ukrainian";
        } else if (lang == Bounds.fourCC('s', 'e', 'r', 'b')) {
            return "Serbian";
        } else if (lang == Bounds.fourCC('h', 'u', 'n', 'g')) {
            return "Hungarian";
        } else if (lang == Bounds.fourCC('l', 'i', 't', 'h')) {
            return "Lithuanian";
        } else if (lang == Bounds.fourCC('l', 'a', 't', 'v')) {
            return "Latvian";
        } else if (lang == Bounds.fourCC('e', 's', 't', 'o')) {
            return "Estonian";
        } else if (lang == Bounds.fourCC('s', 'w', 'e', 'd')) {
            return "Swedish";
        } else if (lang == Bounds.fourCC('p', 'o', 'l', 'i')) {
            return "Polish";
        } else if (lang == Bounds.fourCC('s', 'l', 'v', 'n')) {
            return "Slovenian";
        } else if (lang == Bounds.fourCC('c', 'r', 'o', 'a')) {
            return "Croatian";
        } else if (lang == Bounds.fourCC('c', 'z', 'e', 'c')) {
            return "Czech";
        } else if (lang == Bounds.fourCC('d', 'u', 't', 'c')) {
            return "Dutch";
        } else if (lang == Bounds.fourCC('h', 'e', 'b', 'r')) {
            return "Hebrew";
        } else if (lang == Bounds.fourCC('r', 'o', 'm', 'a')) {
            return "Romanian";
        } else if (lang == Bounds.fourCC('b', 'u', 'l', 'g')) {
            return "Bulgarian";
        } else if (lang == Bounds.fourCC('f', 'i', 'n', 'n')) {
            return "Finnish";
        } else if (lang == Bounds.fourCC('n', 'o', 'r', 'w')) {
            return "Norwegian";
        } else if (lang == Bounds.fourCC('i', 'c', 'e', 'l')) {
            return "Icelandic";
        } else if (lang == Bounds.fourCC('d', 'a', 'n', 'i')) {
            return "Danish";
        } else if (lang == Bounds.fourCC('l', 'a', 't', 'i')) {
            return "Latin";
        } else if (lang == Bounds.fourCC('g', 'r', 'e', 'e')) {
            return "Greek";
        } else if (lang == Bounds.fourCC('j', 'a', 'p', 'a')) {
            return "Japanese";
        } else if (lang == Bounds.fourCC('t', 'u', 'r', 'k')) {
            return "Turkish";
        } else if (lang == Bounds.fourCC('a', 'r', 'a', 'b')) {
            return "Arabic";
        } else if (lang == Bounds.fourCC('a', 'r', 'm', 'e')) {
            return "Armenian";
        } else if (lang == Bounds.fourCC('s', 'l', 'v', 'k')) {
            return "Slovak";
        } else if (lang == Bounds.fourCC('v', 'e', 'n', 'e')) {
            return "Venetian";
        } else if (lang == Bounds.fourCC('i', 'n', 't', 'e')) {
            return "Interlingua";
        } else if (lang == Bounds.fourCC('g', 'e', 'n', 'o')) {
            return "Genoese";
        } else if (lang == Bounds.fourCC('c', 't', 'n', 'n')) {
            return "Catalonian";
        } else if (lang == Bounds.fourCC('c', 't', 'l', 'n')) {
            return "Catalan";
        } else if (lang == Bounds.fourCC('c', 'a', 's', 't')) {
            return "Casteliano";
        } else {
            return "";
        }
    }
}
