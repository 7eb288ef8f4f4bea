import javax.microedition.lcdui.Image;

import app.widget.DrawContext;
import app.widget.Button;
import app.widget.Surface;

// Multi-line label; the text is wrapped to the width and, when scaled,
// the height follows the number of wrapped rows.

public final class ThumbItem
        extends Button {
    public ThumbItem(Surface parent, int x, int y, int w, int h, String label) {
        super(parent, x, y, w, h, label);
        measureRows();
    }

    private int rowCount = 0;
    private boolean tiled = false;



    // Uses a fixed line spacing of 1.4; the argument is ignored.
    public final void setLargeScale(double scale) {
        scaleFactor = 1.4;
        if (scaled) height = (int) (textHeight * rowCount * 1.4);
    }

    public final boolean paint() {
        graphics.setFont(font);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width - 1, height - 1);
        graphics.setColor(borderColor);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setColor(textColor);
        if (tiled) {
            graphics.drawText(text, 0,
                    (height - textHeight * rowCount) / 2,
                    width, height, 4);
        } else {
            graphics.drawText(text, 0,
                    (height - textHeight * rowCount) / 2,
                    width, height, 2);
        }
        return true;
    }

    public final int getContentY() {
        return y + (height - textHeight * rowCount >> 1);
    }

    public final int getContentHeight() {
        return textHeight * rowCount;
    }

    /**
     * Sets whether the height follows the wrapped text and refreshes
     * the line height from the current font.
     */
    public final void setScaled(boolean scaled) {
        this.scaled = scaled;
        textHeight = font.getHeight();
        if (scaled) {
            height = (int) (textHeight * rowCount * scaleFactor);
        }
    }

    public final void setText(String s) {
        super.setText(s);
        measureRows();
    }

    private void measureRows() {
        DrawContext measurer = new DrawContext(Image.createImage(1, 1));
        measurer.setFont(font);
        if (text != null) {
            rowCount = measurer.countLines(text, width, true);
        }
        setScaled(scaled);
    }
}
