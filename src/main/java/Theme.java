/*
 * Static style helpers give the widgets one look by setting colours, fonts, padding and corner
 * radii on the widget passed in. Sizes come from SlovoEd.screenWidth by integer division, and
 * fonts from UiUtil.getFont at the app's tiny, small or medium size. primaryColor is the shared
 * accent for fills, focus and highlights. The form and cursor styles pass their scroll bar on to
 * applySliderStyle. Apart from the two static colours, the helpers keep no state.
 */
import app.widget.Button;
import app.widget.CandidateBar;
import app.widget.Font;
import app.widget.Label;
import app.widget.ListView;
import app.widget.MenuBar;
import app.widget.KeypadPanel;
import app.widget.Slider;
import app.widget.UiUtil;

public final class Theme {
    /**
     * These initial values do not last. The static block below runs after the field initializers,
     * in textual order, and replaces both values before any method can read them.
     */
    public static int primaryColor = 38368;
    public static int secondaryColor = 16777215;

    static {
        secondaryColor = 1225861;
        primaryColor = 14207;
    }

    /**
     * Metrics scale with the screen width. On a 240-pixel screen the corner and border radii are
     * 12, the selected radius 8, the label offsets 12 and 4, and the item insets 6 and 2.
     */
    public final static void applyListStyle(MenuBar menu) {
        // create font instance
        Font labelFont = UiUtil.getFont(SlovoEd.fontSizeMedium, false, false, false);

        // generic properties for all submenu lists
        menu.setAutoHeight(true);
        menu.setHeightFactor(1.4D);
        // special metrics for displaying indexes
        menu.setValueFont(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
        // corner radius
        menu.setCornerRadius(SlovoEd.screenWidth / 20);
        // padding between panel border and contents
        menu.setPaddingY(1);
        menu.setPaddingX(1);

        // fonts for text labels
        menu.setLabelFont(labelFont);
        menu.setBorderRadius(SlovoEd.screenWidth / 20);
        menu.setSelectedRadius(SlovoEd.screenWidth / 30);
        menu.setMenuMarginY(1);
        menu.setMenuMarginX(0);
        menu.setLabelOffsetX(SlovoEd.screenWidth / 20);
        menu.setLabelOffsetY(SlovoEd.screenWidth / 60);
        menu.setItemInsetX(SlovoEd.screenWidth / 40);
        menu.setItemInsetY(SlovoEd.screenWidth / 120);
        // Twice the width of the digit 9 in the label font, e.g. 14 when that digit is 7 pixels
        // wide.
        menu.setIndexOffset(labelFont.stringWidth("9") << 1);
        menu.enableIndex(true);


        // Background, border, items and menu all share primaryColor, with 0xCCEEFF as the selected
        // fill.
        menu.setBackgroundColor(primaryColor);

        menu.setBorderColor(primaryColor);
        menu.setItemBackground(primaryColor);
        menu.setItemBorder(primaryColor);
        menu.setItemText(0xFFFFFF);
        menu.setSelectedBackground(0xCCEEFF);

        menu.setSelectedBorder(primaryColor);

        menu.setSelectedText(0);
        menu.setMenuBackground(primaryColor);

        menu.setMenuBorder(0xB5B5B5);
        menu.setMenuText(0xFFFFFF);

        menu.setSelectedMenuBackground(0xCCEEFF);
        menu.setSelectedMenuBorder(0xCCEEFF);
        menu.setSelectedMenuText(0);
    }

    /**
     * Uses the bold medium font. applyPlainLabelStyle differs by using the small size and also
     * turning on scaling.
     */
    public final static void applyLabelStyle(Label header) {
        header.setBackgroundColor(0xFFFFFF);
        header.setBorderColor(0xFFFFFF);
        header.setTextColor(0);
        header.setFont(UiUtil.getFont(SlovoEd.fontSizeMedium, true, false, false));
    }

    /**
     * On a 240-pixel screen the padding is 2 by 12 and the border 2. Any width under 120 gives 0
     * for both the vertical padding and the border width.
     */
    public final static void applyButtonStyle(Button button) {
        button.setScaled(true);
        button.setLargeScale(1.4d);
        button.setFont(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
        button.setPaddingY(SlovoEd.screenWidth / 120);
        button.setPaddingX(SlovoEd.screenWidth / 20);

        button.setBorderWidth(SlovoEd.screenWidth / 120);
        button.setBackgroundColor(0xFFFFFF);
        button.setBorderColor(0xB5B5B5);
        button.setTextColor(0);
        button.setFocusedBackgroundColor(primaryColor);
        button.setFocusedBorderColor(primaryColor);
        button.setFocusedTextColor(0xFFFFFF);
        button.setPressedTextColor(0);
        button.setPressedBackgroundColor(0xFFFFFF);
    }

    /**
     * Identical to applyButtonStyle except for the font, which here is small and not bold instead
     * of tiny and bold.
     */
    public final static void applyFocusedButtonStyle(Button button) {
        button.setScaled(true);
        button.setLargeScale(1.4);
        button.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
        button.setPaddingY(SlovoEd.screenWidth / 120);
        button.setPaddingX(SlovoEd.screenWidth / 20);

        button.setBorderWidth(SlovoEd.screenWidth / 120);
        button.setBackgroundColor(0xFFFFFF);
        button.setBorderColor(0xB5B5B5);
        button.setTextColor(0);
        button.setFocusedBackgroundColor(primaryColor);
        button.setFocusedBorderColor(primaryColor);
        button.setFocusedTextColor(0xFFFFFF);
        button.setPressedTextColor(0);
        button.setPressedBackgroundColor(0xFFFFFF);
    }

    /**
     * Cell gaps use screenWidth / 120, margins and cursor arc / 60, and the key arc / 20, so a
     * 240-pixel screen gives 2, 4 and 12.
     */
    public final static void applyKeypadStyle(KeypadPanel panel) {
        panel.setFixedHeight(true);
        panel.setLineSpacing(1.4d);
        panel.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
        panel.setKeyArc(SlovoEd.screenWidth / 20);
        panel.setCursorArc(SlovoEd.screenWidth / 60);

        panel.setCellGapX(SlovoEd.screenWidth / 120);
        panel.setCellGapY(SlovoEd.screenWidth / 120);
        panel.setTightMarginY(SlovoEd.screenWidth / 60);

        panel.setTightMarginX(SlovoEd.screenWidth / 60);
        panel.setFillColor(primaryColor);
        panel.setFrameColor(primaryColor);
        panel.setKeyColor(primaryColor);
        panel.setKeyOutlineColor(0xB5B5B5);
        panel.setNormalColor(0xFFFFFF);
        panel.setCursorTextColor(0);
        panel.setCursorFillColor(0xFFFFFF);
        panel.setCursorOutlineColor(0xFFFFFF);
    }

    /**
     * Left and text padding use screenWidth / 34, which is 7 on a 240-pixel screen after integer
     * division. The scroll bar width is / 24, or 10.
     */
    public final static void applyFormStyle(ListView list) {
        list.setNormalFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
        list.setSelectedFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));

        list.setPaddingLeft(SlovoEd.screenWidth / 34);
        list.setTextPadding(SlovoEd.screenWidth / 34);
        list.setPaddingTop(SlovoEd.screenWidth / 120);

        list.setCornerRadius(SlovoEd.screenWidth / 30);
        list.setBackgroundColor(0xFFFFFF);

        list.setBorderColor(-1);
        list.setNormalColor(0);
        list.setHighlightColor(primaryColor);
        list.setFocusColor(primaryColor);
        list.setSelectedTextColor(0xFFFFFF);
        list.setAlternateColor(0xF0F0F0);

        list.setScrollbarWidth(SlovoEd.screenWidth / 24);

        // The scroll bar is styled only when getScrollBar returns one, because applySliderStyle
        // returns early on null.
        applySliderStyle(list.getScrollBar());
    }

    /**
     * Shared by applyFormStyle and applyCursorStyle. Arcs, thumb inset and padding are screenWidth
     * / 60, and the margins / 120.
     */
    private static void applySliderStyle(Slider slider) {
        if (slider == null) {
            return;
        }

        slider.setTrackArc(SlovoEd.screenWidth / 60);
        slider.setThumbArc(SlovoEd.screenWidth / 60);
        slider.setThumbInset(SlovoEd.screenWidth / 60);
        slider.setPadding(SlovoEd.screenWidth / 60);

        slider.setMarginX(SlovoEd.screenWidth / 120);
        slider.setMarginY(SlovoEd.screenWidth / 120);

        slider.resetTrackColor(0xFFFFFF);
        slider.setOutlineColor(0xB5B5B5);
        slider.setThumbColor(0xB5B5B5);
        slider.setThumbOutlineColor(0xB5B5B5);
    }

    /**
     * Applied by MainScreen's constructor to its cursor view. The scroll bar width matches the
     * form lists, and the scroll bar is styled only if present.
     */
    public final static void applyCursorStyle(ReaderView view) {
        view.setCursorColor(primaryColor);
        view.setHighlightColor(primaryColor);
        view.setScrollBarWidth(SlovoEd.screenWidth / 24);
        applySliderStyle(view.getScrollBar());
    }

    /**
     * selected chooses between the plain look and the primaryColor-filled look. withLayout also
     * applies the same scaling, tiny bold font and padding as applyButtonStyle.
     */
    public final static void applyBoxStyle(CandidateBar picker, boolean selected, boolean withLayout) {
        // Only the selected branch sets the active arrow colour, so an unselected call leaves it
        // as it was.
        if (!selected) {
            picker.setFillColor(0xFFFFFF);
            picker.setFrameColor(0xB5B5B5);
            picker.setTextColor(0);

            picker.setIdleArrowColor(primaryColor);
            picker.setDisabledArrowColor(0xFFFFFF);
        } else {
            picker.setFillColor(primaryColor);
            picker.setFrameColor(primaryColor);
            picker.setTextColor(0xFFFFFF);

            picker.setIdleArrowColor(0xFFFFFF);
            picker.setDisabledArrowColor(primaryColor);
            picker.setActiveArrowColor(0xCCEEFF);
        }

        if (withLayout) {
            picker.setScaled(true);
            picker.setLargeScale(1.4d);
            picker.setFont(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
            picker.setPaddingY(SlovoEd.screenWidth / 120);
            picker.setPaddingX(SlovoEd.screenWidth / 20);
        }
    }

    /**
     * Starts from applyPlainLabelStyle's defaults. The calls after it set the field's own colours,
     * font, offset of screenWidth / 34 and corner arc of / 30.
     */
    public final static void applyTextFieldStyle(ScaledButton field) {
        applyPlainLabelStyle(field);
        field.setTextColor(0xFFFFFF);
        field.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, true, false, false));
        field.setBackgroundColor(primaryColor);
        field.setBorderColor(0xB5B5B5);
        field.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
        field.setOffsetX(SlovoEd.screenWidth / 34);
        field.setCentered(false);
        field.setBorderColor(-1);
        field.setCornerArc(SlovoEd.screenWidth / 30);
    }

    /**
     * Uses the same fill and border colour, so only the text stands out; the font is small and not
     * bold.
     */
    public final static void applyPlainButtonStyle(Button button) {
        button.setBackgroundColor(0xFFFFFF);
        button.setBorderColor(0xFFFFFF);
        button.setTextColor(0);
        button.setScaled(true);
        button.setLargeScale(1.4d);
        button.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
    }

    public final static void applyPlainLabelStyle(Label header) {
        header.setBackgroundColor(0xFFFFFF);
        header.setBorderColor(0xFFFFFF);
        header.setTextColor(0);
        header.setScaled(true);
        header.setLargeScale(1.4D);
        header.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, true, false, false));
    }

    /**
     * Reverses the label colours, with a primaryColor fill and border and 0xFFFFFF text, in the
     * tiny bold font.
     */
    public final static void applyHintStyle(Label header) {
        header.setScaled(true);
        header.setLargeScale(1.4D);
        header.setFont(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
        header.setBackgroundColor(primaryColor);
        header.setBorderColor(primaryColor);
        header.setTextColor(0xFFFFFF);
    }
}
