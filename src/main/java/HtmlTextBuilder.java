/*
 * Turns a stream of encoded text blocks into a flat list of styled runs, splitting each block's
 * text into word, blank, punctuation and line-break runs. A caller drives encode by phase. Phase 0
 * or 3 resets state, and phase 0 also adds a title run. Each phase-1 call supplies one block.
 * flushBlocks then publishes the runs built in rowBuffer as blocks, or lays out an existing blocks
 * list again. Markup blocks (kind 8) are parsed by mainParser, which calls back onStartTag and
 * onEndTag; these set the link, label and table state that addBlock records in anchors. When free
 * memory stays low, layout throws OutOfMemoryError; encode then saves a resume position in
 * SaveManager, and a later phase-1 call adds a notice.
 */
import java.util.Hashtable;
import java.util.Vector;
import app.codec.BlockCoder;
import app.codec.BlockHeader;
import app.codec.IndexedHeader;
import app.widget.UiUtil;

class HtmlTextBuilder implements BlockCoder, TagHandler
{
	/**
	 * Published list of runs; flushBlocks fills it by swapping in rowBuffer, and removeZeroWidth
	 * and setBreakFlags edit it in place.
	 */
	public Vector blocks = new Vector();
	/**
	 * Maps a run to the tag object (TextRecord, LabelMarker or EmptyCallback) that was current
	 * when addBlock stored it; TextBlock keeps Object's equals, so keys match by identity.
	 */
	protected Hashtable anchors = new Hashtable();
	/**
	 * Runs produced by layoutBlock collect here until flushBlocks swaps this list into blocks.
	 */
	private Vector rowBuffer = new Vector();
	/**
	 * When set, the next block encode lays out opens a new paragraph; set by phase 0, by the end
	 * of a table and by kind-8 blocks with newParagraph.
	 */
	protected boolean pendingBreak = false;
	/**
	 * True after phase 3; kinds 0 and 1 are then laid out as kind 6, and setBreakFlags flags
	 * same-kind neighbours of any kind.
	 */
	private boolean reflowing = false;
    /**
     * Count of phase-1 blocks seen since the last reset; compared with SaveManager.getPos() to
     * skip blocks and used to record where layout failed.
     */
    private int position;
    /**
     * Set when layout ran out of memory; the next phase-1 call adds a notice and returns false.
     */
    private boolean outOfMemory;
    /**
     * Tag object from the latest link, label or table start tag; cleared by any end tag except
     * label.
     */
    private Labeled currentTag;
    /**
     * Set by every start tag; cleared by end tags other than label, and once a label has tagged
     * one run.
     */
    private boolean inLink = false;
    private boolean inTable;
    /**
     * True between a row tag and the next cell tag, so that cell opens a new line instead of
     * adding a spacer.
     */
    private boolean inRow;
    private boolean skipNext = false;
    private TagParser mainParser = new TagParser();
    private TagParser labelParser;
    /**
     * When set, the next run laid out gets newParagraph; set by a block's newParagraph and by line
     * breaks.
     */
    private boolean pendingSpace;
    /**
     * Free-memory threshold that encode passes to layoutBlock; reset to AppConfig.bufferSize and
     * raised by 24 for each run added.
     */
    private int memoryReserve;

	/**
	 * Characters beyond the fixed ranges that layoutBlock counts as punctuation in blocks other
	 * than kind 2.
	 */
	private static String punctuationChars = "\u2014\u2022\u2192\u2026\u2666\u2243\u203A\u2248\u00F7\u201D\u201C\u223C\u25A0\u25B6\u201E\u2013\u25CA'\u2019";

    // characters always counted as part of a word
    private static String wordChars = "|";
    // characters never counted as punctuation; set for Greek text
    private static String nonPunctuation = "";

	/**
	 * mainParser reports tags to this builder; labelParser reports them to a LabelTagHandler,
	 * which reacts only to label tags.
	 */
	HtmlTextBuilder()
	{
	    mainParser.setHandler(this);
        labelParser = new TagParser();
        labelParser.setHandler(new LabelTagHandler(this));
        inTable = false;
        inRow = false;
	}

	/**
	 * Returns false only on a phase-1 call made after layout ran out of memory, otherwise true. An
	 * OutOfMemoryError in any phase is caught at the end, so a later call can resume.
	 */
	public boolean encode(final IndexedHeader header,
                          final BlockHeader h,
                          final char[] block,
                          final int phase,
                          final int count)
    {
        try
        {
            // Phase 0 starts a new document: it clears all output and anchors, lays out a title
            // run taken from the header, and chooses punctuation rules from the target language.
            if (0 == phase)
            {
                outOfMemory = false;
                blocks.removeAllElements();
                rowBuffer.removeAllElements();
                anchors.clear();
                outOfMemory = false;
                position = 0;
                reflowing = false;
                SaveManager.state = this;
                TextBlock titleBlock = new TextBlock();
                String addr = "";
                if (addr.length() > 0)
                    titleBlock.text = addr;
                else
                    titleBlock.text = IntTable.fetchText(header);

                // Kind 3 keeps its punctuation runs as kind 3 and turns its blank runs into kind 7
                // in layoutBlock.
                titleBlock.kind = 3;
                titleBlock.color = 0xFFFFFF;
                titleBlock.sizeClass = 2;
                memoryReserve = AppConfig.bufferSize;
                layoutBlock(titleBlock, memoryReserve);
                // Forces the first body block to open a new paragraph below the title.
                pendingBreak = true;
                TimedScreen.setFrameCount(count);
                String lang = Language.codeToString(header.getToCode());
                // For a "gree" target, '|' goes into nonPunctuation, which layoutBlock's
                // punctuation test excludes.
                if (lang.equals("gree")) nonPunctuation = "|";
                else nonPunctuation = "";
            }
            else if (3 == phase)
            {
                // Phase 3 restarts layout without a title and with reflowing set; the punctuation
                // setting from phase 0 is kept.
                outOfMemory = false;
                blocks.removeAllElements();
                rowBuffer.removeAllElements();
                anchors.clear();
                outOfMemory = false;
                memoryReserve = AppConfig.bufferSize;
                position = 0;
                reflowing = true;
                SaveManager.state = this;
                TimedScreen.setFrameCount(count);
            }
            else if (2 == phase)
            {
                // Phase 2 resets the saved resume position to 0, so no blocks are skipped on the
                // next pass.
                SaveManager.setPos(0);
                outOfMemory = false;
            }
            // Only phase 1 carries a block; the other phases end after their reset.
            if (1 != phase)
                return true;
            // After a failed layout, one notice is added and layout stops. A saved position of 0
            // or less gives the out-of-memory text, otherwise the "more blocks" text: failing at
            // block 10 saves 9, but failing at block 0 or 1 saves -1 or 0. minFree 0 keeps the
            // memory check from throwing again.
            if (outOfMemory)
                try
                {
                    TextBlock b = new TextBlock();
                    if (SaveManager.getPos() <= 0)
                        b.text = Localization.getString("shdd.out_of_memory");
                    else
                    {
                        String hasMore[] = new String[1];
                        hasMore[0] = Localization.getString("shdd.more");
                        b.text = Localization.formatString(Localization.getString("shdd.hasMoreBlocks"), hasMore);
                    }
                    b.kind = 6;
                    b.newParagraph = true;
                    b.preformatted = false;
                    layoutBlock(b, 0);
                    return false;
                }
                catch (OutOfMemoryError e)
                {
                    return false;
                }

            // Blocks before the saved position are counted but not laid out: with a saved position
            // of 5, the first five phase-1 calls return at once and the sixth is laid out.
            if (position < SaveManager.getPos())
            {
                position++;
                return true;
            }

            String targetLabel = SaveManager.getTargetLabel();
            TextBlock curBlock;
            // A kind-2 block with vertical alignment 2 and size class 2 drops to size class 0; any
            // other vertically aligned block becomes kind 6.
            if ((curBlock = new TextBlock(block, h)).kind == 2)
            {
                if (curBlock.verticalAlign == 2 && curBlock.sizeClass == 2)
                    curBlock.sizeClass = 0;
            }
            else if (curBlock.verticalAlign != 0)
                curBlock.kind = 6;
            // While a target label is set, every block is dropped, but markup blocks are scanned
            // by labelParser, whose handler clears the target when the matching label appears.
            // targetLabel was read before that scan, so the block holding the label is dropped
            // too, and skipNext then makes the following block open a paragraph.
            if (targetLabel != null && curBlock.kind == 8)
                labelParser.parse(curBlock.text);
            if (targetLabel != null)
                return true;
            if (skipNext)
            {
                curBlock.newParagraph = true;
                skipNext = false;
            }
            // In reflow mode kinds 0 and 1 are laid out as kind 6, and so is kind 1 when the
            // header magic is 0.
            if (reflowing && (curBlock.kind == 0 || curBlock.kind == 1))
                curBlock.kind = 6;
            else if (header.getMagic() == 0 && curBlock.kind == 1)
                curBlock.kind = 6;
            if (pendingBreak)
            {
                pendingBreak = false;
                curBlock.newParagraph = true;
            }
            // A kind-2 block directly after a kind-2 run gets spaceBefore.
            if (curBlock.kind == 2 && rowBuffer.size() > 0 && ((TextBlock)rowBuffer.lastElement()).kind == 2)
                curBlock.spaceBefore = true;
            layoutBlock(curBlock, memoryReserve);
            // position advances only after a successful layout, so on failure it still holds the
            // index of the failing block.
            position++;
        }
        catch (OutOfMemoryError e)
        {
            // Fonts are dropped to free memory, and the resume position is set one block before
            // the failing one.
            UiUtil.clearFonts();
            SaveManager.setPos(position - 1);
            outOfMemory = true;
        }
        return true;
    }

    /**
     * An end tag other than label ends the link state and clears the current tag; a table end also
     * clears inTable and forces a paragraph break.
     */
    public final void onEndTag(final String tag)
    {
        if (!tag.equalsIgnoreCase("label"))
        {
            inLink = false;
            currentTag = null;
            if (tag.equalsIgnoreCase("table"))
            {
                inTable = false;
                pendingBreak = true;
            }
        }
    }

    /**
     * Every start tag sets inLink, including row and cell, which keep whatever currentTag was. A
     * link tag stores its link, label and dir attributes in a TextRecord; label and table tags
     * install marker objects.
     */
    public final void onStartTag(final String tag,
                                 final Hashtable attrs)
    {
        inLink = true;
        String link = (String)attrs.get("link");
        String value = (String)attrs.get("label");
        String hint = (String)attrs.get("dir");
        if (tag.equalsIgnoreCase("link"))
        {
            TextRecord tlink;
            (tlink = new TextRecord()).label = link;
            tlink.value = value;
            tlink.hint = hint;
            currentTag = tlink;
            return;
        }
        if (tag.equalsIgnoreCase("label"))
        {
            currentTag = new LabelMarker();
            return;
        }
        if (tag.equalsIgnoreCase("table"))
        {
            currentTag = new EmptyCallback();
            inTable = true;
            return;
        }
        if (tag.equalsIgnoreCase("cell"))
        {
            // A cell after another cell adds a one-space run in the previous run's style. The
            // first cell after a row lays out an empty run instead, which adds nothing but sets
            // pendingSpace, so the cell's first run starts a new paragraph. With no earlier run,
            // nothing is done.
            if (!inRow && rowBuffer.size() > 0)
            {
                TextBlock spacer;
                (spacer = new TextBlock((TextBlock)rowBuffer.lastElement())).text = " ";
                layoutBlock(spacer, memoryReserve);
            }
            else if (inRow && rowBuffer.size() > 0)
            {
                TextBlock spacer;
                (spacer = new TextBlock((TextBlock)rowBuffer.lastElement())).text = "";
                spacer.newParagraph = true;
                spacer.spaceBefore = false;
                layoutBlock(spacer, memoryReserve);
            }
            inRow = false;
            return;
        }
        if (tag.equalsIgnoreCase("row"))
        {
            inRow = true;
            return;
        }
    }

    /**
     * While a link state has a current tag, the run is mapped to it in anchors; a LabelMarker tags
     * only the first run after its label tag and then ends the link state.
     */
    private void addBlock(final TextBlock block)
    {
        if (inLink && currentTag != null)
        {
            anchors.put(block, currentTag);
            if (currentTag instanceof LabelMarker)
            {
                inLink = false;
                currentTag = null;
            }
        }
        rowBuffer.addElement(block);
    }

    /**
     * Splits a block into runs and appends them to rowBuffer. Each pass takes the text at start as
     * a word run, else a blank run, else a punctuation run, else a line-break run. Throws
     * OutOfMemoryError when free memory stays below minFree after a collection.
     */
    private void layoutBlock(final TextBlock block,
                             final int minFree)
    {
        // Markup blocks are not shown: their text is parsed for tags, and their newParagraph
        // carries over to the next block through pendingBreak.
        if (block.kind == 8)
        {
            if (block.newParagraph)
                pendingBreak = true;
            mainParser.parse(block.text);
            return;
        }
        // Outside a table, text is dropped while a link state is open with no current tag.
        if (inLink && !inTable)
            if (currentTag == null) return;

        if (block.newParagraph)
            pendingSpace = true;

        TextBlock target = null;

        // Preformatted blocks are added whole, unsplit, and pendingSpace is neither applied nor
        // consumed.
        if (block.preformatted)
        {
            addBlock(block);
            return;
        }

        // Example for "Hi, there" in kind 0: runs "Hi" (kind 0), "," (kind 6), " " (kind 5) and
        // "there" (kind 0).
        for (int start = 0; start < block.text.length(); )
        {
            target = null;

            int len;
            // Kind-2 blocks check characters beyond the fixed ranges against "!?;~<." instead of
            // punctuationChars.
            boolean sep = block.kind == 2;
            // length of the run of word characters at start
            {
                String chars = block.text;
                int base = start;
                boolean result;
                int symbol;
                for (len = 0; base + len < chars.length(); len++)
                {
                    result = false;
                    symbol = chars.charAt(base + len);
                    // Word characters are those in wordChars, the apostrophe, the middle dot, and
                    // anything that is not a blank, not a line break, not in the ASCII punctuation
                    // ranges, the range '{' to U+00BF or U+2580 to U+27FF, and not in the
                    // applicable punctuation list.
                    if (wordChars.indexOf(symbol) != -1)
                        result = true;
                    else
                        switch (symbol)
                        {
                            case '\t':
                            case ' ':
                            case '\n':
                            case '\r':
                                result = false;
                                break;

                            default:
                                if (symbol == '\'')
                                    result = true;
                                else if ((symbol >= '!' && symbol <= '@') ||
                                        (symbol >= '[' && symbol <= '`'))
                                    result = false;
                                else if (symbol == '\u00b7')
                                    result = true;
                                else if ((symbol >= '{' && symbol <= '\u00bf') ||
                                        (symbol >= '\u2580' && symbol <= '\u27ff'))
                                    result = false;
                                else if (sep)
                                    result = "!?;~<.".indexOf(symbol) == -1;
                                else
                                    result = punctuationChars.indexOf(symbol) == -1;
                        }
                    if (!result)
                        break;
                }
            }

            // A run covering the whole text reuses the block itself, keeping its kind and style.
            if (len == block.text.length())
            {
                block.newParagraph = pendingSpace;
                pendingSpace = false;
                if (start > 0)
                    block.text =
                            block.text.substring(start, start + len);
                addBlock(block);
                return;
            }
            // A partial run is a copy in the block's style and kind; the copy constructor leaves
            // newParagraph and spaceBefore false until set below.
            if (len > 0)
            {
                target = new TextBlock(block);
                target.text =
                        block.text.substring(start, start + len);
                start += len;
            }
            else
            {
                // length of the run of blanks at start
                {
                    String chars = block.text;
                    int base = start;
                    boolean result;
                    int symbol;
                    for (len = 0; base + len < chars.length(); len++)
                    {
                        result = false;
                        symbol = chars.charAt(base + len);
                        switch (symbol)
                        {
                            case ' ':
                            case '\t':
                                result = true;
                                break;
                        }

                        if (!result)
                            break;
                    }

                }
                if (len == block.text.length())
                {
                    // A block made only of blanks becomes kind 7 if it was kind 3, and kind 5
                    // otherwise; kind 2 is kept.
                    if (block.kind != 2)
                        block.kind =
                                block.kind == 3 ?
                                        (byte) 7 :
                                        (byte) 5;
                    block.newParagraph = pendingSpace;
                    pendingSpace = false;
                    if (start > 0)
                        block.text =
                                block.text.substring(start, start + len);
                    addBlock(block);
                    return;
                }
                if (len > 0)
                {
                    // A blank run inside text becomes kind 5 (7 for kind 3). When a paragraph
                    // break is pending, the run opens it and becomes kind 6 (7 for kind 3). Kind 2
                    // is kept.
                    target = new TextBlock(block);
                    if (block.kind == 2)
                        target.kind = 2;
                    else
                    if (!pendingSpace)
                        target.kind =
                                block.kind == 3 ?
                                        (byte) 7 :
                                        (byte) 5;
                    else
                    {
                        target.newParagraph = true;
                        target.kind =
                                block.kind == 3 ?
                                        (byte) 7 :
                                        (byte) 6;
                    }
                    target.text =
                            block.text.substring(start, start + len);
                    start += len;
                }
                else
                {
                    // length of the run of punctuation at start
                    {
                        String chars =  block.text;
                        int base = start;
                        boolean result;
                        int symbol;
                        for (len = 0; base + len < chars.length(); len++)
                        {
                            result = false;
                            symbol = chars.charAt(base + len);
                            // Punctuation mirrors the word test, except that wordChars,
                            // nonPunctuation characters and the apostrophe never count; blanks and
                            // line breaks are neither word nor punctuation.
                            if (wordChars.indexOf(symbol) != -1 ||
                                    nonPunctuation.indexOf(symbol) != -1 ||
                                    symbol == '\'')
                                result = false;
                            else if ((symbol >= '!' && symbol <= '@') ||
                                    (symbol >= '[' && symbol <= '`'))
                                result = true;
                            else if (symbol == '\u00b7')
                                result = false;
                            else if ((symbol >= '{' && symbol <= '\u00bf') ||
                                    (symbol >= '\u2580' && symbol <= '\u27ff'))
                                result = true;
                            else
                            if (sep)
                                result = "!?;~<.".indexOf(symbol) != -1;
                            else
                                result = punctuationChars.indexOf(symbol) != -1;

                            if (!result)
                                break;
                        }

                    }
                    if (len == block.text.length())
                    {
                        // A block made only of punctuation keeps kind 3 or 2 and becomes kind 6
                        // otherwise.
                        if (block.kind != 2)
                            block.kind =
                                    block.kind == 3 ?
                                            (byte) 3 :
                                            (byte) 6;
                        block.newParagraph = pendingSpace;
                        pendingSpace = false;
                        if (start > 0)
                            block.text =
                                    block.text.substring(start, start + len);
                        addBlock(block);
                        return;
                    }
                    if (len > 0)
                    {
                        // A partial punctuation run is kind 3 for kind-3 blocks, 2 for kind 2, and
                        // 6 otherwise.
                        target = new TextBlock(block);
                        if (block.kind == 2)
                            target.kind = 2;
                        else
                            target.kind =
                                    block.kind == 3 ?
                                            (byte) 3 :
                                            (byte) 6;
                        target.text =
                                block.text.substring(start, start + len);
                        start += len;
                    }
                    else
                    {
                        // length of the run of line breaks at start
                        {
                            String chars =  block.text;
                            int base = start;
                            boolean result;
                            int symbol;
                            for (len = 0; base + len < chars.length(); len++)
                            {
                                result = false;
                                symbol = chars.charAt(base + len);
                                switch (symbol)
                                {
                                    case '\n':
                                    case '\r':
                                        result = true;
                                }

                                if (!result)
                                    break;
                            }

                        }
                        // Line breaks add no text. A run of n breaks adds n-1 empty kind-6
                        // paragraph runs, all one shared object, straight to rowBuffer with no
                        // anchor. A single break adds one only if a break was already pending.
                        // Either way the next run opens a paragraph: "a\n\nb" gives "a", one empty
                        // run, then "b" with newParagraph.
                        if (len > 0)
                        {
                            start += len;
                            if (len > 1)
                            {
                                TextBlock lineBreak;
                                (lineBreak = new TextBlock()).newParagraph = true;
                                lineBreak.text = "";
                                lineBreak.kind = 6;
                                for (int i = 0; i < len - 1; i++)
                                    rowBuffer.addElement(lineBreak);

                            }
                            else
                            if (pendingSpace)
                            {
                                TextBlock breakBlock;
                                (breakBlock = new TextBlock()).newParagraph = true;
                                breakBlock.text = "";
                                breakBlock.kind = 6;
                                rowBuffer.addElement(breakBlock);
                            }
                            pendingSpace = true;
                            continue;
                        }
                    }
                }
            }
            // The run takes any pending paragraph break, which is then consumed.
            target.newParagraph = pendingSpace;
            pendingSpace = false;
            addBlock(target);
            // If free memory is below minFree, the code collects, waits a second and checks again;
            // if it is still short, OutOfMemoryError goes up to encode or flushBlocks.
            if (Runtime.getRuntime().freeMemory() < minFree)
            {
                Runtime.getRuntime().gc();
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e)
                    {
                        // left empty
                    }
                }
                if (Runtime.getRuntime().freeMemory() < minFree)
                    throw new OutOfMemoryError();
                memoryReserve += 24;
                continue;
            }
            memoryReserve += 24;
        }
    }

    /**
     * Publishes runs by swapping rowBuffer into blocks and clearing the old list for reuse. When
     * blocks is empty, the runs encode built become blocks directly. Otherwise the existing runs
     * are laid out again into rowBuffer first, starting with a paragraph pending and with a fixed
     * threshold of half AppConfig.bufferSize.
     */
    public final void flushBlocks()
    {
        if (blocks.size() > 0)
        {
            rowBuffer.removeAllElements();
            pendingSpace = true;
            int last = blocks.size();
            int bias = 0;
            try
            {
                int limit = AppConfig.bufferSize >> 1;
                // A collection runs first if free memory is already below the threshold, so the
                // first runs do not fail at once.
                if (Runtime.getRuntime().freeMemory() < limit)
                {
                    Runtime.getRuntime().gc();
                    Thread.yield();
                    {
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch (InterruptedException e)
                        {
                            // left empty
                        }
                    }
                }
                for (int idx = 0; idx < last; idx++)
                    layoutBlock((TextBlock)blocks.elementAt(idx), limit);

            }
            catch (OutOfMemoryError e)
            {
                // On failure, the runs laid out so far are kept, fonts are dropped, and a notice
                // is appended with minFree 0 so the memory check cannot throw; a second failure is
                // ignored.
                UiUtil.clearFonts();
                Runtime.getRuntime().gc();
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ie)
                    {
                        // left empty
                    }
                }
                try
                {
                    TextBlock b;
                    (b = new TextBlock()).text = Localization.getString("shdd.out_of_memory");
                    b.kind = 6;
                    b.newParagraph = true;
                    b.preformatted = false;
                    layoutBlock(b, 0);
                }
                catch (OutOfMemoryError again)
                {
                    // left empty
                }
            }
        }
        Vector tmpBlocks = blocks; blocks = rowBuffer; rowBuffer = tmpBlocks;
        rowBuffer.removeAllElements();
    }

    /**
     * A block whose whole text is one U+200D is emptied when it opens a paragraph without
     * spaceBefore, which keeps the break; otherwise it is removed, and i steps back so the shifted
     * next block is not skipped.
     */
    final void removeZeroWidth()
    {
        for (int i = 0; i < blocks.size(); i++)
        {
            TextBlock b = (TextBlock)blocks.elementAt(i);
            if (b.text.length() == 1 ?
                    -1 != "\u200d".indexOf(b.text.charAt(0))
                    : false)
                if (b.newParagraph && !b.spaceBefore)
                    b.text = "";
                else
                {
                   blocks.removeElement(b);
                   i--;
                }
        }
    }

	/**
	 * Sets spaceBefore in one pass and never clears it: on blocks starting with one of the first
	 * listed characters, on the block after one starting with an opening character, on a block of
	 * the same kind as the one before it when that kind is 0 or 1 (any kind while reflowing), and
	 * on any block with vertical alignment other than 0 or 3.
	 */
	final void setBreakFlags()
    {
        byte lastKind = 6;
        for (int i = 0; i < blocks.size(); i++)
        {
            TextBlock b = (TextBlock)blocks.elementAt(i);
            boolean spaceBefore = b.text.length() != 0
                    ?
                    -1 != " \u2026?!,.]}):;\u00bb-%\u200d\u00a0\u201d".indexOf(b.text.charAt(0))
                    : false;
            if (spaceBefore) { b.spaceBefore = true; }
            boolean opening = b.text.length() != 0
                    ?
                    -1 != "([{\u00ab\u201c\u00a1\u00bf\u200d\u00a0".indexOf(
							b.text.charAt(0))
                    : false;
			if (opening && i < blocks.size() - 1)
                ((TextBlock)blocks.elementAt(i + 1)).spaceBefore = true;

			if (i > 0 &&
                    (b.kind == 0
					|| b.kind == 1 || reflowing) &&
                    b.kind == lastKind)
				b.spaceBefore = true;

			if (b.verticalAlign != 0 && b.verticalAlign != 3) b.spaceBefore = true;
			lastKind = b.kind;
		}
    }

    void reset() {}

    /**
     * Writes the row for a line through SaveManager and saves the settings at once.
     */
    public final void update(final int line,
                             final int[] row)
    {
        SaveManager.writeRow(line, row);
        SaveManager.saveSettings();
    }

    /**
     * Fills row with the stored data for line and returns SaveManager.readRow's result.
     */
    public final boolean check(final int line,
                               final int[] row)
    {
        return SaveManager.readRow(line, row);
    }

    /**
     * Lets LabelTagHandler set skipNext, so the next block encode lays out opens a new paragraph;
     * always returns true.
     */
    static boolean markSkipNext(HtmlTextBuilder builder, boolean flag)
    {
        builder.skipNext = true;
        return true;
    }
}
