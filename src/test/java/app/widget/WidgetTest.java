/*
 * Tests the widget toolkit on MicroEmulator's headless device: list selection and scrolling,
 * soft-key menu bars, keypad entry, candidate arrows, repaint bounds, stream reading and text
 * wrapping. Every widget is built under one 240x320 root, and listeners append to a shared events
 * list, so a test can assert the exact order of callbacks. Painting tests aim the shared
 * Widget.graphics at a mutable Image, paint, then read pixels back through rgb and colours, which
 * both drop the alpha byte. The onKey calls take a key code and a game action, and from the
 * assertions a false return means the widget took the key, while true lets it pass on.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** The rules the screens rest on: list selection, soft-key menus, keypad entry, text wrapping. */
public class WidgetTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with a fresh root
     * and an empty events list.
     */
    private final Widget root = new Widget(null, 0, 0, 240, 320);
    private final List<String> events = new ArrayList<>();

    /** lcdui's Image and Font need MicroEmulator's device; its headless one is enough. */
    @BeforeClass
    public static void startDevice() {
        // The device is process-wide, so it is set up only when no earlier test class has already
        // created one.
        if (DeviceFactory.getDevice() == null) {
            // The property has to be set before Headless is constructed so that no display is
            // needed.
            System.setProperty("java.awt.headless", "true");
            new Headless();
            ((Common) MIDletBridge.getMicroEmulator()).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
    }

    @Test
    public void listMovesSelectionAndKeepsItInView() {
        // Four rows plus 2 pixels tall, holding indexes 0 to 19; the assertions on 19 and on 20 -
        // rowCount rely on that range.
        ListView list = new ListView(root, 0, 0, 100, 4 * Widget.graphics.defaultFont().getHeight() + 2,
                i -> "row" + i, 0, 19);
        list.setListener(new ListListener() {
            public void onItemSelected(int index) { events.add("sel" + index); }
            public void onConfirm() { events.add("fire"); }
        });
        // Game actions are the MIDP values: 1 is UP, 6 DOWN, 8 FIRE, and at index 0 UP has nowhere
        // to go.
        assertTrue("up at the first row is not taken", list.onKey(0, 1));
        assertFalse(list.onKey(0, 6));
        assertFalse(list.onKeyRepeat(0, 6));
        assertFalse(list.onKey(0, 8));
        assertEquals(Arrays.asList("sel1", "sel2", "fire"), events);
        list.setSelectedIndex(10);
        // With four rows, selecting 10 gives topIndex 10 - 2 = 8, with the selection in the
        // middle.
        assertEquals("centred", 10 - list.rowCount / 2, list.topIndex);
        list.setSelectedIndex(19);
        // Centring 19 would give topIndex 17 and one empty row, so the list stops at 20 - 4 = 16,
        // the last full page.
        assertEquals("last page", 20 - list.rowCount, list.topIndex);
        assertTrue("down at the last row is not taken", list.onKey(0, 6));
    }

    @Test
    public void listRangeKeepsTheSelectionInside() {
        ListView list = new ListView(root, 0, 0, 100, 4 * Widget.graphics.defaultFont().getHeight() + 2,
                i -> "row" + i, 0, 19);
        list.setSelectedIndex(15);
        // The selection at 15 is clamped to 4, and topIndex 1 fills the four rows with 1..4, the
        // selection at the bottom.
        list.setRange(0, 4);
        assertEquals("a shorter range takes the selection along", 4, list.getSelectedIndex());
        assertEquals("rows 1..4 in view", 1, list.topIndex);
        // The selection at 4 now lies below the range, so it moves up to its first index, 5.
        list.setRange(5, 9);
        assertEquals(5, list.getFirstIndex());
        assertEquals(5, list.getSelectedIndex());
        assertTrue("up at the first row of the range is not taken", list.onKey(0, 1));
    }

    @Test
    public void listAndScrollBarPaintInTheColoursSet() {
        int row = Widget.graphics.defaultFont().getHeight();
        // Wide glyphs make sure every row's text inks some pixels.
        ListView list = new ListView(root, 0, 0, 100, 4 * row + 2, i -> "WWWW" + i, 0, 19);
        list.setBackgroundColor(0xFFFF00);
        list.setAlternateColor(0x00FFFF);
        list.setNormalColor(0xFF0000);
        list.setSelectedTextColor(0x00FF00);
        list.setSelectedIndex(2);
        Slider bar = list.getScrollBar();
        bar.setOutlineColor(0xFF00FF);
        bar.setThumbColor(0x0000FF);
        bar.setThumbOutlineColor(0x008000);
        Image image = Image.createImage(100, 4 * row + 2);
        Widget.graphics.aim(image.getGraphics(), 0, 0, 0, 0, 100, 4 * row + 2);
        list.paint();
        // The graphics are aimed again at the bar's x and size before the bar paints into the same
        // image.
        Widget.graphics.aim(image.getGraphics(), bar.getX(), 0, 0, 0, bar.getWidth(), bar.getHeight());
        bar.paint();

        assertEquals("background", 0xFFFF00, rgb(image, 5, row / 2));
        // The list starts 1 pixel down, so 1 + row + row / 2 is the middle of row 1, an odd row in
        // the alternate colour.
        assertEquals("odd row", 0x00FFFF, rgb(image, 12, 1 + row + row / 2));
        assertTrue("row text", colours(image, 0, 1, 100, row).contains(0xFF0000));
        assertTrue("selected row text", colours(image, 0, 1 + 2 * row, 100, row).contains(0x00FF00));
        assertEquals("scroll bar outline", 0xFF00FF, rgb(image, bar.getX() + 1, 3 * row));
        assertEquals("thumb", 0x0000FF, rgb(image, bar.getX() + 4, 5));
        assertEquals("thumb outline", 0x008000, rgb(image, bar.getX() + 2, 5));
    }

    @Test
    public void menuBarRunsSoftKeyCommands() {
        MenuBar bar = new MenuBar(root, 36);
        bar.setListener(item -> events.add(item.text));
        bar.setItem(0, new ListItem("Back", SoftKeys.LEFT));
        bar.setItem(1, new ListItem("Menu", SoftKeys.RIGHT));
        // These items go into the menu under slot 1, the right soft key.
        bar.addItem(1, new ListItem("Help", 0, 1));
        bar.addItem(1, new ListItem("Exit", 0, 2));

        assertFalse(bar.onKey(SoftKeys.LEFT, 0));
        assertTrue("nothing runs before the key is released", events.isEmpty());
        // The soft-key command runs on release, not on press.
        assertFalse(bar.onKeyUp(SoftKeys.LEFT, 0));
        assertEquals(Arrays.asList("Back"), events);

        assertFalse(bar.onKey(SoftKeys.RIGHT, 0));
        assertTrue(bar.hasSelection());
        // A repeated DOWN moves from Help to Exit; FIRE then runs Exit and closes the menu.
        assertFalse(bar.onKeyRepeat(0, 6));
        assertFalse(bar.onKey(0, 8));
        assertEquals(Arrays.asList("Back", "Exit"), events);
        assertFalse(bar.hasSelection());

        assertFalse(bar.onKey(SoftKeys.RIGHT, 0));
        bar.layout();
        assertFalse("layout closes the open menu", bar.hasSelection());
        assertTrue("other keys pass while closed", bar.onKey(50, 0));
    }

    @Test
    public void menuBarOutlivesItsSlotClosedOrClearedWhileInUse() {
        MenuBar bar = new MenuBar(root, 36);
        // The listener lays the bar out from inside its own key handling, which closes the menu
        // while the bar is still using it.
        bar.setListener(item -> { events.add(item.text); bar.layout(); });
        bar.setItem(0, new ListItem("Back", SoftKeys.LEFT));
        bar.setItem(1, new ListItem("Menu", SoftKeys.RIGHT));
        bar.addItem(1, new ListItem("Help", 0, 1));

        assertFalse(bar.onKey(SoftKeys.LEFT, 0));
        assertFalse("the command may close the menu", bar.onKeyUp(SoftKeys.LEFT, 0));
        assertEquals(Arrays.asList("Back"), events);

        assertFalse(bar.onKey(SoftKeys.RIGHT, 0));
        bar.setItem(1, null);
        assertFalse("clearing the open slot closes its menu", bar.hasSelection());
        // With its menu closed the bar no longer takes DOWN, so the key passes on.
        assertTrue(bar.onKeyRepeat(0, 6));
    }

    @Test
    public void rectanglesKeepTheirOrigin() {
        assertFalse("bounds away from the origin", new Bounds(50, 60, 70, 80).intersects(0, 0, 10, 10));
        assertEquals("slider", 30, new Slider(root, 0, 30, 10, 100, 9, 0, 0, 1).getY());
        // boundsOf gives the canvas's own dirty region, so the changes made by invalidate show
        // through it.
        DisplayCanvas canvas = new DisplayCanvas(null, true, false, null);
        Bounds dirty = DisplayCanvas.boundsOf(canvas);
        dirty.markEmpty(); // as after a paint: nothing left to repaint
        // This marks x 50..60 and y 60..80: the point (55, 75) falls inside, and the box at the
        // origin does not.
        DisplayCanvas.invalidate(canvas, 50, 60, 10, 20);
        assertFalse("region to repaint", dirty.intersects(0, 0, 10, 10));
        assertTrue("region to repaint", dirty.intersects(55, 75, 0, 0));
    }

    @Test
    public void readFullyFailsWhenTheStreamBreaks() {
        // Yields three bytes, then throws, so reading 8 bytes fails part way.
        InputStream broken = new InputStream() {
            private int left = 3;

            public int read() throws IOException {
                if (left-- <= 0) throw new IOException("gone");
                return 1;
            }
        };
        // readFully must report the break as false rather than let the exception through.
        assertFalse(IoUtil.readFully(new DataInputStream(broken), new byte[8]));
    }

    @Test
    public void keypadTypesIntoTheFieldByMultiTap() {
        Button field = new Button(root, 0, 0, 200, 20, "");
        field.setEditable(true);
        // The listener records the text after every change to the field.
        field.setListener(() -> events.add(field.getText()));
        StringBuffer text = field.getBuffer();
        KeypadPanel keypad = new KeypadPanel(root, 0, 100, 240, 100);
        keypad.setInputField(field);
        keypad.setTextListener(new TextListener() {
            public void commitCursor() { events.add("commit"); }
            public void insertChar(char c) { }
            public void onKeyOne() { events.add("go"); }
        });
        // The second press of '2' replaces a with b; '3' commits b and starts d, '0' commits and
        // types a space, '1' commits and calls onKeyOne.
        keypad.onKey('2', 0);
        keypad.onKey('2', 0);
        keypad.onKey('3', 0);
        keypad.onKey('0', 0);
        keypad.onKey('1', 0);
        assertEquals("bd ", text.toString());
        assertEquals(Arrays.asList("a", "b", "commit", "bd", "commit", "bd ", "commit", "go"), events);
        // The keypad leaves delete to the field, which drops the trailing space.
        assertFalse("delete goes on to the field", keypad.onKey(-8, 0));
        assertEquals("bd", field.getText());
        field.setText("xyz");
        assertSame("setText keeps the live buffer", text, field.getBuffer());
        // The field is already full at three characters, so '4' adds nothing.
        field.setMaxLength(3);
        keypad.onKey('4', 0);
        assertEquals("xyz", text.toString());
    }

    @Test
    public void textWrapsAtSpacesThenInsideWords() {
        DrawContext context = new DrawContext(Image.createImage(100, 100));
        Font font = context.getFont();
        // The width fits "aaa bbb" exactly, so that text takes one line and a third word wraps.
        int width = font.stringWidth("aaa bbb");
        assertEquals(1, context.countLines("aaa bbb", width, true));
        assertEquals(2, context.countLines("aaa bbb ccc", width, true));
        assertEquals(3, context.countLines("aaa\nb\nc", width, true));
        // With wrapping off, the text stays on one line even though it is wider than the limit.
        assertEquals(1, context.countLines("aaa bbb ccc", width, false));
        // Nine a's in the width of five have no space to break at, so the word is cut across two
        // lines.
        assertEquals("a word too wide is cut", 2, context.countLines("aaaaaaaaa", font.stringWidth("aaaaa"), true));

        Image image = Image.createImage(width, 3 * font.getHeight());
        // The five words would need three lines ("aaa bbb", "ccc ddd", "eee"), so with two lines
        // allowed the third band stays white.
        new DrawContext(image).drawText("aaa bbb ccc ddd eee", 0, 0, width, 3 * font.getHeight(), 1, true, 2);
        assertTrue("line 2 drawn", inked(image, font.getHeight()));
        assertFalse("no line past maxLines", inked(image, 2 * font.getHeight()));
    }

    /** Whether the band of one text line starting at top has any non-white pixel. */
    private static boolean inked(Image image, int top) {
        // The image is three lines tall, so a third of its height is one line's band.
        int[] rgb = new int[image.getWidth() * image.getHeight() / 3];
        image.getRGB(rgb, 0, image.getWidth(), 0, top, image.getWidth(), image.getHeight() / 3);
        return Arrays.stream(rgb).anyMatch(p -> (p & 0xFFFFFF) != 0xFFFFFF);
    }

    @Test
    public void keypadPaintsInItsColoursAndKeepsTheHeightItIsGiven() {
        T9Input keypad = new T9Input(root, 0, 0, 150, 90);
        keypad.setFillColor(0x102030);
        keypad.setFrameColor(0x203040);
        keypad.setKeyColor(0x304050);
        keypad.setKeyOutlineColor(0x405060);
        keypad.setNormalColor(0x506070);
        keypad.setCursorTextColor(0x607080);
        keypad.setCursorFillColor(0x708090);
        keypad.setCursorOutlineColor(0x8090A0);
        keypad.onKey('2', 0);
        Image image = paint(keypad);
        // The frame is at the edge, the fill 2 pixels in, and the first key's outline at 4 pixels.
        assertEquals(0x203040, rgb(image, 0, 0));
        assertEquals("inside the frame", 0x102030, rgb(image, 2, 2));
        assertEquals(0x405060, rgb(image, 4, 4));
        assertTrue(colours(image, 4, 4, 46, 26).contains(0x506070));
        // After '2', the key right of the first shows the cursor's text, fill and outline colours.
        assertTrue(colours(image, 52, 4, 46, 26).containsAll(Arrays.asList(0x607080, 0x708090, 0x8090A0)));

        keypad.setFixedHeight(false);
        // With fixed height off the keypad keeps the 90 pixels it was built with.
        assertEquals(90, keypad.getHeight());
        keypad.setFixedHeight(true);
        keypad.setLineSpacing(2);
        // Three rows of twice the font height, plus 2 * 2 for spacing and 2 * 4: a 16-pixel font
        // gives 96 + 4 + 8 = 108.
        assertEquals(3 * 2 * Widget.graphics.defaultFont().getHeight() + 2 * 2 + 2 * 4, keypad.getHeight());
    }

    @Test
    public void labelFillsItsBackgroundAndCentresItsText() {
        Label label = new Label(root, 0, 0, 100, 20, "ii");
        label.setBackgroundColor(0x102030);
        label.setBorderColor(0x203040);
        label.setTextColor(0x304050);
        Image image = paint(label);
        assertEquals(0x203040, rgb(image, 0, 0));
        assertEquals(0x102030, rgb(image, 2, 2));
        // "ii" is narrow, so once centred in 100 pixels its ink starts in the left half.
        assertTrue("text starts left of the middle", colours(image, 0, 0, 50, 20).contains(0x304050));
    }

    @Test
    public void candidateBarDrawsItsArrowsInItsHeightAndColour() {
        CandidateBar bar = new CandidateBar(root, 5, 0, 100, 30, 2);
        bar.setCandidates(new Vector<>(Arrays.asList("a", "b", "c")));
        bar.setActiveArrowColor(0x102030);
        bar.setSelectedIndex(2);
        assertFalse(bar.onKey(0, Canvas.LEFT));
        // The bar is 30 pixels tall, so y 15 is mid-height; held LEFT paints the left arrow in the
        // active colour.
        assertEquals("left arrow, held, at mid-height", 0x102030, rgb(paint(bar), 8, 15));
        CandidateBar vertical = new CandidateBar(root, 0, 0, 100, 30, 1);
        vertical.setCandidates(new Vector<>(Arrays.asList("a", "b")));
        vertical.setSelectedIndex(1);
        // A bar built with 1 does not take LEFT, so the key passes on to the screen.
        assertTrue("a bar of up and down arrows leaves LEFT to the screen", vertical.onKey(0, Canvas.LEFT));
    }

    /** The widget painted alone into an image of its size. */
    private static Image paint(Widget w) {
        // The image matches the widget's size, and the graphics are aimed at its origin so the
        // widget fills it.
        Image image = Image.createImage(w.getWidth(), w.getHeight());
        Widget.graphics.aim(image.getGraphics(), 0, 0, 0, 0, w.getWidth(), w.getHeight());
        w.paint();
        return image;
    }

    private static int rgb(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Dropping the alpha byte lets the tests compare against plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    private static Set<Integer> colours(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        // The scan length equals w, so the w by h block fills the array row by row.
        image.getRGB(rgb, 0, w, x, y, w, h);
        return Arrays.stream(rgb).map(p -> p & 0xFFFFFF).boxed().collect(Collectors.toSet());
    }
}
