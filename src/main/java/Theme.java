import app.widget.ButtonStyle;
import app.widget.CandidateBar;
import app.widget.Font;
import app.widget.Label;
import app.widget.ListView;
import app.widget.MenuBar;
import app.widget.ScrollStyle;
import app.widget.Slider;
import app.widget.UiUtil;

public final class Theme {
    public static int primaryColor = 38368;
    public static int secondaryColor = 16777215;

    static {
        secondaryColor = 1225861;
        primaryColor = 14207;
    }

    public final static void applyListStyle(MenuBar m) {
        // create font instance
        Font metrics = UiUtil.getFont(SlovoEd.fontSizeMedium, false, false, false);

        // generic properties for all submenu lists
        m.setAutoWidth(true);
        m.setWidthFactor(1.4D);
        // special metrics for displaying indexes
        m.setValueMetrics(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
        // corner radius
        m.setCornerRadius(SlovoEd.screenWidth / 20);
        // padding between panel border and contents
        m.setPaddingY(1);
        m.setPaddingX(1);

        // fonts for text labels
        m.setLabelMetrics(metrics);
        m.setBorderRadius(SlovoEd.screenWidth / 20);
        m.setSelectedRadius(SlovoEd.screenWidth / 30);
        m.setBottomPadding(1);
        m.setTopPadding(0);
        m.setLabelOffsetX(SlovoEd.screenWidth / 20);
        m.setLabelOffsetY(SlovoEd.screenWidth / 60);
        m.setItemInsetX(SlovoEd.screenWidth / 40);
        m.setItemInsetY(SlovoEd.screenWidth / 120);
        m.setIndexOffset(metrics.stringWidth("9") << 1);
        m.enableIndex(true);


        m.setBackgroundColor(primaryColor);

        m.setBorderColor(primaryColor);
        m.setItemBackground(primaryColor);
        m.setItemBorder(primaryColor);
        m.setItemText(0xFFFFFF);
        m.setSelectedBackground(0xCCEEFF);

        m.setSelectedBorder(primaryColor);

        m.setSelectedText(0);
        m.setHeaderColor(primaryColor);

        m.setMarkColor(0xB5B5B5);
        m.setMarkTextColor(0xFFFFFF);

        m.setSelectedMarkBorder(0xCCEEFF);
        m.setMarkBorder(0xCCEEFF);
        m.setSelectedMarkColor(0);
    }

    public final static void applyLabelStyle(Label header) {
        header.setBackgroundColor(0xFFFFFF);
        header.setBorderColor(0xFFFFFF);
        header.setTextColor(0);
        header.setFont(UiUtil.getFont(SlovoEd.fontSizeMedium, true, false, false));
    }

    public final static void applyButtonStyle(ButtonStyle cmd) {
        cmd.setScaled(true);
        cmd.setLargeScale(1.4d);
        cmd.setFont(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
        cmd.setPaddingY(SlovoEd.screenWidth / 120);
        cmd.setPaddingX(SlovoEd.screenWidth / 20);

        cmd.setBorderWidth(SlovoEd.screenWidth / 120);
        cmd.setBackgroundColor(0xFFFFFF);
        cmd.setBorderColor(0xB5B5B5);
        cmd.setTextColor(0);
        cmd.setFocusedBackgroundColor(primaryColor);
        cmd.setFocusedBorderColor(primaryColor);
        cmd.setFocusedTextColor(0xFFFFFF);
        cmd.setPressedTextColor(0);
        cmd.setPressedBackgroundColor(0xFFFFFF);
    }

    public final static void applyFocusedButtonStyle(ButtonStyle toggle) {
        toggle.setScaled(true);
        toggle.setLargeScale(1.4);
        toggle.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
        toggle.setPaddingY(SlovoEd.screenWidth / 120);
        toggle.setPaddingX(SlovoEd.screenWidth / 20);

        toggle.setBorderWidth(SlovoEd.screenWidth / 120);
        toggle.setBackgroundColor(0xFFFFFF);
        toggle.setBorderColor(0xB5B5B5);
        toggle.setTextColor(0);
        toggle.setFocusedBackgroundColor(primaryColor);
        toggle.setFocusedBorderColor(primaryColor);
        toggle.setFocusedTextColor(0xFFFFFF);
        toggle.setPressedTextColor(0);
        toggle.setPressedBackgroundColor(0xFFFFFF);
    }

    public final static void applyScrollStyle(ScrollStyle search) {
        search.setFixedHeight(true);
        search.setLineSpacing(1.4d);
        search.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
        search.setInnerPadding(SlovoEd.screenWidth / 20);
        search.setCursorArc(SlovoEd.screenWidth / 60);

        search.setBorderX(SlovoEd.screenWidth / 120);
        search.setBorderY(SlovoEd.screenWidth / 120);
        search.setTightMarginY(SlovoEd.screenWidth / 60);

        search.setTightMarginX(SlovoEd.screenWidth / 60);
        search.setFillColor(primaryColor);
        search.setFrameColor(primaryColor);
        search.setKeyColor(primaryColor);
        search.setKeyOutlineColor(0xB5B5B5);
        search.setNormalColor(0xFFFFFF);
        search.setCursorTextColor(0);
        search.setCursorFillColor(0xFFFFFF);
        search.setCursorOutlineColor(0xFFFFFF);
    }

    public final static void applyFormStyle(ListView typeList) {
        typeList.setNormalPaint(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
        typeList.setSelectedPaint(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));

        typeList.setPaddingLeft(SlovoEd.screenWidth / 34);
        typeList.setTextPadding(SlovoEd.screenWidth / 34);
        typeList.setPaddingTop(SlovoEd.screenWidth / 120);

        typeList.setBorderWidth(SlovoEd.screenWidth / 30);
        typeList.setBackgroundColor(0xFFFFFF);

        typeList.setBorderColor(-1);
        typeList.setNormalColor(0);
        typeList.setHighlightColor(primaryColor);
        typeList.setFocusColor(primaryColor);
        typeList.setFocusBorderColor(0xFFFFFF);
        typeList.setAlternateColor(0xF0F0F0);

        typeList.setScrollbarWidth(SlovoEd.screenWidth / 24);

        applyItemStyle(typeList.getScrollBar());
    }

    private static void applyItemStyle(Slider item) {
        if (item == null) {
            return;
        }

        item.setXOffset(SlovoEd.screenWidth / 60);
        item.setYOffset(SlovoEd.screenWidth / 60);
        item.setThumbX(SlovoEd.screenWidth / 60);
        item.setPadding(SlovoEd.screenWidth / 60);

        item.setMarginX(SlovoEd.screenWidth / 120);
        item.setMarginY(SlovoEd.screenWidth / 120);

        item.resetTrackColor(0xFFFFFF);
        item.setThumbColor(0xB5B5B5);
        item.setFocusColor(0xB5B5B5);
        item.setArrowColor(0xB5B5B5);
    }

    public final static void applyCursorStyle(ReaderView c) {
        c.setCursorColor(primaryColor);
        c.setHighlightColor(primaryColor);
        c.setScrollBarWidth(SlovoEd.screenWidth / 24);
        applyItemStyle(c.getScrollBar());
    }

    public final static void applyBoxStyle(CandidateBar scheme, boolean selected, boolean search) {
        if (!selected) {
            scheme.setTopMargin(0xFFFFFF);
            scheme.setLeftMargin(0xB5B5B5);
            scheme.setTextColor(0);

            scheme.setIdleArrowColor(primaryColor);
            scheme.setArrowColor(0xFFFFFF);
        } else {
            scheme.setTopMargin(primaryColor);
            scheme.setLeftMargin(primaryColor);
            scheme.setTextColor(0xFFFFFF);

            scheme.setIdleArrowColor(0xFFFFFF);
            scheme.setArrowColor(primaryColor);
            scheme.setActiveArrowColor(0xCCEEFF);
        }

        if (search) {
            scheme.setScaled(true);
            scheme.setLargeScale(1.4d);
            scheme.setFont(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
            scheme.setPaddingY(SlovoEd.screenWidth / 120);
            scheme.setPaddingX(SlovoEd.screenWidth / 20);
        }
    }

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

    public final static void applyPlainButtonStyle(ButtonStyle cmd) {
        cmd.setBackgroundColor(0xFFFFFF);
        cmd.setBorderColor(0xFFFFFF);
        cmd.setTextColor(0);
        cmd.setScaled(true);
        cmd.setLargeScale(1.4d);
        cmd.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false));
    }

    public final static void applyPlainLabelStyle(Label header) {
        header.setBackgroundColor(0xFFFFFF);
        header.setBorderColor(0xFFFFFF);
        header.setTextColor(0);
        header.setScaled(true);
        header.setLargeScale(1.4D);
        header.setFont(UiUtil.getFont(SlovoEd.fontSizeSmall, true, false, false));
    }

    public final static void applyHintStyle(Label header) {
        header.setScaled(true);
        header.setLargeScale(1.4D);
        header.setFont(UiUtil.getFont(SlovoEd.fontSizeTiny, true, false, false));
        header.setBackgroundColor(primaryColor);
        header.setBorderColor(primaryColor);
        header.setTextColor(0xFFFFFF);
    }
}
