/*
 * A 3x3 on-screen keypad for multi-tap entry: phone keys 2 to 9 cycle through the characters of a
 * key. The chosen character goes to a TextListener through insertChar and is later fixed with
 * commitCursor. The cursor state (which key and which of its characters is pending) is shared with
 * a CommitTask on the timer thread and guarded by synchronized blocks on cursor. Each cycling
 * press cancels the previous task and schedules a new one, so the pending character is committed
 * after timeoutMillis without input. paint copies the cursor under the lock and draws the grid,
 * highlighting the pending character.
 */
package app.widget;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;

public class T9Input extends Widget {
    /**
     * Delay before CommitTask commits a pending character.
     */
    private int timeoutMillis = 1000;
    private Timer timer = new Timer();
    /**
	 * A timer task that commits the cursor
	 */
    private CommitTask pendingCommit;
    /**
     * Guarded by its own monitor, because CommitTask changes it from the timer thread; every read
     * or write in this class and in CommitTask sits inside synchronized(cursor).
     */
    protected final CursorState cursor = new CursorState();
    /**
	 * Distances from borders
	 */
    protected int marginX = 4;
    protected int marginY = 4;
    /**
	 * Gaps between the keys
	 */
    protected int cellGapX = 2;
    protected int cellGapY = 2;
    /**
	 * Arc of the corners of the keys
	 */
    protected int keyArc = 0;
    /**
	 * Arc of the corners of the cursor key rectangle
	 */
    protected int cursorArc = 0;
    /**
	 * Gap between the characters of a key
	 */
    protected int keyGap = 2;
    /**
	 * Horizontal and vertical distance between the border of the cursor and the
	 * rectangle around it
	 */
    protected int cursorInset = 1;
    protected boolean fixedHeight = false;
    protected double lineSpacing = 1.2;
    /**
	 * Colors
	 */
    private int backgroundColor = 12517310;
    private int frameColor = 0;
    protected int keyColor = 12500670;
    protected int keyOutlineColor = 0;
    protected int normalColor = 0;
    protected int cursorTextColor = 16777215;
    protected int cursorFillColor = 255;
    protected int cursorOutlineColor = 0;
    protected TextListener listener;
    /**
	 * Character strings for each of the 9 keys
	 */
    protected char[][] keyLabels = new char[9][];
    /**
     * These hold the width of each character in keyLabels and, per key, the total width including
     * keyGap between characters, which is used to centre each label.
     */
    protected int[][] keyWidths = new int[9][];
    protected int[] keyTextWidths = new int[9];
    protected int cellWidth;
    protected int cellHeight;
    /**
     * Written only by paint.
     */
    protected CursorState drawnCursor = new CursorState();
    private Font font = graphics.defaultFont();

    public final void setListener(TextListener listener) {
        this.listener = listener;
    }

    /**
     * Example: width 120, cellGapX 2 and marginX 4 give cellWidth (120-4-8)/3 = 36. With
     * fixedHeight the widget's own height is rewritten from the font: a 15-pixel font at spacing
     * 1.2 gives cellHeight 18 and height 54+4+8 = 66. Otherwise the current height is split into
     * three rows the same way as the width.
     */
    protected void computeLayout() {
        this.cellWidth = (this.width - (this.cellGapX << 1) - (this.marginX << 1)) / 3;
        if (this.fixedHeight) {
            this.cellHeight = (int)(this.font.getHeight() * this.lineSpacing);
            this.height = this.cellHeight * 3 + (this.cellGapY << 1) + (this.marginY << 1);
        } else {
            this.cellHeight = (this.height - (this.cellGapY << 1) - (this.marginY << 1)) / 3;
        }

    }

    /**
     * keyWidths must already be sized by setKeyLabels. Gaps go only between characters: widths 6,
     * 6 and 5 with keyGap 2 total 21.
     */
    private void buildKeyWidths() {
        for(int key = 0; key < 9; ++key) {
            this.keyTextWidths[key] = 0;

            for(int index = 0; index < this.keyLabels[key].length; ++index) {
                this.keyWidths[key][index] = this.font.charWidth(this.keyLabels[key][index]);
                this.keyTextWidths[key] += this.keyWidths[key][index];
                if (index < this.keyLabels[key].length - 1) {
                    this.keyTextWidths[key] += this.keyGap;
                }
            }
        }

    }

    public T9Input(Surface parent, int x, int y, int width, int height) {
        super(parent, x, y, width, height);
        // Nine groups separated by |; group n labels phone key n+1.
        this.setKeyLabels(".,-|abc|def|ghi|jkl|mno|pqrs|tuv|wxyz");
        this.computeLayout();
    }

    public boolean onKey(int keyCode, int action) {
        // Cancelling first keeps a timer started by the previous press from committing in the
        // middle of this one.
        if (this.pendingCommit != null) {
            this.pendingCommit.cancel();
            this.pendingCommit = null;
        }

        // Phone keys 1 to 9 map to 0 to 8, star to 9, 0 to 10 and pound to 11; any other code
        // stays -1.
        int key = -1;
        switch(keyCode) {
            case Canvas.KEY_POUND:
                key = 11;
                break;
            case Canvas.KEY_STAR:
                key = 9;
                break;
            case Canvas.KEY_NUM0:
                key = 10;
                break;
            case Canvas.KEY_NUM1:
                key = 0;
                break;
            case Canvas.KEY_NUM2:
                key = 1;
                break;
            case Canvas.KEY_NUM3:
                key = 2;
                break;
            case Canvas.KEY_NUM4:
                key = 3;
                break;
            case Canvas.KEY_NUM5:
                key = 4;
                break;
            case Canvas.KEY_NUM6:
                key = 5;
                break;
            case Canvas.KEY_NUM7:
                key = 6;
                break;
            case Canvas.KEY_NUM8:
                key = 7;
                break;
            case Canvas.KEY_NUM9:
                key = 8;
        }

        boolean committed;
        char ch;
        // Key 1 never cycles: it commits any pending character and hands over to onKeyOne.
        if (key == 0) {
            committed = false;
            synchronized(this.cursor) {
                if (this.cursor.active) {
                    committed = true;
                    this.cursor.active = false;
                }
            }

            if (this.listener != null && committed) {
                this.listener.commitCursor();
            }

            if (this.listener != null) {
                this.listener.onKeyOne();
            }

            this.repaint();
            return false;
        } else if (key != -1 && key < 9) {
            committed = false;
            synchronized(this.cursor) {
                // There are three cases. With no pending character, entry starts at the key's
                // first character. The same key again advances with wrap-around, so index 3 of
                // pqrs goes back to 0. A different key commits the pending character and starts
                // the new key at its first character.
                if (!this.cursor.active) {
                    this.cursor.active = true;
                    this.cursor.keyIndex = key;
                    this.cursor.charIndex = 0;
                    ch = this.keyLabels[this.cursor.keyIndex][this.cursor.charIndex];
                } else if (key == this.cursor.keyIndex) {
                    ++this.cursor.charIndex;
                    if (this.cursor.charIndex >= this.keyLabels[key].length) {
                        this.cursor.charIndex = 0;
                    }

                    ch = this.keyLabels[this.cursor.keyIndex][this.cursor.charIndex];
                } else {
                    ch = this.keyLabels[key][0];
                    committed = true;
                    this.cursor.keyIndex = key;
                    this.cursor.charIndex = 0;
                }

                // A cancelled TimerTask cannot be scheduled again, so each press creates a new
                // task.
                this.pendingCommit = new CommitTask(this);
                this.timer.schedule(this.pendingCommit, this.timeoutMillis);
            }

            // The listener is called outside the lock. When the key changed, the commit comes
            // before the new character is inserted.
            if (this.listener != null) {
                if (committed) {
                    this.listener.commitCursor();
                }

                this.listener.insertChar(ch);
            }

            this.repaint();
            return false;
        } else if (key != -1 && (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM0)) {
            committed = false;
            synchronized(this.cursor) {
                if (this.cursor.active) {
                    committed = true;
                    this.cursor.active = false;
                }
            }

            if (this.listener != null && committed) {
                this.listener.commitCursor();
            }

            if (this.listener != null) {
                this.listener.insertChar(' ');
                this.listener.commitCursor();
            }

            this.repaint();
            return false;
        } else {
            // Pound and unmapped keys only commit a pending character, repaint when there was one,
            // and return true; the other branches return false after acting.
            committed = false;
            synchronized(this.cursor) {
                if (this.cursor.active) {
                    committed = true;
                    this.cursor.active = false;
                    this.repaint();
                }
            }

            if (this.listener != null && committed) {
                this.listener.commitCursor();
            }

            return true;
        }
    }

    public boolean onKeyRepeat(int keyCode, int action) {
        return this.onKey(keyCode, action);
    }

    public boolean paint() {
        graphics.setFont(this.font);
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.width - 1, this.height - 1);
        graphics.setColor(this.frameColor);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);
        // The snapshot is taken under the lock so that a commit on the timer thread cannot change
        // the cursor halfway through drawing.
        synchronized(this.cursor) {
            this.drawnCursor.active = this.cursor.active;
            this.drawnCursor.charIndex = this.cursor.charIndex;
            this.drawnCursor.keyIndex = this.cursor.keyIndex;
        }

        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 3; ++col) {
                // Cell origin: with cellWidth 36, gap 2 and margin 4, column 2 starts at 2*38+4 =
                // 80. key is row*3+col, so the top row shows phone keys 1 to 3.
                int left = col * (this.cellWidth + this.cellGapX) + this.marginX;
                int top = row * (this.cellHeight + this.cellGapY) + this.marginY;
                graphics.setColor(this.keyColor);
                graphics.fillRoundRect(left, top, this.cellWidth, this.cellHeight, this.keyArc, this.keyArc);
                graphics.setColor(this.keyOutlineColor);
                graphics.drawRoundRect(left, top, this.cellWidth - 1, this.cellHeight - 1, this.keyArc, this.keyArc);
                int key = row * 3 + col;
                // Centres the label: a 21-pixel label in a 36-pixel cell at left 4 starts at
                // 4+(36-21)/2 = 11. Each character then advances by its own width plus keyGap.
                int charX = left + (this.cellWidth - this.keyTextWidths[key]) / 2;
                int charY = top + (this.cellHeight - graphics.getFont().getHeight()) / 2;

                for(int index = 0; index < this.keyLabels[key].length; ++index) {
                    // The pending character gets a filled box grown by cursorInset on every side
                    // and is drawn in cursorTextColor.
                    if (this.drawnCursor.active && this.drawnCursor.keyIndex == key && this.drawnCursor.charIndex == index) {
                        graphics.setColor(this.cursorFillColor);
                        graphics.fillRoundRect(charX - this.cursorInset, charY - this.cursorInset, this.keyWidths[key][index] + 2 * this.cursorInset, graphics.getFont().getHeight() + 2 * this.cursorInset, this.cursorArc, this.cursorArc);
                        graphics.setColor(this.cursorOutlineColor);
                        graphics.drawRoundRect(charX - this.cursorInset, charY - this.cursorInset, this.keyWidths[key][index] + 2 * this.cursorInset - 1, graphics.getFont().getHeight() + 2 * this.cursorInset - 1, this.cursorArc, this.cursorArc);
                        graphics.setColor(this.cursorTextColor);
                    } else {
                        graphics.setColor(this.normalColor);
                    }

                    graphics.drawChar(this.keyLabels[key][index], charX, charY);
                    charX += this.keyWidths[key][index] + this.keyGap;
                }
            }
        }

        return false;
    }

    /**
     * Splits on '|' into nine groups: missing groups become empty keys, and any groups beyond the
     * ninth are ignored. For "ab|c", key 0 gets ab, key 1 gets c and keys 2 to 8 are empty. The
     * width arrays are reallocated to match before buildKeyWidths fills them, and layout is not
     * recomputed.
     */
    public final void setKeyLabels(String labels) {
        int pos = 0;

        for(int key = 0; key < 9; ++key) {
            int length;
            for(length = 0; pos + length < labels.length() && labels.charAt(pos + length) != '|'; ++length) {
            }

            this.keyLabels[key] = new char[length];
            this.keyWidths[key] = new int[length];
            this.keyTextWidths[key] = 0;

            for(int index = 0; index < length; ++index) {
                this.keyLabels[key][index] = labels.charAt(pos + index);
            }

            pos += length;
            // Skips the separator; two separators in a row leave an empty key.
            if (pos < labels.length() && labels.charAt(pos) == '|') {
                ++pos;
            }
        }

        this.buildKeyWidths();
    }

    /**
     * The colour and arc setters only store the value, which shows at the next paint.
     */
    public final void setFillColor(int color) {
        this.backgroundColor = color;
    }

    public final void setFrameColor(int color) {
        this.frameColor = color;
    }

    public final void setKeyColor(int color) {
        this.keyColor = color;
    }

    public final void setKeyOutlineColor(int color) {
        this.keyOutlineColor = color;
    }

    public final void setNormalColor(int color) {
        this.normalColor = color;
    }

    public final void setCursorTextColor(int color) {
        this.cursorTextColor = color;
    }

    public final void setCursorFillColor(int color) {
        this.cursorFillColor = color;
    }

    public final void setCursorOutlineColor(int color) {
        this.cursorOutlineColor = color;
    }

    public final void setKeyArc(int arc) {
        this.keyArc = arc;
    }

    /**
     * The spacing setters recompute the cell sizes, and with fixedHeight the height as well.
     */
    public final void setCellGapX(int gap) {
        this.cellGapX = gap;
        this.computeLayout();
    }

    public final void setCellGapY(int gap) {
        this.cellGapY = gap;
        this.computeLayout();
    }

    public final void setTightMarginY(int margin) {
        this.marginY = 1;
        this.computeLayout();
    }

    public final void setTightMarginX(int margin) {
        this.marginX = 1;
        this.computeLayout();
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.computeLayout();
    }

    /**
     * Character widths and cell layout both depend on the font, so both are redone.
     */
    public final void setFont(Font font) {
        this.font = font;
        this.buildKeyWidths();
        this.computeLayout();
    }

    public final void setFixedHeight(boolean fixed) {
        this.fixedHeight = fixed;
        this.computeLayout();
    }

    public final void setLineSpacing(double spacing) {
        this.lineSpacing = spacing;
        this.computeLayout();
    }

    public final void setCursorArc(int arc) {
        this.cursorArc = arc;
    }
}
