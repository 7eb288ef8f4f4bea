/*
 * Builds a page as a list of text blocks. encode fills a fixed title and demo notice, while clear,
 * addItem and reset let callers add items and then mark paragraph breaks. Phase 0 of encode also
 * makes this the saved state and empties the saved history.
 */
import app.codec.BlockHeader;
import app.codec.IndexedHeader;

final class MenuState extends HtmlTextBuilder
{
	public final boolean encode(IndexedHeader dict, BlockHeader header, char[] input, int phase, int count)
	{
		// Work happens only in phase 0; every call returns true.
		if (phase == 0)
		{
			SaveManager.setPos(0);
			SaveManager.history.clear();
			SaveManager.state = this;
			
			blocks.removeAllElements();
			TextBlock textBlock = new TextBlock();
			if ("".length() > 0)
				textBlock.text = "";
			else
				textBlock.text = IntTable.fetchText(dict);
			textBlock.kind = 3;
			textBlock.color = 0xffffff;
			textBlock.sizeClass = 2;
			blocks.addElement(textBlock);
			textBlock = new TextBlock();
			textBlock.text = Localization.getString("IDS_STR_DEMO_DICT");
			textBlock.kind = 6;
			textBlock.color = 0;
			textBlock.sizeClass = 0;
			textBlock.newParagraph = true;
			blocks.addElement(textBlock);
			TimedScreen.setFrameCount(count);
		}

		return true;
	}

	public final void clear()
	{
		blocks.removeAllElements();
		// Makes the next added item start a new paragraph.
		pendingBreak = true;
	}
	
	public final void addItem(String label, byte sizeClass, boolean bold, boolean preformatted,
			int color, boolean newParagraph, boolean selectable, boolean centered, boolean underline,
			String href, boolean wrap)
	{
		TextBlock textBlock = new TextBlock();
		// Selectable items get kind 0, others kind 6; italic is always off and preformatted is the
		// inverse of wrap.
		textBlock.kind = (selectable ? (byte) 0 : (byte) 6);
		textBlock.text = label;
		textBlock.bold = bold;
		textBlock.italic = false;
		textBlock.color = color;
		textBlock.sizeClass = sizeClass;
		textBlock.newParagraph = newParagraph || pendingBreak;
		textBlock.centered = centered;
		textBlock.underline = underline;
		textBlock.href = href;
		textBlock.preformatted = !wrap;
		pendingBreak = false;
		blocks.addElement(textBlock);
	}

	/**
	 * Starts a new paragraph wherever alignment changes. For blocks left, centered, centered,
	 * left, the second and fourth get newParagraph. An empty list makes elementAt(0) throw.
	 */
	final void reset()
	{
		TextBlock prev = (TextBlock) blocks.elementAt(0);
		for (int i = 1; i < blocks.size(); ++i)
		{
			TextBlock next = (TextBlock) blocks.elementAt(i);
			if (next.centered != prev.centered)
				next.newParagraph = true;
			prev = next;
		}
	}
}
