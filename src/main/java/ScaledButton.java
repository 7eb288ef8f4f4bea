/*
 * Paints a label as a filled rounded rectangle with an optional 2-pixel border. The text is
 * vertically centered and either horizontally centered or placed at an x offset. Each setText
 * resizes the width to scale times the text width.
 */
import app.widget.Label;
import app.widget.Surface;

// Label drawn as a rounded button, twice as wide as its text.

public final class ScaledButton
        extends Label {
    public ScaledButton(Surface parent, int x, int y, int w, int h, String label) {
        super(parent, x, y, w, h, label);
    }

    private int arcWidth = 20;
    private int arcHeight = 20;
    private double scale = 2.0;
    private int offsetX;
    private boolean centered = true;



    public final void setText(String s) {
        super.setText(s);
        // Example: textWidth 40 with scale 2.0 gives width 80, leaving 20 pixels each side when
        // centered. Fractions are truncated.
        width = (int) (scale * textWidth);
    }

    public final boolean paint() {
        graphics.setFont(font);
        graphics.setColor(backgroundColor);
        graphics.fillRoundRect(0, 0, width, height,
                arcWidth, arcHeight);
        // A border color of -1 means no border; the border is drawn inside width-1 by height-1.
        if (borderColor != -1) {
            graphics.setColor(borderColor);
            graphics.drawThickRoundRect(0, 0, width - 1,
                    height - 1, arcWidth, arcHeight, 2);
        }
        graphics.setColor(textColor);
        if (centered) {
            // offsetX is added even when centered, shifting the centered text sideways.
            graphics.drawString(text, offsetX + (width - textWidth) / 2,
                    (height - textHeight) / 2);
        } else {
            graphics.drawString(text, offsetX,
                    (height - textHeight) / 2);
        }
        return true;
    }

    public final void setOffsetX(int offsetX) { this.offsetX = offsetX; }

    // Centers the text, or draws it at the offset from the left edge.
    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final void setCornerArc(double arc) {
        // One value sets both arcs, truncated toward zero, so 12.7 gives 12.
        arcWidth = (int) arc;
        arcHeight = (int) arc;
    }
}
