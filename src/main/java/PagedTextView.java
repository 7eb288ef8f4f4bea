/*
 * Draws a scrolling list of wrapped text items whose heights vary, greys out items the filter
 * reports unavailable and skips them during up and down navigation. setRange resets the indexes,
 * then calls recalculate and then scrollToSelection. recalculate measures items from the end to
 * find where the final page starts, where the last half-screen starts and whether a scrollbar is
 * needed. scrollToSelection uses those values to choose topIndex and topOffset, which paint then
 * reads. Item heights are cached by index in heightCache, which is cleared whenever the measuring
 * width may change.
 */
import java.util.Hashtable;

import app.widget.ListView;
import app.widget.Surface;

public final class PagedTextView extends ListView {

	private PageFilter pageFilter;
	/**
	 * Text color for items the filter reports unavailable, unless the item is selected.
	 */
	private int disabledColor = 0xBEBEBE;
	private int itemPadding;
	/**
	 * Pixels the top item is shifted upward so the selection can sit at mid-screen; set by
	 * scrollToSelection and subtracted in paint.
	 */
	private int topOffset;
	private boolean wrapText;
	private int maxCacheSize;
	/**
	 * Index of the first item on the final page as found by recalculate; 0 when the list has not
	 * been measured as overflowing.
	 */
	private int myFirstIndexOnPage;
	/**
	 * Items after this index lie in the last half-screen, so selecting one of them shows the final
	 * page.
	 */
	private int myLastIndexBeforeMidScreen;
	private double thumbSizeRatio;
	private boolean myHideSelection;
	/**
	 * -1 means even rows get no border.
	 */
	private int evenRowBorderColor;
	/**
	 * Maps an Integer index to its Integer pixel height; when it reaches maxCacheSize entries it
	 * is emptied before the next insert.
	 */
	private Hashtable heightCache;

	public PagedTextView(Surface surface, int x, int y, int width, int height, PageFilter filter, int defaultRowHeight, int defaultPaddingBetweenRows) {
		super(surface, 0, y, width, height, filter, 0, 0);
		itemPadding = 0;
		wrapText = true;
		maxCacheSize = 50;
		myFirstIndexOnPage = 0;
		thumbSizeRatio = 0.2;
		myHideSelection = false;
		evenRowBorderColor = -1;
		heightCache = new Hashtable();
		pageFilter = filter;
	}

	/**
	 * Returns false when nothing is drawn (empty or no filter), otherwise whether scrollbar width
	 * is reserved.
	 */
	public final boolean paint() {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, width, height);
		if (empty) {
			return false;
		}
		int paddingLeft = this.paddingLeft;
		int paddingTop = this.paddingTop;
		if (pageFilter == null) {
			return false;
		}
		int lineHeight = 0;
		int drawnHeight = 0;
		// Starting at the padding minus topOffset lets the first item begin above the visible
		// area.
		int itemTop = paddingTop - this.topOffset;
		boolean firstShown = false;
		boolean lastShown = false;
		for (int offset = 0; offset <= this.lastIndex - this.topIndex; ++offset) {
			graphics.setFont(this.normalFont);
			int itemHeight = 0;
			String text = this.model.getItemText(this.topIndex + offset);
			int lineCount = graphics.countLines(text, this.contentWidth - this.textPadding - this.scrollbarSize, this.wrapText);
			// Stops before an item that would start past the bottom by more than half a line; with
			// height 100 and a 10px font, itemTop 96 gives 101 and ends the loop.
			if (itemTop + this.normalFont.getHeight() * 0.5 > this.height) {
				break;
			}
			// firstShown and lastShown choose which ends of the outer border get visible rounded
			// corners.
			if (this.topIndex + offset == 0) {
				firstShown = true;
			}
			if (this.topIndex + offset == this.lastIndex) {
				lastShown = true;
			}
			if (this.selectedIndex == this.topIndex + offset && !this.myHideSelection) {
				lineHeight = this.selectedFont.getHeight();
				itemHeight = lineHeight * lineCount + 2 * this.itemPadding;
				graphics.setFont(this.selectedFont);
				graphics.setColor(this.highlightColor);
				graphics.fillRoundRect(paddingLeft, itemTop, this.contentWidth, itemHeight, this.cornerRadius, this.cornerRadius);
				graphics.setColor(this.focusColor);
				graphics.drawRoundRect(paddingLeft, itemTop, this.contentWidth - 1, itemHeight - 1, this.cornerRadius, this.cornerRadius);
				graphics.setColor(this.selectedTextColor);
			} else {
				graphics.setFont(this.normalFont);
				lineHeight = this.normalFont.getHeight();
				itemHeight = lineHeight * lineCount + 2 * this.itemPadding;
				// Odd indexes get the alternate fill; even indexes get a border only when
				// evenRowBorderColor is not -1.
				if ((this.topIndex + offset) % 2 != 0) {
					graphics.setColor(this.alternateColor);
					graphics.fillRoundRect(paddingLeft, itemTop, this.contentWidth, itemHeight, this.cornerRadius, this.cornerRadius);
				} else if (this.evenRowBorderColor != -1) {
					graphics.setColor(this.evenRowBorderColor);
					graphics.drawThickRoundRect(paddingLeft, itemTop, this.contentWidth - 1, itemHeight - 1, this.cornerRadius, this.cornerRadius, 2);
				}
				if (!pageFilter.isPageAvailable(this.topIndex + offset)) {
					graphics.setColor(disabledColor);
				} else {
					graphics.setColor(this.normalColor);
				}
			}
			graphics.drawText(text, paddingLeft + this.textPadding, itemTop + this.itemPadding, this.contentWidth - this.textPadding - this.scrollbarSize, lineHeight * lineCount, 2, true, lineCount);
			itemTop += itemHeight;
			drawnHeight += itemHeight;
			// The item that crosses the bottom edge is still drawn, then the loop stops.
			if (itemTop <= this.height) {
				continue;
			} else {
				break;
			}
		}
		if (this.borderColor != -1) {
			graphics.setColor(this.borderColor);
			final int frameTop;
			// frameTop is where the first drawn item starts; paddedTop lifts the frame by
			// cornerRadius so its top corners fall outside the view when item 0 is not shown.
			final int paddedTop = (frameTop = itemTop - drawnHeight) - this.cornerRadius;
			if (firstShown) {
				if (lastShown) {
					graphics.drawThickRoundRect(paddingLeft, frameTop, this.contentWidth - 1, drawnHeight, this.cornerRadius, this.cornerRadius, 2);
				} else {
					// Extending the frame past the bottom by cornerRadius hides its lower corners
					// when the last item is not shown.
					graphics.drawThickRoundRect(paddingLeft, frameTop, this.contentWidth - 1, this.height - frameTop + this.cornerRadius, this.cornerRadius, this.cornerRadius, 2);
				}
			} else if (lastShown) {
				graphics.drawThickRoundRect(paddingLeft, paddedTop, this.contentWidth - 1, drawnHeight + this.cornerRadius - frameTop + 2, this.cornerRadius, this.cornerRadius, 2);
			} else {
				graphics.drawThickRoundRect(paddingLeft, paddedTop, this.contentWidth - 1, this.height + 2 * this.cornerRadius - frameTop, this.cornerRadius, this.cornerRadius, 2);
			}
		}
		return this.scrollbarSize != 0;
	}

	protected final void recalculate() {
		// Rows that fit using the taller font; height 200, paddingTop 10 and fonts of 18 and 20
		// give 180 / 20 = 9, and never fewer than 1.
		this.rowCount = (this.height - 2 * this.paddingTop) / Math.max(this.normalFont.getHeight(), this.selectedFont.getHeight());
		if (this.rowCount <= 0) {
			this.rowCount = 1;
		}
		if (heightCache != null) {
			heightCache.clear();
		}
		this.scrollBar.setMinValue(this.firstIndex);
		this.scrollBar.setMaxValue(this.lastIndex);
		this.selectedIndex = 0;
		// Measuring starts without a scrollbar; the loop below reserves one only if the content
		// overflows.
		this.scrollbarSize = 0;
		this.scrollBar.setPageSize(this.rowCount);
		this.scrollBar.setThumbLength((int) (this.height * thumbSizeRatio));
		this.contentWidth = this.width - 2 * this.paddingLeft - this.scrollbarSize;
		this.updateScrollPosition();
		int totalHeight = 0;
		int passedMidway = 0;
		this.myLastIndexBeforeMidScreen = 0;
		myFirstIndexOnPage = 0;
		if (this.lastIndex == this.firstIndex) {
			return;
		}
		// Sums item heights upward from the last item to find the final page and the mid-screen
		// boundary.
		for (int i = this.lastIndex; i >= 0; --i) {
			totalHeight += this.measureItemHeight(i);
			// A negative running sum is treated as the whole list fitting on one page.
			if (passedMidway == 0 && totalHeight < 0) {
				this.myLastIndexBeforeMidScreen = this.lastIndex;
				this.myFirstIndexOnPage = 0;
				break;
			}
			if (passedMidway == 0 && totalHeight > this.height / 2) {
				this.myLastIndexBeforeMidScreen = i;
				passedMidway = 1;
			}
			// With items of 30px and height 100, the sum reaches 120 at the fourth item from the
			// end; once the scrollbar is reserved, the final page starts one index below that
			// item.
			if (totalHeight >= this.height) {
				if (this.scrollbarSize == this.scrollbarWidth) {
					this.myFirstIndexOnPage = i + 1;
					break;
				}
				// Content overflows: reserve room for the scrollbar and measure again
				this.myFirstIndexOnPage = 0;
				this.myLastIndexBeforeMidScreen = 0;
				totalHeight = 0;
				passedMidway = 0;
				this.scrollbarSize = this.scrollbarWidth;
				// Setting i past lastIndex restarts the loop at lastIndex after the decrement; the
				// cache is cleared because the narrower text width changes the heights.
				i = this.lastIndex + 1;
				if (this.heightCache != null) {
					this.heightCache.clear();
				}
			}
		}
	}

	private void updateScrollPosition() {
		if (this.myFirstIndexOnPage == 0) {
			this.scrollBar.setValue(0);
		} else {
			// Scales topIndex so that topIndex equal to myFirstIndexOnPage maps to lastIndex; top
			// 5, last 20 and first-on-page 10 give 10.
			this.scrollBar.setValue(this.topIndex * this.lastIndex / this.myFirstIndexOnPage);
		}
	}

	protected final void scrollToSelection() {
		// Nothing to scroll when there is one item, no scrollbar is needed or there is no width.
		if (this.lastIndex == this.firstIndex) {
			return;
		}
		if (this.scrollbarSize == 0) {
			return;
		}
		if (this.contentWidth <= 0) {
			return;
		}
		this.topOffset = 0;
		if (this.selectedIndex > this.topIndex + this.rowCount) {
			this.topIndex = this.selectedIndex;
		}
		final int selectedHeight = this.measureItemHeight(this.selectedIndex);
		if (selectedHeight > this.height) {
			this.topIndex = this.selectedIndex;
			this.updateScrollPosition();
			return;
		}
		// A selection in the last half-screen shows the final page instead of centering.
		if (this.selectedIndex > this.myLastIndexBeforeMidScreen) {
			this.topIndex = this.myFirstIndexOnPage;
			this.updateScrollPosition();
			return;
		}
		this.topIndex = 0;
		int heightAbove = 0;
		// Walks upward adding heights above the selection until the selected item spans the
		// screen's midpoint.
		for (int i = this.selectedIndex - 1; i >= this.firstIndex; --i) {
			heightAbove += this.measureItemHeight(i);
			if (heightAbove <= this.height / 2 && selectedHeight + heightAbove >= this.height / 2) {
				this.topIndex = i;
				break;
			}
			int skippedLines = 0;
			if (heightAbove > this.height / 2) {
				// Shift the top item up line by line until the selection sits at mid-screen
				while (true) {
					if (heightAbove <= this.height / 2 && selectedHeight + heightAbove >= this.height / 2) {
						this.topOffset = skippedLines * (this.normalFont.getHeight() + 2 * this.itemPadding);
						this.topIndex = i;
						this.updateScrollPosition();
						return;
					}
					++skippedLines;
					heightAbove -= this.normalFont.getHeight() + 2 * this.itemPadding;
				}
			}
			// Reaching the first index without centering leaves the list at the top.
			if (i == this.firstIndex) {
				this.topIndex = 0;
				break;
			}
		}
		this.updateScrollPosition();
	}

	public final void setRange(final int first, final int last) {
		// A negative last index marks the list empty, so paint draws only the background.
		if (last < 0) {
			this.firstIndex = (this.topIndex = 0);
			this.lastIndex = 0;
			this.empty = true;
			return;
		}
		this.empty = false;
		this.topIndex = 0;
		this.lastIndex = last;
		this.firstIndex = 0;
		// recalculate must run first because scrollToSelection reads the scrollbar size and the
		// page boundaries it sets.
		this.recalculate();
		this.scrollToSelection();
	}

	public final boolean onKey(final int keyCode, final int gameAction) {
		switch (gameAction) {
		// Moves to the nearest available index before the selection; at the first index the key is
		// consumed without change.
		case 1: {
			int selectedIndex = this.getSelectedIndex();
			if (selectedIndex == this.getFirstIndex()) {
				return true;
			}
			if (pageFilter != null) {
				--selectedIndex;
				// If every earlier index is unavailable down to the first, returns false and keeps
				// the selection.
				while (!pageFilter.isPageAvailable(selectedIndex)) {
					if (selectedIndex == this.getFirstIndex()) {
						return false;
					}
					--selectedIndex;
				}
				this.setSelectedIndex(selectedIndex);
				if (this.listener != null) {
					this.listener.onItemSelected(selectedIndex);
				}
			} else {
				this.setSelectedIndex(selectedIndex - 1);
				if (this.listener != null) {
					this.listener.onItemSelected(selectedIndex - 1);
				}
			}
			this.repaint();
			break;
		}
		// Mirror of the upward case, searching toward the last index.
		case 6: {
			int nextIndex = this.getSelectedIndex();
			if (nextIndex == this.getLastIndex()) {
				return true;
			}
			if (pageFilter != null) {
				++nextIndex;
				while (!pageFilter.isPageAvailable(nextIndex)) {
					if (nextIndex == this.getLastIndex()) {
						return false;
					}
					++nextIndex;
				}
				this.setSelectedIndex(nextIndex);
				if (this.listener != null) {
					this.listener.onItemSelected(nextIndex);
				}
			} else {
				this.setSelectedIndex(nextIndex + 1);
				if (this.listener != null) {
					this.listener.onItemSelected(nextIndex + 1);
				}
			}
			this.repaint();
			break;
		}
		default: {
			// Other game actions are handled by ListView.
			return super.onKey(keyCode, gameAction);
		}
		}
		return false;
	}

	public final void setSelectedIndex(final int selectedIndex) {
		// Requests for unavailable indexes are ignored, leaving the selection unchanged.
		if (pageFilter == null || pageFilter.isPageAvailable(selectedIndex)) {
			super.setSelectedIndex(selectedIndex);
		}
	}

	public final int getContentHeight() {
		int total = 0;
		graphics.setFont(this.normalFont);
		// Sums the heights of the items in range, then adds the padding above and below the list.
		for (int i = this.firstIndex; i <= this.lastIndex - this.firstIndex; ++i) {
			total += this.measureItemHeight(i);
		}
		return total + 2 * this.paddingTop;
	}

	private int measureItemHeight(final int index) {
		int height = 0;
		final int lineHeight = this.normalFont.getHeight();
		// The index is boxed because Hashtable keys must be objects.
		final Integer key = new Integer(index);
		graphics.setFont(this.normalFont);
		if (heightCache != null && heightCache.containsKey(key)) {
			height = (int) heightCache.get(key);
		} else {
			// A missing model or null text measures 0 and is not cached.
			if (this.model == null) {
				return 0;
			}
			final String text = this.model.getItemText(index);
			if (text == null) {
				return 0;
			}
			// Line height times wrapped line count plus padding above and below; a 12px font, 3
			// lines and padding 2 give 40.
			final int measured = lineHeight * graphics.countLines(text, this.contentWidth - this.textPadding - this.scrollbarSize, this.wrapText) + 2 * this.itemPadding;
			if (heightCache != null) {
				if (heightCache.size() == this.maxCacheSize) {
					heightCache.clear();
				}
				heightCache.put(key, new Integer(height = measured));
			} else {
				height = measured;
			}
		}
		return height;
	}

	public final void setHideSelection(final boolean myHideSelection) {
		// When true, paint draws the selected item like any other row.
		this.myHideSelection = myHideSelection;
	}

	public final void setItemPadding(final int itemPadding) {
		// Cached heights keep the old padding until recalculate clears the cache.
		this.itemPadding = itemPadding;
	}
}
