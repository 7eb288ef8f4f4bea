/*
 * Draws a scrollable vertical list of the model's items from firstIndex to lastIndex, keeping the
 * selected index visible and moving it with up and down keys. recalculate derives how many rows
 * fit, their height and whether a scrollbar column is reserved, then scrollToSelection picks
 * topIndex, the first visible row, and passes it to the slider. Geometry, font and range changes
 * call them in that order because scrollToSelection relies on rowCount. paint reads the same
 * fields to draw rows from topIndex on, and a ListListener hears selection moves and
 * confirmations.
 */
package app.widget;

import javax.microedition.lcdui.Canvas;

// Класс ListView: вертикальный виджет списка с прокруткой.
// Отображает строки из ListModel, с подсветкой выделенной строки и вертикальной полосой прокрутки.
public class ListView extends Widget {
	/**
	 * Replaced by recalculate with the number of rows that fit, which is never below 1.
	 */
	protected int rowCount = 5;
	private boolean wrapEnabled = false;
	private int scrollStep = 1;
	private boolean centerSelection = true;
	protected int backgroundColor = 0xBEFFBE;
	protected int alternateColor = 0xBEBEBE;
	protected int borderColor = 0;
	protected int normalColor = 0;
	protected int highlightColor = 0xFFFFFF;
	protected int focusColor = 0;
	protected int selectedTextColor = 0xff;
	protected int textPadding = 10;
	protected int paddingLeft = 10;
	protected int paddingTop = 1;
	protected int scrollbarWidth = 10;
	/**
	 * Either 0 or scrollbarWidth as chosen by recalculate; it is the width taken from the row
	 * area.
	 */
	protected int scrollbarSize = 10;
	private int innerPadding = 10;
	protected int cornerRadius = 0;
	private int rowHeight;
	protected int contentWidth;
	/**
	 * Index of the item drawn in the first visible row.
	 */
	protected int topIndex = 0;
	protected int selectedIndex;
	protected ListModel model;
	protected ListListener listener;
	/**
	 * Inclusive bounds of the item range; setRange keeps selectedIndex between them.
	 */
	protected int firstIndex;
	protected int lastIndex;
	/**
	 * Set by setRange when given a negative last index; paint then draws only the background and
	 * border.
	 */
	protected boolean empty;
	protected Slider scrollBar;
	protected Font normalFont;
	protected Font selectedFont;

	// Отрисовка списка
	public boolean paint() {
		// Рисуем фон и рамку
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(0, 0, width - 1, height - 1);
		if (empty)
			return false;
		int x = paddingLeft;
		int y = paddingTop;
		if (model == null)
			return false;
		// Рисуем строки: выбранную с подсветкой, нечётные с другим фоном
		for (int i = 0; i < rowCount && i <= lastIndex - topIndex; i++) {
			String label = model.getItemText(topIndex + i);
			if (selectedIndex == topIndex + i) {
				graphics.setFont(selectedFont);
				graphics.setColor(highlightColor);
				graphics.fillRoundRect(x, y, contentWidth, rowHeight, cornerRadius, cornerRadius);
				graphics.setColor(focusColor);
				graphics.drawRoundRect(x, y, contentWidth - 1, rowHeight - 1, cornerRadius, cornerRadius);
				graphics.setColor(selectedTextColor);
			} else {
				graphics.setFont(normalFont);
				// Odd absolute indices get the alternate fill, so the stripes stay put while
				// scrolling.
				if ((topIndex + i) % 2 != 0) {
					graphics.setColor(alternateColor);
					graphics.fillRoundRect(x, y, contentWidth, rowHeight, cornerRadius, cornerRadius);
				}
				graphics.setColor(normalColor);
			}
			int textWidth = contentWidth - textPadding;
			// Text is centred vertically using the default font's height, whichever font was set
			// for the row.
			graphics.drawText(label, x + textPadding, y + (rowHeight - graphics.defaultFont().getHeight()) / 2,
					textWidth, rowHeight, 1);
			// Переходим на следующую строку
			y += rowHeight;
		}
		// True only when recalculate reserved a scrollbar column.
		return scrollbarSize != 0;
	}

	// Конструктор
	public ListView(Surface parent, int x, int y, int width, int height, ListModel model, int firstIndex,
			int lastIndex) {
		super(parent, x, y, width, height);
		// Инициализация значений верхнего и нижнего индексов
		this.firstIndex = firstIndex;
		topIndex = firstIndex;
		this.lastIndex = lastIndex;
		this.model = model;
		// Создаём полосу прокрутки
		scrollBar = new Slider(this, width - scrollbarWidth, 0, scrollbarWidth, height, lastIndex + 1, firstIndex,
				topIndex, 1);
		// Используем стандартный шрифт
		selectedFont = normalFont = graphics.defaultFont();
		// recalculate must follow the font assignment because it reads both fonts' heights, and
		// selectedIndex starts at 0 here.
		recalculate();
		scrollToSelection();
	}

	protected void recalculate() {
		// Высота строки вычисляется по максимальной высоте шрифта
		int fontHeight = Math.max(normalFont.getHeight(), selectedFont.getHeight());
		// Количество строк = доступная высота / высота строки
		rowCount = (height - (2 * paddingTop)) / fontHeight;
		if (rowCount <= 0)
			rowCount = 1;
		// Если строк больше, чем помещается, то добавляем полосу прокрутки
		scrollbarSize = (lastIndex - firstIndex >= rowCount) ? scrollbarWidth : 0;
		rowHeight = (height - 2 * paddingTop) / rowCount;
		contentWidth = width - (2 * paddingLeft) - scrollbarSize;
		scrollBar.setPageSize(rowCount);
	}

	public final int getFirstIndex() {
		return firstIndex;
	}

	public final int getLastIndex() {
		return lastIndex;
	}

	// Прокрутка к выбранному элементу (с центрированием, если оно включено)
	protected void scrollToSelection() {
		// Short lists, or centring turned off, scroll only as far as needed: with 7 rows, topIndex
		// 0 and selection 9, topIndex becomes 3 and rows 3 to 9 show.
		if (!centerSelection || lastIndex - firstIndex <= rowCount) {
			if (selectedIndex < topIndex) {
				// Элемент выше верхнего индекса: сдвигаем верх
				topIndex = selectedIndex;
			} else if (selectedIndex > topIndex + rowCount - 1) {
				// Элемент ниже видимой области: сдвигаем верх вниз
				topIndex = selectedIndex - rowCount + 1;
			}
		} else {
			// Центрируем выбор, если разрешено и список длиннее видимой части
			topIndex = selectedIndex - (rowCount / 2);
			if (topIndex < firstIndex) {
				topIndex = firstIndex;
			} else if (lastIndex - topIndex < rowCount)
				topIndex = (lastIndex - rowCount) + 1;
		}
		scrollBar.setValue(topIndex);
	}

	// Обработка нажатий клавиш
	public boolean onKey(int keyCode, int action) {
		// Returns false after the key moved the selection or confirmed it, and true when it
		// changed nothing.
		switch (action) {
		case Canvas.UP:
			// Вверх
			if (selectedIndex == firstIndex)
				return true;
			--this.selectedIndex;
			// The listener is told after scrolling, so it sees the final topIndex, and the repaint
			// comes last.
			scrollToSelection();
			if (listener != null)
				listener.onItemSelected(selectedIndex);
			repaint();
			return false;

		case Canvas.DOWN:
			// Вниз
			if (selectedIndex == lastIndex)
				return true;
			++this.selectedIndex;
			scrollToSelection();
			if (listener != null)
				listener.onItemSelected(selectedIndex);
			repaint();
			return false;

		case Canvas.FIRE:
			// Центр (Enter)
			if (listener != null) {
				listener.onConfirm();
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	// Диспетчеризация: переадресация событий
	public final boolean onKeyRepeat(int keyCode, int action) {
		// Held keys step one row per repeat, just like single presses.
		return onKey(keyCode, action);
	}

	public final void setListener(ListListener listener) {
		this.listener = listener;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		// Only the upper bound is clamped; the listener is not notified and no repaint is
		// requested.
		if (index > lastIndex)
			index = lastIndex;
		this.selectedIndex = index;
		scrollToSelection();
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public final void setBorderColor(int color) {
		this.borderColor = color;
	}

	public final void setNormalColor(int color) {
		normalColor = color;
	}

	public final void setHighlightColor(int color) {
		highlightColor = color;
	}

	public final void setFocusColor(int color) {
		this.focusColor = color;
	}

	public final void setSelectedTextColor(int color) {
		selectedTextColor = color;
	}

	public final Slider getScrollBar() {
		return scrollBar;
	}

	public void setRange(int first, int last) {
		// A negative last index means no items: all indices reset to 0 and the list is flagged
		// empty.
		if (last < 0) {
			topIndex = 0;
			lastIndex = firstIndex = 0;
			empty = true;
			return;
		}
		empty = false;
		firstIndex = topIndex = first;
		lastIndex = last;
		// Clamps the old selection into the new range, so selection 12 with range 0 to 9 becomes
		// 9.
		selectedIndex = Math.max(first, Math.min(selectedIndex, last));
		scrollBar.setMinValue(first);
		scrollBar.setMaxValue(last);
		// The slider bounds are set before recalculate updates its page size, and topIndex is
		// reset so scrollToSelection places it again.
		recalculate();
		scrollToSelection();
	}

	public final void setBounds(int nx, int ny, int nwidth, int nheight) {
		super.setBounds(nx, ny, nwidth, nheight);
		// Keeps the slider flush with the right edge of the new width.
		scrollBar.setBounds(nwidth - scrollbarWidth, 0, scrollbarWidth, nheight);
		recalculate();
		scrollToSelection();
	}

	public final void setAlternateColor(int color) {
		alternateColor = color;
	}

	public final void setPaddingLeft(int paddingLeft) {
		// Read by paint and recalculate; rowCount and contentWidth keep their old values until
		// recalculate next runs.
		this.paddingLeft = paddingLeft;
	}

	public final void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public final void setCornerRadius(int radius) {
		cornerRadius = radius;
	}

	public final void setNormalFont(Font font) {
		// Row height uses the taller of the two fonts, so the layout is recomputed.
		normalFont = font;
		recalculate();
		scrollToSelection();
	}

	public final void setSelectedFont(Font font) {
		selectedFont = font;
		recalculate();
		scrollToSelection();
	}

	public final void setScrollbarWidth(int nw) {
		scrollbarWidth = nw;
		// Reapplies the current bounds so the slider moves and the row width is recomputed.
		setBounds(x, y, width, height);
	}

	public final void setTextPadding(int nPad) {
		textPadding = nPad;
	}

	public final void disableCenterSelection(boolean disable) {
		// With centring off, scrollToSelection only scrolls as far as needed to keep the selection
		// visible.
		centerSelection = false;
	}

}
