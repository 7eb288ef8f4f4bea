/*
 * Vertical slider widget that paints a track and a thumb whose length is proportional to pageSize
 * over the value range and whose position follows value. updateThumbLength recomputes the cached
 * thumb length whenever height, range, page size, padding or vertical margin changes. paint keeps
 * the thumb inside the padded track.
 */
package app.widget;

public final class Slider extends Widget {
    private int trackColor = 0xBEFFBE;
    private int outlineColor = 0x000000;
    private int thumbColor = 0xBEBEBE;
    private int thumbOutlineColor = 0x000000;

    private int pageSize;
    private int maxValue, minValue, value;
    private int minLength = 2;
    private int thumbLength;
    private int trackArc = 0;
    private int thumbArc = 0;
    private int thumbInset = 2;
    private int padding = 2;
    private int marginX = 1;
    private int marginY = 1;

    public Slider(Surface parent, int x, int y, int w, int h, int maxValue, int minValue, int value, int step) {
        super(parent, x, y, w, h);
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.value = value;
        this.pageSize = 1;
        updateThumbLength();
    }

    /**
     * Usable length is height minus margins and padding at both ends: height 100, marginY 1 and
     * padding 2 give 94, and range 0..9 with pageSize 1 gives 94*1/10 = 9. When maxValue is not
     * above minValue the thumb fills the whole usable length, and the result is never below
     * minLength.
     */
    private void updateThumbLength() {
        int totalLength = height - 2 * marginY - 2 * padding;
        if (maxValue <= minValue) {
            thumbLength = totalLength;
        } else {
            thumbLength = totalLength * pageSize / (maxValue - minValue + 1);
        }
        if (thumbLength < minLength)
            thumbLength = minLength;
    }

    public final void setValue(int val) {
        this.value = val;
    }

    public final boolean paint() {
        graphics.setColor(trackColor);
        graphics.fillRoundRect(marginX, marginY, width - 2 * marginX, height - 2 * marginY, trackArc, trackArc);
        graphics.setColor(outlineColor);
        graphics.drawRoundRect(marginX, marginY, width - 2 * marginX - 1, height - 2 * marginY - 1, trackArc, trackArc);

        int totalLength = height - 2 * marginY - 2 * padding;
        // Integer division maps value onto the track; with the numbers above, value 5 gives
        // 94*5/10 + 3 = 50, so the thumb covers 50 to 58.
        int thumbY = totalLength * (value - minValue) / (maxValue - minValue + 1) + padding + marginY;
        // Clamping holds the thumb between the padded top and the padded bottom even when value
        // lies outside the range or a long thumb length has been set directly.
        if (thumbY + thumbLength >= marginY + padding + totalLength)
            thumbY = marginY + padding + totalLength - thumbLength;
        else if (thumbY < padding + marginY)
            thumbY = padding + marginY;
        graphics.setColor(thumbColor);
        graphics.fillRoundRect(thumbInset, thumbY, width - 2 * thumbInset, thumbLength, thumbArc, thumbArc);
        graphics.setColor(thumbOutlineColor);
        graphics.drawRoundRect(thumbInset, thumbY, width - 2 * thumbInset - 1, thumbLength - 1, thumbArc, thumbArc);
        return true;
    }

    public final void resetTrackColor(int val) {
        trackColor = 0xFFFFFF;
    }

    public final void setOutlineColor(int val) {
        outlineColor = val;
    }

    public final void setThumbColor(int val) {
        thumbColor = val;
    }

    public final void setThumbOutlineColor(int val) {
        thumbOutlineColor = val;
    }

    /**
     * A length set here is replaced by the next call that runs updateThumbLength.
     */
    public final void setThumbLength(int val) {
        thumbLength = val;
    }

    public final void setMaxValue(int val) {
        maxValue = val;
        updateThumbLength();
    }

    public final void setMinValue(int val) {
        minValue = val;
        updateThumbLength();
    }

    public final void setPageSize(int val) {
        pageSize = val;
        updateThumbLength();
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        updateThumbLength();
    }

    public final void setTrackArc(int val) {
        trackArc = val;
    }

    public final void setThumbArc(int val) {
        thumbArc = val;
    }

    public final void setThumbInset(int val) {
        thumbInset = val;
    }

    public final void setPadding(int val) {
        padding = val;
        updateThumbLength();
    }

    /**
     * Horizontal margin affects only painting, so the thumb length is not recalculated.
     */
    public final void setMarginX(int marginX) {
        this.marginX = marginX;
    }

    public final void setMarginY(int marginY) {
        this.marginY = marginY;
        updateThumbLength();
    }
}
