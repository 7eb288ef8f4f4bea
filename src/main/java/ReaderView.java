/*
 * Lays out a document's text blocks into wrapped lines (LineSegment objects), draws the visible
 * part with a scroll offset, and moves a dotted cursor between blocks of kind 0 or 1. setDocument
 * and setBounds run layoutItems, which measures and splits blocks, breaks them into segments and
 * gives each block its x and y; centerItems then shifts centered lines. Navigation changes
 * cursorItem, topSegment and scrollY and sets dirty so that paint rebuilds its back buffer. After
 * each move the focused block's href goes to the LinkListener. Layout must run before any
 * navigation, because segmentIndexAt and every scroll step read segments.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.UiController;
import app.widget.Font;
import app.widget.DrawContext;
import app.widget.Slider;
import app.widget.Surface;
import app.widget.UiUtil;
import app.widget.Widget;

// Форма для просмотра слов
final class ReaderView extends Widget {
  
	// Интерфейс обратного вызова
	private LinkListener listener = null;
  
	// Блокировка для исключения конфликтной ситуации
	private final Object lock = new Object();

	/**
	 * Colors are 0xRRGGBB ints passed straight to setColor.
	 */
	private int bgColor = 0xFFFFFF;
	private int cursorColor = 0x0000FF;
	private int highlightColor = 0x0000FF;
  
	private HtmlTextBuilder document; // Текст
	/**
	 * Index into segments of the first visible line; scrollY is set to that line's top whenever
	 * topSegment is set.
	 */
	private int topSegment; // Начало отображаемого отрезка
	private int cursorItem; // Блок под курсором
	/**
	 * Set by every scroll change; paint re-renders into backBuffer only while this is true.
	 */
	private boolean dirty; // Признак перерисовки изображения

	private int scrollY = 0; // Смещение прокрутки

	// Изображение фона
	private Image bgImage = null;

	// Буфер для построения экрана
	private DrawContext backBuffer;

	// Полоса прокрутки
	private Slider scrollBar;
	private int scrollBarWidth = 10;
	private boolean scrollable; // Если текст не влез на экран

	private boolean hasCursor; // Если курсор на экране
	private Vector segments = new Vector(); // Отрезки (строки)
	/**
	 * Sum of the ascent plus descent of every segment from the last layout, in pixels; also the
	 * scroll bar's maximum.
	 */
	private int totalHeight; 

	/**
	 * Text area width, e.g. width 176 gives 176 - 10 - 2*2 = 162; blocks wider than this are split
	 * during layout.
	 */
	private int contentWidth; // Ширина области текста
	private int viewHeight;
	private int padding = 2;
	private int reserved = 0;
	
	public ReaderView(
		UiController controller,
		Surface surface,
		int x, int y, int width, int height,
		LinkListener linkListener,
		Image bgImage)
	{
		super(surface, x, y, width, height);
		listener = linkListener;
		this.bgImage = bgImage;
		// With a background image, paint renders through backBuffer and then draws bgImage;
		// without one it draws straight onto graphics on every paint.
		if (bgImage != null)
			backBuffer = new DrawContext(bgImage);
		scrollBar = new Slider(
			this, width - scrollBarWidth, 0, scrollBarWidth, height - 1, 10, 0, 0, 1);
		contentWidth = width - scrollBarWidth - 2 * padding;
		viewHeight = height;
	}

	private void paintSegments(DrawContext g)
	{
		g.setColor(bgColor);
		// The whole widget is cleared first, so any line not drawn below stays background color.
		g.fillRect(0, 0, width, height);
		for (int i = topSegment, size = segments.size(); i < size; i++) {
			LineSegment line = (LineSegment) segments.elementAt(i);
			// Lines are in top-to-bottom order, so the first line starting at or below the view
			// bottom ends the loop.
			if (line.top - scrollY >= viewHeight) {
				break;
			} if ((line.top + line.descent + line.ascent) < scrollY) {
				continue;
			}

			// Если выделенный отрезок
			TextBlock block = (TextBlock) document.blocks.elementAt(line.firstBlock);
			// A line whose first block is kind 3 or 7 gets a full-width bar; while scrollable it
			// stops at contentWidth so the scroll bar is not covered.
			if ((block.kind == 3) | (block.kind == 7)) {
				// Выделение прямоугольниками

				g.setColor(highlightColor);
				g.fillRect(0,
					(line.top - scrollY),
					(scrollable ? contentWidth : width),
					(line.ascent + line.descent));
			}

			// Элементы шрифта
			for (int j = line.firstBlock; j <= line.lastBlock; j++) {
				block = (TextBlock) document.blocks.elementAt(j);
				g.setColor(block.color);
				g.setFont(block.font);
				g.drawString(
					block.text,
					block.x + padding, block.y - scrollY);
				if (block.underline) { // Подчёркивание
					// The underline sits one pixel below the line baseline and spans the block's
					// own width, unless the block is raised or lowered and the next block is also
					// underlined, in which case it follows the next block's y and width.
					if ((block.verticalAlign == 0) || (j >= document.blocks.size() - 1) ||
						!((TextBlock) document.blocks.elementAt(j + 1)).underline) {
						g.drawLine(
							block.x + padding,
							(line.top - scrollY + line.ascent + 1),
							(block.x + padding + block.pixelWidth),
							(line.top - scrollY + line.ascent + 1));
					} else {
						TextBlock next = (TextBlock) document.blocks.elementAt(j + 1);
						
						g.drawLine(
							(block.x + padding),
							(next.y - scrollY + line.ascent + 1),
							(block.x + padding + next.pixelWidth),
							(next.y - scrollY + line.ascent + 1));
					}
				}
			}
		}
	}

	// Отрисовка
	public final synchronized boolean paint()
	{
		// Returns false while there is no document, as if nothing is scrollable.
		if (document == null)
			return false;

		if (backBuffer != null)
		{
			if (dirty)
			{
				paintSegments(backBuffer);
				dirty = false;
			}

			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffered image is placed at the
			// widget origin.
			graphics.drawImage(bgImage, 0, 0, 20);
		} else {
			paintSegments(graphics);
		}

		if (hasCursor)
		{
			TextBlock block = (TextBlock) document.blocks.elementAt(cursorItem);
			byte itemType = block.kind;
			int itemX = (block.x + padding);
			int posY = ((block.y - scrollY));
			int itemWidth = block.pixelWidth;
			int itemHeight = block.font.getHeight();
			int segmentIndex = segmentIndexAt(cursorItem);
			LineSegment line =
				(LineSegment) segments.elementAt(segmentIndex);

			// The box widens over the following blocks of the same kind on the same line, e.g. a
			// link made of three blocks is outlined as one.
			for (int i = (cursorItem + 1); i <= line.lastBlock; i++) {
				block = (TextBlock) document.blocks.elementAt(i);
				if (itemType != block.kind) {
					break;
				}

				itemWidth += block.pixelWidth;
			} // Курсор охватывает соседние блоки того же вида

			graphics.setColor(cursorColor);
			graphics.setStrokeStyle(Graphics.DOTTED);
			graphics.drawRect(
				(itemX - 1), posY, (itemWidth + 2), (itemHeight + 1));
			graphics.setStrokeStyle(Graphics.SOLID);
		}

		// True tells the caller the scroll bar applies; its value is synced to scrollY only in
		// that case.
		if (!scrollable)
			return false;

		scrollBar.setValue(scrollY);

		return true;
	}

	/**
	 * A line made only of kind 5 or 7 blocks counts as blank and never becomes a segment of its
	 * own.
	 */
	private boolean isBlankSegment(LineSegment line)
	{
		for (int i = line.firstBlock; i <= line.lastBlock; i++) {
			TextBlock block = (TextBlock) document.blocks.elementAt(i);
			if ((block.kind != 5) & (block.kind != 7))
				return false;
		} return true;
	}

	/**
	 * Keeps every block inside some segment by extending the previous segment over the blank
	 * line's blocks. With no previous segment nothing changes, and those blocks belong to no
	 * segment, so segmentIndexAt returns -1 for them.
	 */
	private void mergeIntoLast(LineSegment line)
	{
		if (segments.size() > 0) {
			LineSegment last =
				(LineSegment) segments.elementAt(segments.size() - 1);
			last.lastBlock = line.lastBlock;
		}
	}

	// Выравнивание
	private void layoutItems()
	{
    	// Инициализация
    	for (int i = 0, counter = document.blocks.size(); i < counter; i++) {
    		TextBlock block = (TextBlock) document.blocks.elementAt(i);
    		// A font is built once per block; later layouts reuse it and only remeasure widths,
    		// since contentWidth may have changed.
    		if (block.font == null) { // Если не было предыдущего вызова
    			int fontSize = 0;
    			if (block.sizeClass == 0) {
    				fontSize += SlovoEd.fontSizeSmall;
    			} else if (block.sizeClass == 1) {
    				fontSize += SlovoEd.fontSizeTiny;
    			} else if (block.sizeClass == 2) {
    				fontSize += SlovoEd.fontSizeMedium;
    			}

    			// Any verticalAlign other than 0 or 3 halves the size, e.g. 16 becomes 8; a
    			// sizeClass other than 0, 1 or 2 leaves the size at 0.
    			if ((block.verticalAlign != 0) & (block.verticalAlign != 3)) {
    				fontSize >>= 1;
    			}

    			block.font = UiUtil.getFont(
    				fontSize, block.bold, block.italic, (block.kind == 2));
    		}

    		block.pixelWidth = (short) block.font.stringWidth(block.text);
    	}

    	// Если слово не влезло, начиная с последней буквы, уточняем ширину
    	for (int i = 0; i < document.blocks.size(); i++) {
    		TextBlock block = (TextBlock) document.blocks.elementAt(i);
    		Font font = block.font;
    		// A block of more than one character that is wider than contentWidth loses characters
    		// from its end until it fits or one is left. The cut characters go into a copy
    		// inserted right after it, which this same loop checks next and may split again.
    		// Splits stay in document.blocks and no later layout joins them back.
    		if ((block.text.length() != 1) &&
    			(block.pixelWidth > contentWidth)) {

    			// Слишком большой блок для текущего выравнивания
    			TextBlock nextBlock = new TextBlock(block);
    			nextBlock.font = block.font; // Тот же шрифт

				// Исключение слишком широких слов
    			while (true)
    			{
    				if (block.text.length() == 1) {
    					break;
    				}

    				// Отрезаем последний символ, пока блок не влезет
    				int newWidth = font.widthWithoutLastChar(
    					block.text, block.pixelWidth);
    				block.text =
    					block.text.substring(0, (block.text.length() - 1));
    				block.pixelWidth = (short) newWidth;
    				if (newWidth <= contentWidth) {
    					break;
    				}
    			}

				// Новый блок получает отрезанные символы
    			nextBlock.text = nextBlock.text.substring(
                    block.text.length());
    			nextBlock.pixelWidth = (short)
                    font.stringWidth(nextBlock.text);

    			document.blocks.insertElementAt(nextBlock, (i + 1));
    		}
    	} // Исключение слов за границами

    	// Добавка ширины последнего символа между соседними
    	// блоками одного вида, набранными курсивом
		TextBlock following = null;
    	for (int i = 0; i < (document.blocks.size() - 1); i++) {
    		TextBlock block = (TextBlock) document.blocks.elementAt(i);
			if ((i + 1) < document.blocks.size()) {
				following = (TextBlock) document.blocks.elementAt(i + 1);
			}
    		if (block.font.isItalic()) {
    			// Between two adjacent non-empty italic blocks of the same kind, the first block
    			// is widened by the width of its last character.
    			if ((following != null) && (following.font.isItalic()) &&
    				(block.kind == following.kind) && (block.text.length() > 0) &&
    				(following.text.length() > 0)) {
    				block.pixelWidth +=
    					block.font.charWidth(block.text.charAt(block.text.length() - 1));
    			}
    		}
    	}

    	// Инициализация отрезка
    	int offset = 0;
    	boolean newParagraph = true;
    	segments.removeAllElements();
    	LineSegment line = null;
    	// offset advances only when a block is accepted onto the current line; a wrap uses
    	// continue so that the same block is processed again as the start of a new line.
    	while (offset < document.blocks.size()) {
    		TextBlock block = (TextBlock) document.blocks.elementAt(offset);

    		if ((newParagraph) || (block.newParagraph)) {
    			// Начало новой строки

    			block.x = 0;
    			newParagraph = false;

    			// Заканчиваем предыдущий отрезок
				if (line != null) {
					// Closing a line: a blank one is merged into the previous segment, so it adds
					// no height and the next line's top is taken from the last added segment.
					line.lastBlock = offset - 1;
					if (!isBlankSegment(line)) {
						segments.addElement(line);
    	           } else {
						mergeIntoLast(line);
					}
				}

    			// Открыть новый отрезок
				line = new LineSegment();
				line.firstBlock = offset;
				line.descent = line.ascent = 0;
    			line.top = 0;

    			// Отрезок начинается под предыдущим
    			if (segments.size() > 0) {
					LineSegment previous = (LineSegment) segments.elementAt(
                        (segments.size() - 1));
    				line.top = (previous.top +
						previous.descent + previous.ascent);
    			}
    		}
    		
    		// Высота блока над и под базовой линией
			short ascent = (short) block.font.getAscent();
			short descent = (short) block.font.getDescent();
			// Raised or lowered blocks get their height from the previous block's font, or the
			// small default font for block 0. Example with a previous font of height 16, descent 3
			// and a block of height 8: align 2 gives ascent 8 - 3 + 8 = 13 and descent 3 - 8 = -5;
			// otherwise descent 8 - 5 = 3 and ascent 5.
			if (block.verticalAlign != 0) { // Смещённый относительно строки текст
				Font previousFont = (offset > 0) ?
					((TextBlock) document.blocks.elementAt(offset - 1)).font :
					UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false);
				if (block.verticalAlign == 2) {
					ascent = (short) (previousFont.getHeight() / 2 - previousFont.getDescent() +
						block.font.getHeight());
					descent = (short) (previousFont.getDescent() - previousFont.getHeight() / 2);
				} else {
					descent = (short) (block.font.getHeight() -
						(previousFont.getHeight() / 2 - previousFont.getDescent()));
					ascent = (short) (previousFont.getHeight() / 2 - previousFont.getDescent());
				}
			} // Учет подстрочных и надстрочных знаков

    		// The first block of a line is never wrapped, which guarantees progress even when one
    		// character is wider than the line.
    		if (offset != line.firstBlock) { // Не начало строки
    			TextBlock previousBlock = (TextBlock) document.blocks.elementAt(offset - 1);
    			block.x =
					(short) (previousBlock.x + previousBlock.pixelWidth);
        		if ((block.x + block.pixelWidth) >= contentWidth) {
            		// Блок не влез: ищем назад блок, с которого начнется новая строка
    	    		if (block.spaceBefore) {
    	        		int savedOffset = offset;
    	        		boolean newSegment = false;
    	        		for (; (offset - line.firstBlock) > 1; ) {
    	            		TextBlock b = (TextBlock) document.blocks.elementAt(--offset);
					 		if (!b.spaceBefore) {
                                newSegment = true;
								break;
    						}
    					}

    					if (newSegment) {
    						newParagraph = true;
							continue;
    					}

						offset = savedOffset;
					}

					// Перенос на новую строку
    				newParagraph = true;

					continue;
    			}
    		}

			// Blocks of kind 5 and 7 never raise the line's ascent or descent.
			if ((block.kind != 5) & (block.kind != 7))
			{
    			if (ascent > line.ascent) {
    				line.ascent = ascent;
    			}

    			if (descent > line.descent) {
    				line.descent = descent;
    			}
    		}

    		offset++;
    	}

    	// Reached only with no blocks at all; segments stays empty.
    	if (offset == 0)
			return;

    	// Закрываем последний отрезок
    	if (line != null) {
			line.lastBlock = (offset - 1);
    		if (!isBlankSegment(line)) { // Текст нормальный
    			segments.addElement(line);
    		} else {
    			mergeIntoLast(line);
    		}
    	}

    	// Вертикальные позиции блоков
    	totalHeight = 0;
    	for (int i = 0; i < segments.size(); i++) {
    		LineSegment segment = (LineSegment) segments.elementAt(i);
    		totalHeight += (segment.ascent + segment.descent);
    		for (int j = segment.firstBlock; j <= segment.lastBlock; j++) {
    			TextBlock block = (TextBlock) document.blocks.elementAt(j);
    			int stdFontAdjust = 0;
    			// A block's y is segment.top + segment.ascent minus an adjustment, which for
    			// verticalAlign 0 is its own ascent so every normal block shares the line
    			// baseline.
    			if (block.verticalAlign == 0) {
    				stdFontAdjust = block.font.getAscent();
    			} else { // Смещённый текст
    				Font stdFont;
    				byte previousAlign;
    				if (j > 0) {
    					stdFont = ((TextBlock) document.blocks.elementAt(j - 1)).font;
    					previousAlign = ((TextBlock) document.blocks.elementAt(j - 1)).verticalAlign;
    				} else {
    					stdFont = UiUtil.getFont(SlovoEd.fontSizeSmall, false, false, false);
						previousAlign = 0;
    				}

    				// For align 3 the adjustment is reference ascent - descent + height / 4, e.g.
    				// 13 - 3 + 16 / 4 = 14, and the block moves 3 px right.
    				if (block.verticalAlign == 3) {
						stdFontAdjust += (stdFont.getAscent() -
							stdFont.getDescent()) +
							(stdFont.getHeight() / 4);
						block.x += 3;
    				} else if (block.verticalAlign == 2) {
						// After a run of blocks with the same align (2 or 3), the reference is the
						// nearest earlier block with a different align. If that gives 0 or no such
						// block exists, the previous block's font is used.
						if (previousAlign == 2) { // Предыдущий блок того же стиля
	    					for (int k = j - 1; k >= 0; k--) {
		        				TextBlock earlier =
        		    				((TextBlock) document.blocks.elementAt(k));
            					if (earlier.verticalAlign != previousAlign) {
                					stdFontAdjust +=
	                                    ((earlier.font.getHeight() / 2) -
											earlier.font.getDescent()) +
										block.font.getHeight();
									break;
    	        				}
        					}

        					if (stdFontAdjust == 0) {
        						stdFontAdjust = ((stdFont.getHeight() / 2) -
        							stdFont.getDescent()) + block.font.getHeight();
        					}
        				} else {
        					stdFontAdjust = ((stdFont.getHeight() / 2) - stdFont.getDescent()) +
        						block.font.getHeight();
        				}
    				} else {
    					if (previousAlign == 3) {
	    					for (int k = j - 1; k >= 0; k--) {
								TextBlock earlier =
									((TextBlock) document.blocks.elementAt(k));
								if (earlier.verticalAlign != previousAlign) {
									stdFontAdjust += ((earlier.font.getHeight() / 2) -
										earlier.font.getDescent()) +
										block.font.getHeight();
									break;
								}
							}

							if (stdFontAdjust == 0) {
								stdFontAdjust = ((stdFont.getHeight() / 2) - stdFont.getDescent()) + block.font.getHeight();
            				}
    					} else {
    						stdFontAdjust = (stdFont.getHeight() / 2) - stdFont.getDescent();
    					}
    				}
    			} // Корректировка для блоков с последовательным форматированием

    			block.y =
					(segment.top + segment.ascent) - stdFontAdjust;
    		}
    	}

    	// Весь текст помещается на экран
    	if (totalHeight <= viewHeight) {
    		scrollable = false;
    		return;
    	}

    	// The scroll bar works in pixels, so its value can be scrollY directly.
    	scrollBar.setMinValue(0);
    	scrollBar.setMaxValue(totalHeight);
    	scrollBar.setPageSize(viewHeight);
    	scrollable = true;
    }
        
    public final void setDocument(HtmlTextBuilder document)
    {
        synchronized(this) {
            this.document = document;
            // A null document only clears the lines and returns before the listener is told
            // anything.
            if (document == null) {
                segments.removeAllElements();
                return;
            }

            document.flushBlocks();

            document.removeZeroWidth();
            document.setBreakFlags();

            document.reset();
            // Cursor and top line are reset before layout, so stale indexes from the previous
            // document are never used.
            topSegment = cursorItem = 0;
            layoutItems();
            centerItems();
            dirty = true;
            scrollY = 0;
            // moveDown starts by skipping past the run containing block 0, so a selectable run at
            // the very start is passed over. If it finds a target, scrollToStart is repeated until
            // it reports no movement, which brings the view back to the top.
            hasCursor = moveDown();
            if (hasCursor) {
            	while(scrollToStart()); // Начинать всегда сверху
            }
        }

        notifyListener();
    }

    private void centerItems() 
    {
    	for (int i = 0; i < segments.size(); i++) {
    		LineSegment line = (LineSegment) segments.elementAt(i);
    		TextBlock firstBlock =
                (TextBlock) document.blocks.elementAt(line.firstBlock);
    		// Only lines whose first block is centered move; every block shifts by half the free
    		// space, e.g. (162 - 100) / 2 = 31. It must follow layoutItems, which resets each x;
    		// running it twice would shift twice.
    		if (firstBlock.centered) {
    			int lineWidth = firstBlock.pixelWidth;
				for ( int j = line.firstBlock + 1; j <= line.lastBlock; j++) {
					lineWidth += ((TextBlock) document.blocks.elementAt(j)).pixelWidth;
    			} // Ширина отрезка

				int delta = (contentWidth - lineWidth) / 2;
    			for (int j = line.firstBlock; j <= line.lastBlock; j++) {
    				TextBlock block =
                        (TextBlock) document.blocks.elementAt(j);
					block.x += delta;
    			}
    		}
    	} // Центрирование отрезков
    }

    private synchronized boolean moveDown() 
    {
    	// First steps past the rest of the current run of same-kind blocks, stopping at a
    	// paragraph start. It then scans forward to the next block of kind 0 or 1. On failure
    	// cursorItem is restored and false is returned.
    	int startItem = cursorItem, counter = document.blocks.size();

    	// Блок под курсором
    	TextBlock block =
            (TextBlock) document.blocks.elementAt(cursorItem);
		byte state = block.kind;
		 
    	// Пропуск блоков того же вида
    	cursorItem++; // Сделать еще один шаг
    	while (cursorItem < counter) {
    		block = (TextBlock) document.blocks.elementAt(cursorItem);
    		if ((block.newParagraph) ||
                (state != block.kind)) {
    			break;
    		}

	    	cursorItem++;
    	}

    	if (cursorItem >= counter) { 
    		cursorItem = startItem; // Конец текста
    		return false;
    	}

	 	// Поиск следующего блока вида 0 или 1
    	while (cursorItem < (counter - 1)) {
    		if ((block.kind == 0) || (block.kind == 1)) {
    			break;
    		}

    		block =
                (TextBlock) document.blocks.elementAt(++cursorItem);
		}

    	if ((block.kind != 0) && (block.kind != 1)) {
    		cursorItem = startItem;
    		return false;
    	}

	 	// Прокрутка, если отрезок вне экрана
		int cursorSegment = segmentIndexAt(cursorItem);
		LineSegment line =
            (LineSegment) segments.elementAt(cursorSegment);
		// If the target line's bottom is below the view or above its top, it becomes the top line.
		// alignToBottom then pulls the view back if that would leave empty space at the end.
		if (((line.top + line.descent + line.ascent) -
            scrollY) >= viewHeight) {
	    	setTopSegment(cursorSegment);
	    	alignToBottom();
		} else if ((line.top + line.descent +
            line.ascent) - scrollY < 0)
		{
			setTopSegment(cursorSegment);
			alignToBottom();
		}

    	return true;
    }

    // Выравнивание по нижнему краю
    private synchronized void alignToBottom()
    {
    	// Sums the heights from topSegment to the end. If they do not fill height - 1, the last
    	// line is anchored to the bottom edge.
    	int totalHeight = 0;
    	for ( int i = topSegment; i < segments.size(); i++) {
    		LineSegment line = (LineSegment) segments.elementAt(i);
    		totalHeight += (line.ascent + line.descent);
    	}

    	if (totalHeight < (height - 1)) {
    		alignTopSegment(segments.size() - 1);
    	}
    }
        
    // Перемещение вверх
    private synchronized boolean moveUp() 
    {
		if (cursorItem == 0)
			return false;

		int startItem = cursorItem;

		// Steps back to the nearest kind 0 or 1 block, then further back to the first block of its
		// run, stopping at a paragraph start.
		TextBlock block =
            (TextBlock) document.blocks.elementAt(--cursorItem);
		while ((cursorItem > 0) &&
			(block.kind != 0) && (block.kind != 1)) {
			block = (TextBlock) document.blocks.elementAt(--cursorItem);
		}

		if ((block.kind != 0) && (block.kind != 1)) {
			cursorItem = startItem;
			return false;
		}

		// К началу группы блоков того же вида
		byte state = block.kind;
		for (int blockItem = cursorItem - 1; blockItem >= 0; blockItem--) {
			// Пока не начало абзаца
			if (block.newParagraph)
				break;

			TextBlock previous = (TextBlock) document.blocks.elementAt(blockItem);
			if (previous.kind != state)
				break;

			cursorItem--;
			block = previous;
		}

		// Прокрутка, если отрезок вне экрана
		int cursorSegment = segmentIndexAt(cursorItem);
		LineSegment line =
            (LineSegment) segments.elementAt(cursorSegment);
		// Scrolls only when the line's top is above the view or below its bottom; alignTopSegment
		// makes that line the bottom-most visible one.
		if (((line.top - scrollY) < 0) ||
            ((line.top - scrollY) > viewHeight)) {
	    	alignTopSegment(cursorSegment);
		}
	
		return true;
    }

	// Постраничное перемещение вниз
    private synchronized boolean pageDown() 
    {
    	int lastvisible = lastVisibleSegment();
    	int cursorSegment = segmentIndexAt(cursorItem);
    	if (cursorSegment < (segments.size() - 1)) {
    		LineSegment line =
                (LineSegment) segments.elementAt(cursorSegment);
    		int startItem = cursorItem;

    		// Tries moving the cursor to the first target after its current line. moveDown may
    		// scroll further than one page, so topSegment is pulled back to lastvisible + 1 to
    		// keep lines from being skipped. If the cursor's line is still off screen, the cursor
    		// stays where it was but the view has moved.
    		cursorItem = line.lastBlock;
    		if (moveDown()) {
    			if (topSegment > lastvisible + 1) {
    				setTopSegment(lastvisible + 1);
    			}

    			cursorSegment = segmentIndexAt(cursorItem);
    			if (cursorSegment > lastVisibleSegment()) { 
    				cursorItem = startItem;
    			}

    			return true;
    		}

    	    cursorItem = startItem;
    	}

    	// With no reachable target, scrolls one screen so the line after the last visible one
    	// becomes the top.
    	if (lastvisible < (segments.size() - 1)) {
    		setTopSegment(lastvisible + 1);
    		alignToBottom();
    		return true;
    	}

    	return false;
    }
        
    private synchronized boolean pageUp() 
    {
		int firstvisible = topSegment;
		int cursorSegment = segmentIndexAt(cursorItem);
		if (cursorSegment > 0) {
			LineSegment line = (LineSegment) segments.elementAt(cursorSegment);
			int startItem = cursorItem;

			// Moves the cursor to the first target before the line's first block. The loop below
			// then leaves cursorItem on the lowest-index kind 0 or 1 block of that target's line.
			cursorItem = line.firstBlock;
			if (moveUp()) {
				cursorSegment = segmentIndexAt(cursorItem);
				line = (LineSegment) segments.elementAt(cursorSegment);
				for (int j = cursorItem; j >= line.firstBlock; j--) {
					TextBlock block = (TextBlock) document.blocks.elementAt(j);
					if (block.kind == 0 || block.kind == 1) {
						cursorItem = j;
					}
				} // Первый подходящий блок отрезка

				// Keeps the line just above the old view on screen; the cursor reverts if its line
				// ends up above topSegment.
				if (lastVisibleSegment() < (firstvisible - 1)) {
    				alignTopSegment(firstvisible - 1);
    			}

				if (cursorSegment < topSegment) {
					cursorItem = startItem;
				}

				return true;
			}

	    	cursorItem = startItem;
		}

		if (firstvisible > 0) {
			alignTopSegment(firstvisible - 1);
			return true;
		}

		return false;
    }

    // Прокрутка на экран вниз
    private synchronized boolean scrollToEnd() 
    {
    	int lastvisible = lastVisibleSegment();

    	boolean moved = false;
    	// Repeats pageDown until it fails or the top line reaches the last line visible at the
    	// start, which is roughly one screen down.
    	while (pageDown()) {
			moved = true;
    		if (topSegment >= lastvisible) {
				break;
    		}
    	}
    	
    	return moved;
    }
        
    // Прокрутка на экран вверх
    private synchronized boolean scrollToStart() 
    {
		// The local copy holds the starting top line; paging stops once the last visible line is
		// at or above it, roughly one screen up.
		int topSegment = this.topSegment;

		boolean moved = false;
		while (pageUp()) {
			moved = true;
			if (lastVisibleSegment() <= topSegment) {
				break;
			}
		}

		return moved;
    }
        
    private void notifyListener() 
    {
    	synchronized (lock) {
    		if (listener != null) {
    			TextBlock block = (TextBlock) document.blocks.elementAt(cursorItem);
				int segment = segmentIndexAt(cursorItem);
    			// Focus counts as active only when there is a cursor and its line lies between
    			// topSegment and the last visible line. The block's href is passed even when
    			// inactive.
    			boolean active = (hasCursor && (segment >= topSegment) &&
    				(segment <= lastVisibleSegment()));
				listener.onFocusChanged(active, block.href);
			}
    	}
    }

    // Обработка событий клавиатуры
    public final boolean onKey(int keyCode, int action)
    {
    	// Returns false when the key was consumed, true to let the caller handle it; with no
    	// document nothing is consumed.
    	if (document == null)
    		return true;

    	switch (action) {
    		case Canvas.UP:
    			if (pageUp()) {
    				repaint();
    				notifyListener();
    				return false;
    			}
						
    			break;
					
    		// LEFT and RIGHT step one target; UP and DOWN page. If an action moves nothing, the
    		// keyCode switch below still runs.
    		case Canvas.LEFT:
    			if (moveUp()) {
    				repaint();
    				notifyListener();
    				return false;
    			}
						
    			break;
    			
    		case Canvas.RIGHT:
    			if (moveDown()) {
    				repaint();
    				notifyListener();
    				return false;
    			}
						
    			break;
					
    		case Canvas.DOWN:
    			if (pageDown()) {
    				repaint();
    				notifyListener();
    				return false;
    			}
						
    			break;
					
    		// FIRE is always consumed, but selects the link only when the cursor's line is on
    		// screen.
    		case Canvas.FIRE:
    			if (hasCursor) {
    				synchronized (lock) {
    					if (listener != null) {
    						int cursorSegment = segmentIndexAt(cursorItem);
    						if ((cursorSegment >= topSegment) &&
	    						(cursorSegment <= lastVisibleSegment())) {
    							TextBlock block = (TextBlock)
                                    document.blocks.elementAt(cursorItem);
                                listener.onLinkSelected(block.href);
	    					}
	    				}
	    			}
    			}
				return false;
    	}

    	switch (keyCode) {
    		case Canvas.KEY_NUM3: // 3

    			if (scrollToStart()) {
    				repaint();
    				notifyListener();
    				return false;
    			}
						
    			break;
    			
    		case Canvas.KEY_NUM9: // 9

    			if (scrollToEnd()) {
    				repaint();
    				notifyListener();
    				return false;
    			}
						
    			break;
    	}

    	return true;
    }

    public final boolean onKeyRepeat(int keyCode, int action)
    {
    	return onKey(keyCode, action);
    }
        
    private int segmentIndexAt(int offset) 
    {
    	for (int i = 0; i < segments.size(); i++) {
    		LineSegment line = (LineSegment) segments.elementAt(i);
    		// Linear search over segments; -1 means the block belongs to no segment, and callers
    		// index segments with the result directly.
    		if ((line.firstBlock <= offset) && (line.lastBlock >= offset)) {
    			return i;
    		}
    	}

		return -1;
    }
        
    private synchronized void alignTopSegment(int topSegment) 
    {  
		// Treats the given line as the bottom one and adds lines above it until viewHeight is
		// reached. If the last line added overshoots, the top moves one line down so that every
		// chosen line fits.
		LineSegment line = (LineSegment) segments.elementAt(topSegment);
    	int usedHeight = line.ascent + line.descent;

		while ((usedHeight < viewHeight) && (topSegment > 0)) {
 			line = (LineSegment) segments.elementAt(--topSegment);
 			usedHeight += (line.ascent + line.descent);
    	}

		// Выравнивание потока до нижнего края холста
		if (usedHeight > viewHeight) {
 			line = (LineSegment) segments.elementAt(++topSegment);
		}
	
		// Установка параметров
    	this.topSegment = topSegment;
    	scrollY = line.top;
    	dirty = true;
    }
        
    /**
     * Needs a valid segment index; no clamping is done here.
     */
    private synchronized void setTopSegment(int topSegment)
    {
    	// Установка расположения отрезка
    	LineSegment line = (LineSegment) segments.elementAt(topSegment);
    	this.topSegment = topSegment;
    	scrollY = line.top;
    	dirty = true;
    }

	// Последний видимый сегмент
    private synchronized int lastVisibleSegment()
    {
		// The last line whose bottom fits within viewHeight from scrollY; it is at least
		// topSegment, even when that line is taller than the view.
		int result = topSegment;
		for (int i = topSegment; i < segments.size(); i++) {
			LineSegment line = (LineSegment) segments.elementAt(i);
			if ((line.top - scrollY + line.descent +
                line.ascent) <= viewHeight) {
				result = i;
			} else {
				break;
			}
		}

		return result;
    }

    public final int getCursorItem() 
    {
    	return cursorItem;
    }

    public final Slider getScrollBar() 
    {
    	return scrollBar;
    }

    public final void setCursorColor(int cursorColor) 
    {
    	this.cursorColor = cursorColor;
    }

	public final void setHighlightColor(int highlightColor)
	{
		this.highlightColor = highlightColor;
	}

    public final synchronized String getCurrentText() 
    {
    	// Joins the cursor block with the following same-kind blocks up to a paragraph start.
    	// Unlike the cursor box, this run may cross line ends.
    	TextBlock block =
            (TextBlock) document.blocks.elementAt(cursorItem);
    	byte state = block.kind;
    	String text = block.text;

    	for (int i = cursorItem + 1; i < document.blocks.size(); i++) {
    		block = (TextBlock) document.blocks.elementAt(i);
    		if ((state != block.kind) || (block.newParagraph))
    			break;

    		text = text + block.text;
    	}

    	return text;
    }

    public final void setListener(LinkListener listener) 
    {
    	synchronized (lock) {
    		this.listener = listener;
    	}
    }
        
    public final synchronized void setBounds(
        int x, int y, int width, int height)
    {
    	super.setBounds(x, y, width, height);
    	scrollBar.setBounds(width - scrollBarWidth,
    			0, scrollBarWidth, height - 1);
    	contentWidth = width - scrollBarWidth - 2 * padding;
    	viewHeight = height;
    	// A resize re-runs layout for the new width; moveDown then moveUp re-apply the scroll
    	// checks to the new line positions. The cursor can end on a different block if one of the
    	// steps fails.
    	if (document != null) {
    		layoutItems();
    		centerItems();
    		moveDown();
    		moveUp();
		}
    }
        
    public final void setScrollBarWidth(int scrollBarWidth) 
    {
    	this.scrollBarWidth = scrollBarWidth;
    	// Re-applies the current bounds so that contentWidth, the scroll bar and the layout use
    	// the new width.
    	setBounds(x, y, width, height);
    }
        
    public final int getTotalHeight() 
    {
    	return totalHeight;
    }
}
