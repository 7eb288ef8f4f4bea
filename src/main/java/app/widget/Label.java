/*
 * Widget that paints a bordered, filled box with one line of text centred in it, caching the
 * text's pixel width and height from its font so paint needs no measuring. Setters that change the
 * text or font refresh that cache, and while scaling is on the height is derived from the font
 * height times a factor.
 */
package app.widget;

public class Label extends Widget {
    protected String text;
    protected int borderColor = 0x000000, backgroundColor = 0xFFFDFF, textColor = 0x000000;
    protected boolean scaled = false;
    protected double scaleFactor = 1.2;
    protected int textWidth, textHeight;
    /**
     * Initialised after the Widget constructor returns, so it uses graphics as that constructor
     * left it.
     */
    protected Font font = graphics.defaultFont();

    public Label(Surface parent, int x, int y, int width, int height, String text) {
        super(parent, x, y, width, height);
        this.text = text;
        this.textHeight = font.getHeight();
        this.textWidth = font.stringWidth(text);
    }

    public boolean paint() {
        graphics.setFont(font);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width - 1, height - 1);
        graphics.setColor(borderColor);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setColor(textColor);
        // Centring uses the cached metrics: width 100 and textWidth 40 put the text at x 30.
        graphics.drawString(text, (width - textWidth) / 2, (height - textHeight) / 2);
        return true;
    }

    public final void setTextColor(int value) {
        textColor = value;
    }

    public void setText(String val) {
        text = val;
        // Only the width needs refreshing, since textHeight depends on the font alone.
        textWidth = font.stringWidth(text);
    }

    public final String getText() {
        return text;
    }

    public final void setBorderColor(int value) {
        borderColor = value;
    }

    public final void setBackgroundColor(int value) {
        backgroundColor = value;
    }

    public final Font getFont() {
        return font;
    }

    public final void setFont(Font font) {
        this.font = font;
        textHeight = font.getHeight();
        textWidth = font.stringWidth(text);
        if (scaled) {
            // The cast truncates: textHeight 15 with factor 1.2 gives height 18.
            height = (int) (textHeight * scaleFactor);
        }
    }

    public void setScaled(boolean sc) {
        // Clearing the flag leaves height as it is; only turning it on recomputes it.
        scaled = sc;
        textHeight = font.getHeight();
        if (scaled) {
            height = (int) (textHeight * scaleFactor);
        }
    }

    public void setLargeScale(double factor) {
        scaleFactor = 1.4;
        if (scaled) {
            // With textHeight 20 the scaled height becomes 28.
            height = (int) (textHeight * scaleFactor);
        }
    }
}
